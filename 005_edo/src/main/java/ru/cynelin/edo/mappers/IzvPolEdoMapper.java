/*
 * Builds a receipt notice (Файл) for a received file from that file's ID, its base64 signature and
 * the account data in AccountInfo. createIzvPol reads the clock once and fills the receive time
 * and date from that single value. It copies the signer's name and position from the employee
 * info. It then picks either the legal-entity (ЮЛ) or the individual (ИП) branch of the client
 * data and attaches that party to both the participant and the sender blocks. All parts are built
 * through the package's ObjectFactory and attached to the Документ at the end.
 */
package ru.cynelin.edo.mappers;

import java.time.LocalDateTime;

import org.apache.commons.lang3.StringUtils;

import ru.cynelin.edo.documents.contacts.account_info.AccountInfo;
import ru.cynelin.edo.documents.contacts.account_info.EmployeeInfoType;
import ru.cynelin.edo.documents.contacts.account_info.Ip;
import ru.cynelin.edo.documents.contacts.account_info.UL;
import ru.cynelin.edo.documents.service.izvpol.ObjectFactory;
import ru.cynelin.edo.documents.service.izvpol.ФИОТип;
import ru.cynelin.edo.documents.service.izvpol.ФЛТип;
import ru.cynelin.edo.documents.service.izvpol.Файл;
import ru.cynelin.edo.documents.service.izvpol.ЮЛТип;
import ru.cynelin.start.StartProductInfo;
import ru.cynelin.utils.formatters.Pattern;
import ru.cynelin.utils.time.Now;

public class IzvPolEdoMapper {
	private static final String FORMAT_VERSION = "1.02";
	private static final String KND = "1115110";
	private static final ObjectFactory objectFactory = new ObjectFactory();

	/**
	 * Private constructor: the class only exposes the static factory method.
	 */
	private IzvPolEdoMapper() {
	}

	public static Файл createIzvPol(String fileID, String receivedFileID, String base64sign,
										AccountInfo info) {
		Файл file = objectFactory.createФайл();
		file.setИдФайл(fileID);
		file.setВерсФорм(FORMAT_VERSION);
		String version;

		try {
			// If StartProductInfo.getInstance() throws IllegalStateException, a fixed fallback
			// version string is used so the notice can still be built.
			version = StartProductInfo.getInstance().getVersion().toComparableString();
		} catch (IllegalStateException e) {
			version = "10.43.0";
		}

		file.setВерсПрог(version);
		Файл.Документ.СвИзвПолуч receiverData = objectFactory
				.createФайлДокументСвИзвПолуч();

		// One timestamp feeds both fields, so the time and date always describe the same instant.
		LocalDateTime dateTime = Now.localDateTime();
		receiverData.setВремяПол(Pattern.HHmmss_dots.formatter().format(dateTime));
		receiverData.setДатаПол(Pattern.DDMMYYYY_dots.formatter().format(dateTime));

		Файл.Документ.СвИзвПолуч.СведПолФайл fileData = objectFactory
				.createФайлДокументСвИзвПолучСведПолФайл();

		fileData.setИмяПостФайла(receivedFileID);

		// The signature is appended to the list of signatures on the received-file data.
		fileData.getЭЦППолФайл().add(base64sign);

		receiverData.setСведПолФайл(fileData);

		Файл.Документ.Подписант signer = new Файл.Документ.Подписант();
		Файл.Документ.УчастЭДО edoUser = new Файл.Документ.УчастЭДО();
		Файл.Документ.ОтпрДок senderDoc = objectFactory
				.createФайлДокументОтпрДок();

		EmployeeInfoType employeeInfo = info.getEmployeeInfo();

		// This single ФИОТип instance goes to the signer and, in the ИП branch, also to the ФЛТип,
		// so both blocks hold the same name object.
		ФИОТип fio = objectFactory.createФИОТип();
		fio.setФамилия(employeeInfo.getName().getLastName());
		fio.setИмя(employeeInfo.getName().getFirstName());
		fio.setОтчество(employeeInfo.getName().getMiddleName());
		signer.setФИО(fio);

		// defaultIfBlank replaces a null, empty or whitespace-only position with the fixed title.
		signer.setДолжность(StringUtils.defaultIfBlank(employeeInfo.getPosition(), "Директор"));
		edoUser.setИдУчастЭДО(info.getTaxcomId());

		fio.setФамилия(employeeInfo.getName().getLastName());
		fio.setИмя(employeeInfo.getName().getFirstName());
		fio.setОтчество(employeeInfo.getName().getMiddleName());

		UL ulInfo = info.getClientData().getUL();
		Ip ipInfo = info.getClientData().getIp();

		// ЮЛ wins when both are present; when neither is present, no party is set and only the ID
		// is filled.
		if (ulInfo != null) {
			ЮЛТип ul = objectFactory.createЮЛТип();
			ul.setНаимОрг(ulInfo.getOrganizationName());
			ul.setИННЮЛ(ulInfo.getInn());
			ul.setКПП(ulInfo.getKpp());
			edoUser.setЮЛ(ul);
			// The same ЮЛТип object is shared by the participant and sender blocks.
			senderDoc.setЮЛ(ul);
		} else if (ipInfo != null) {
			ФЛТип ip = objectFactory.createФЛТип();
			ip.setИННФЛ(ipInfo.getInn());
			ip.setФИО(fio);
			edoUser.setИП(ip);
			senderDoc.setИП(ip);
		}

		// Set outside the branches, so the sender ID is filled even when no party was found.
		senderDoc.setИдУчастЭДО(info.getTaxcomId());

		Файл.Документ doc = objectFactory.createФайлДокумент();
		doc.setКНД(KND);
		doc.setСвИзвПолуч(receiverData);
		doc.setОтпрДок(senderDoc);
		doc.setПодписант(signer);
		doc.setУчастЭДО(edoUser);

		file.setДокумент(doc);
		return file;
	}
}
