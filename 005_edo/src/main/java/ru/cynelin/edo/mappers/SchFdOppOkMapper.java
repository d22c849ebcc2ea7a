/*
 * Builds a buyer's reply (Файл) to a seller's invoice file. It copies the invoice's ID, date,
 * time, document name, function, number and date into the reply. The sender ID is the account's ID
 * and the receiver ID is the invoice's sender ID, so the reply goes back to whoever sent the
 * invoice. The buyer name, the accepting employee and the signer come from AccountInfo, with the
 * ЮЛ branch taking precedence over ИП in every place where the two are split. One clock read
 * supplies the info time, the info date and the acceptance date.
 */
package ru.cynelin.edo.mappers;

import java.time.LocalDateTime;

import org.apache.commons.lang3.ObjectUtils;

import ru.cynelin.edo.documents.contacts.account_info.AccountInfo;
import ru.cynelin.edo.documents.contacts.account_info.Ip;
import ru.cynelin.edo.documents.contacts.account_info.PersonNameType;
import ru.cynelin.edo.documents.contacts.account_info.UL;
import ru.cynelin.edo.documents.service.nschfdoppok.ObjectFactory;
import ru.cynelin.edo.documents.service.nschfdoppok.СвИПТип;
import ru.cynelin.edo.documents.service.nschfdoppok.ФИОТип;
import ru.cynelin.edo.documents.service.nschfdoppok.Файл;
import ru.cynelin.utils.formatters.Pattern;
import ru.cynelin.utils.time.Now;

public class SchFdOppOkMapper {
	private static final String FORMAT_VERSION = "5.01";
	private static final String KND = "1115132";
	/**
	 * The signer status is STATUS_UL or STATUS_IP depending on which client branch is present.
	 */
	private static final String STATUS_IP = "4";
	private static final String STATUS_UL = "5";
	private static final String REASON = "Должностные обязанности";
	private static final String DEFAULT_POSITION = "Генеральный директор";
	private static final ObjectFactory objectFactory = new ObjectFactory();

	private SchFdOppOkMapper() {
	}

