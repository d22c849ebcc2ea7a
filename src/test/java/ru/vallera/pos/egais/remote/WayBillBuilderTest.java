/*
 * Builds a format-3 waybill with two positions, marshals it with JAXB to XML and checks that the
 * XML carries the version-3 namespace. It then unmarshals that XML through the same context and
 * checks the header number, each position's identity paired with its form 2 id, and the first
 * position's product alc code.
 */
package ru.vallera.pos.egais.remote;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.StringReader;
import java.io.StringWriter;
import java.util.List;
import java.util.stream.Collectors;

import javax.xml.bind.JAXBContext;

import org.junit.jupiter.api.Test;

import ru.vallera.pos.egais.documents.Documents;
import ru.vallera.pos.egais.documents.PositionType7;

/**
 * A waybill (format 3) as the UTM hands it out: written to XML and read back, it keeps its number and the
 * form 1 / form 2 ids of its positions.
 */
class WayBillBuilderTest {

	@Test
	void waybillSurvivesXmlRoundTrip() throws Exception {
		PositionBuilder first = PositionBuilder.make().identity("1").wbRegID("FB-000000000000001");
		PositionBuilder second = PositionBuilder.make().identity("2").wbRegID("FB-000000000000002");
		WayBillBuilder builder = WayBillBuilder.make().version(3).number("WB-7").with(first, second);

		// One context serves both directions, so the root written for Documents is read back as
		// Documents; the cast on the unmarshal result relies on this.
		JAXBContext context = JAXBContext.newInstance(Documents.class);
		StringWriter xml = new StringWriter();
		context.createMarshaller().marshal(builder.build(), xml);
		assertTrue(xml.toString().contains("http://fsrar.ru/WEGAIS/TTNSingle_v3"), xml.toString());

		Documents read = (Documents) context.createUnmarshaller().unmarshal(new StringReader(xml.toString()));
		assertEquals("WB-7", read.getDocument().getWayBillV3().getHeader().getNUMBER());
		List<PositionType7> positions = read.getDocument().getWayBillV3().getContent().getPosition();
		// Each position maps to "identity:F2RegId", so the assertion checks both the order and the
		// pairing: position "1" must come back with the id given to first.
		assertEquals(List.of("1:FB-000000000000001", "2:FB-000000000000002"),
				positions.stream().map(p -> p.getIdentity() + ":" + p.getInformF2().getF2RegId()).collect(Collectors.toList()));
		// The alc code is never set here, so the expected value is whatever the builder holds for
		// first, and it must reach the product element.
		assertEquals(first.getAlcCode(), positions.get(0).getProduct().getAlcCode());
	}
}
