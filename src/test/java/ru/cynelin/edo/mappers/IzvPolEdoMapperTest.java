/*
 * Builds a receipt notice with IzvPolEdoMapper.createIzvPol from an AccountInfo parsed from XML,
 * marshals it with JAXB and searches the XML text. The checks cover the file id, the form code,
 * the received file name with its signature, the participant's organisation data and the signer.
 */
package ru.cynelin.edo.mappers;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.StringReader;
import java.io.StringWriter;

import javax.xml.bind.JAXBContext;

import org.junit.jupiter.api.Test;

import ru.cynelin.edo.documents.contacts.account_info.AccountInfo;
import ru.cynelin.edo.documents.service.izvpol.Файл;

class IzvPolEdoMapperTest {

	@Test
	void receiveNoticeNamesReceivedFileAndItsSignature() throws Exception {
		AccountInfo info = (AccountInfo) JAXBContext.newInstance(AccountInfo.class).createUnmarshaller().unmarshal(new StringReader(
				"<AccountInfo TaxcomId=\"2AL-OWN\"><ClientData><UL OrganizationName=\"ООО Ромашка\" Inn=\"7701234567\" Kpp=\"770101001\"/></ClientData>"
						+ "<EmployeeInfo Position=\"\"><Name LastName=\"Иванов\" FirstName=\"Иван\" MiddleName=\"Иванович\"/></EmployeeInfo></AccountInfo>"));

		// The arguments are the notice's own file id, the name of the received file, that file's
		// Base64 signature, and the account that fills the participant and signer data.
		Файл notice = IzvPolEdoMapper.createIzvPol("DP_IZVPOL_OWN", "ON_NSCHFDOPPR_THEIRS", "U0lHTg==", info);
		StringWriter xml = new StringWriter();
		JAXBContext.newInstance(Файл.class).createMarshaller().marshal(notice, xml);

		String text = xml.toString();
		// Each assertion passes the whole XML as its message, so a failure prints what was
		// actually produced.
		assertTrue(text.contains("ИдФайл=\"DP_IZVPOL_OWN\""), text);
		assertTrue(text.contains("КНД=\"1115110\""), text);
		assertTrue(text.contains("ИмяПостФайла=\"ON_NSCHFDOPPR_THEIRS\"><ЭЦППолФайл>U0lHTg==</ЭЦППолФайл>"), text);
		assertTrue(text.contains("ИдУчастЭДО=\"2AL-OWN\"><ЮЛ НаимОрг=\"ООО Ромашка\" ИННЮЛ=\"7701234567\" КПП=\"770101001\"/>"), text);
		// The account's empty Position attribute becomes the fixed post Директор in the notice.
		assertTrue(text.contains("Должность=\"Директор\"><ФИО Фамилия=\"Иванов\" Имя=\"Иван\" Отчество=\"Иванович\"/>"), text);
	}
}