	public static Файл createSchFdOppOk(String fileID, AccountInfo info,
			ru.cynelin.edo.documents.Файл invoice, String sign) {

		Файл file = objectFactory.createФайл();
		file.setИдФайл(fileID);
		file.setВерсФорм(FORMAT_VERSION);
		Файл.СвУчДокОбор documentInfo = objectFactory
				.createФайлСвУчДокОбор();
		file.setСвУчДокОбор(documentInfo);
		documentInfo.setИдОтпр(info.getTaxcomId());
		// The reply is addressed to the original invoice's sender ID.
		documentInfo.setИдПол(invoice.getСвУчДокОбор().getИдОтпр());
		Файл.СвУчДокОбор.СвОЭДОтпр sv = objectFactory
				.createФайлСвУчДокОборСвОЭДОтпр();
		// The operator block is filled from fixed literals and does not depend on info or the
		// invoice.
		sv.setНаимОрг("ООО \"Такском\"");
		sv.setИННЮЛ("7704211201");
		sv.setИдЭДО("2AL");
		documentInfo.setСвОЭДОтпр(sv);

		Файл.ИнфПок buyerInfo = objectFactory.createФайлИнфПок();
		file.setИнфПок(buyerInfo);
		buyerInfo.setКНД(KND);
		LocalDateTime dateTime = Now.localDateTime();
		buyerInfo.setВремИнфПок(Pattern.HHmmss_dots.formatter().format(dateTime));
		buyerInfo.setДатаИнфПок(Pattern.DDMMYYYY_dots.formatter().format(dateTime));

		UL own_ul = info.getClientData().getUL();
		Ip own_ip = info.getClientData().getIp();
		// Example for the ИП branch: lastName "A", firstName "B", middleName "C" and inn "123"
		// give "ИП A B C, ИНН 123". A null part prints as "null". If neither branch is present,
		// the name stays unset.
		if (own_ul != null) {
			buyerInfo.setНаимЭконСубСост(own_ul.getOrganizationName());
		} else if (own_ip != null) {
			PersonNameType name = own_ip.getPersonName();
			buyerInfo.setНаимЭконСубСост(String.format("ИП %s %s %s, ИНН %s", name.getLastName(), name.getFirstName(),
					name.getMiddleName(), own_ip.getInn()));
		}

		Файл.ИнфПок.ИдИнфПрод sellerInfo = objectFactory.createФайлИнфПокИдИнфПрод();
		sellerInfo.setИдФайлИнфПр(invoice.getИдФайл());
		sellerInfo.setДатаФайлИнфПр(invoice.getДокумент().getДатаИнфПр());
		sellerInfo.setВремФайлИнфПр(invoice.getДокумент().getВремИнфПр());
		// The sign argument is added to the list of signatures attached to the seller's file
		// reference.
		sellerInfo.getЭП().add(sign);
		buyerInfo.setИдИнфПрод(sellerInfo);

		Файл.ИнфПок.СодФХЖ4 fhg4Info = objectFactory
				.createФайлИнфПокСодФХЖ4();

		fhg4Info.setНаимДокОпрПр(invoice.getДокумент().getНаимДокОпр());
		fhg4Info.setФункция(invoice.getДокумент().getФункция());
		fhg4Info.setНомСчФИнфПр(invoice.getДокумент().getСвСчФакт().getНомерСчФ());
		fhg4Info.setДатаСчФИнфПр(invoice.getДокумент().getСвСчФакт().getДатаСчФ());

		Файл.ИнфПок.СодФХЖ4.СвПрин accepterInfo = objectFactory
				.createФайлИнфПокСодФХЖ4СвПрин();
		// The acceptance date reuses the already formatted info date, so the two are identical.
		accepterInfo.setДатаПрин(buyerInfo.getДатаИнфПок());
		accepterInfo.setСодОпер("Принимаю");

		Файл.ИнфПок.СодФХЖ4.СвПрин.СвЛицПрин accepterPersonInfo = objectFactory
				.createФайлИнфПокСодФХЖ4СвПринСвЛицПрин();

		Файл.ИнфПок.СодФХЖ4.СвПрин.СвЛицПрин.РабОргПок workerInfo = objectFactory
				.createФайлИнфПокСодФХЖ4СвПринСвЛицПринРабОргПок();
		// defaultIfNull substitutes DEFAULT_POSITION only for null; an empty or blank position is
		// kept as is.
		workerInfo.setДолжность(
				ObjectUtils.defaultIfNull(info.getEmployeeInfo().getPosition(), DEFAULT_POSITION));
		workerInfo.setОснПолн(REASON);
		// mapToFIO returns a new ФИОТип on each call, so the worker and the signer never share one
		// name object.
		workerInfo.setФИО(mapToFIO(info.getEmployeeInfo().getName()));
		accepterPersonInfo.setРабОргПок(workerInfo);
		accepterInfo.setСвЛицПрин(accepterPersonInfo);

		fhg4Info.setСвПрин(accepterInfo);
		buyerInfo.setСодФХЖ4(fhg4Info);

		Файл.ИнфПок.Подписант signerInfo = objectFactory
				.createФайлИнфПокПодписант();
		// The authority area and basis are fixed values, whichever branch is taken.
		signerInfo.setОблПолн("1");
		signerInfo.setОснПолн(REASON);

		// If neither ЮЛ nor ИП is present, the status and party stay unset, but the signer is
		// still added below.
		if (own_ul != null) {
			signerInfo.setСтатус(STATUS_UL);
			Файл.ИнфПок.Подписант.ЮЛ ul = objectFactory
					.createФайлИнфПокПодписантЮЛ();
			ul.setИННЮЛ(own_ul.getInn());
			ul.setНаимОрг(own_ul.getOrganizationName());
			ul.setДолжн(ObjectUtils.defaultIfNull(info.getEmployeeInfo().getPosition(), DEFAULT_POSITION));
			ul.setФИО(mapToFIO(info.getEmployeeInfo().getName()));
			signerInfo.setЮЛ(ul);
		} else if (own_ip != null) {
			signerInfo.setСтатус(STATUS_IP);
			СвИПТип ip = objectFactory.createСвИПТип();
			ip.setИННФЛ(own_ip.getInn());
			ip.setФИО(mapToFIO(info.getEmployeeInfo().getName()));
			signerInfo.setИП(ip);
		}

		buyerInfo.getПодписант().add(signerInfo);

		return file;
	}

	/**
	 * Copies first, last and middle name into a fresh ФИОТип; info must not be null because it is
	 * dereferenced directly.
	 */
	private static ФИОТип mapToFIO(PersonNameType info) {
		ФИОТип result = objectFactory.createФИОТип();
		result.setИмя(info.getFirstName());
		result.setФамилия(info.getLastName());
		result.setОтчество(info.getMiddleName());
		return result;
	}
}
