/*
 * Unmarshals a supplier invoice from an inline XML string with JAXB and checks what
 * EdoMapper.mapEdoWayBill takes from it. The fields checked are the number, date, seller name and
 * INN, sender and receiver ids, and positions.
 */
package ru.cynelin.edo;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.StringReader;
import java.math.BigDecimal;
import java.time.LocalDateTime;

import javax.xml.bind.JAXBContext;

import org.junit.jupiter.api.Test;

import ru.cynelin.edo.documents.Файл;

class EdoMapperTest {

	@Test
	void readsSupplierInvoice() throws Exception {
		// The first line states 10 items but carries two marking codes, while the second line has
		// none. The &amp; in each code is the XML escape, so the parsed code holds a single &.
		Файл invoice = (Файл) JAXBContext.newInstance(Файл.class).createUnmarshaller().unmarshal(new StringReader(
				"<Файл ИдФайл=\"ON_NSCHFDOPPR_1\"><СвУчДокОбор ИдОтпр=\"2AL-SUPPLIER\" ИдПол=\"2AL-OWN\"/>"
						+ "<Документ КНД=\"1115131\"><СвСчФакт НомерСчФ=\"17\" ДатаСчФ=\"01.12.2026\">"
						+ "<СвПрод><ИдСв><СвЮЛУч НаимОрг=\"ООО Поставщик\" ИННЮЛ=\"7707654321\" КПП=\"770701001\"/></ИдСв></СвПрод></СвСчФакт>"
						+ "<ТаблСчФакт><СведТов НаимТов=\"Сигареты\" КолТов=\"10\" СтТовУчНал=\"1500.00\"><ДопСведТов>"
						+ "<НомСредИдентТов><КИЗ>04606203098187o&amp;zWeIVAAAAXYZ1</КИЗ><КИЗ>04606203098187o&amp;zWeIWAAAAXYZ1</КИЗ></НомСредИдентТов>"
						+ "</ДопСведТов></СведТов><СведТов НаимТов=\"Спички\" КолТов=\"5\" СтТовУчНал=\"50\"/></ТаблСчФакт></Документ></Файл>"));

		EdoWayBill bill = EdoMapper.mapEdoWayBill(invoice);

		assertEquals("17", bill.getNumber());
		// The day.month.year text of ДатаСчФ becomes a LocalDateTime at midnight.
		assertEquals(LocalDateTime.of(2026, 12, 1, 0, 0), bill.getDate());
		assertEquals("ООО Поставщик", bill.getShipperName());
		assertEquals("7707654321", bill.getShipperInn());
		// ИдОтпр, the sender of the file, maps to the shipper id, and ИдПол, its receiver, maps to
		// the own id.
		assertEquals("2AL-SUPPLIER", bill.getShipperId());
		assertEquals("2AL-OWN", bill.getOwnId());
		// marked goods count by their codes, not by the stated quantity
		assertEquals(0, BigDecimal.valueOf(2).compareTo(bill.getPositions().get("1").getQuantity()));
		// Positions are keyed by line number starting at "1". Both lines are kept, including the
		// one without codes.
		assertEquals(2, bill.getPositions().size());
	}
}
