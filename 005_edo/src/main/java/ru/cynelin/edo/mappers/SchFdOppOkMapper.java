package ru.cynelin.edo.mappers;

import java.time.LocalDateTime;

import org.apache.commons.lang3.ObjectUtils;

import ru.cynelin.edo.documents.contacts.account_info.AccountInfo;
import ru.cynelin.edo.documents.contacts.account_info.Ip;
import ru.cynelin.edo.documents.contacts.account_info.PersonNameType;
import ru.cynelin.edo.documents.contacts.account_info.UL;
import ru.cynelin.edo.documents.service.nschfdoppok.ObjectFactory;
import ru.cynelin.edo.documents.service.nschfdoppok.u421u432u418u41fu422u438u43f;
import ru.cynelin.edo.documents.service.nschfdoppok.u424u418u41eu422u438u43f;
import ru.cynelin.edo.documents.service.nschfdoppok.u424u430u439u43b;
import ru.cynelin.utils.formatters.Pattern;
import ru.cynelin.utils.time.Now;

/**
 * Builds the buyer's response file to a received invoice, copying the invoice's identifiers and
 * attaching a signature.
 */
public class SchFdOppOkMapper {
	private static final String FORMAT_VERSION = "5.01";
	private static final String KND = "1115132";
	private static final String STATUS_IP = "4";
	private static final String STATUS_UL = "5";
	private static final String REASON = "Должностные обязанности";
	private static final String DEFAULT_POSITION = "Генеральный директор";
	private static final ObjectFactory objectFactory = new ObjectFactory();

	private SchFdOppOkMapper() {
	}

	/**
	 * invoice must have its document-flow info, its document and the invoice details filled in.
	 * sign becomes the single entry added to the ЭП list.
	 */
	public static u424u430u439u43b createSchFdOppOk(String fileID, AccountInfo info,
			ru.cynelin.edo.documents.u424u430u439u43b invoice, String sign) {

		u424u430u439u43b file = objectFactory.createФайл();
		file.setИдФайл(fileID);
		file.setВерсФорм(FORMAT_VERSION);
		u424u430u439u43b.u421u432u423u447u414u43eu43au41eu431u43eu440 documentInfo = objectFactory
				.createФайлСвУчДокОбор();
		file.setСвУчДокОбор(documentInfo);
		documentInfo.setИдОтпр(info.getTaxcomId());
		// The reply goes back to the invoice's sender: the invoice's sender ID becomes the
		// receiver ID here, and our own ID from info becomes the sender.
		documentInfo.setИдПол(invoice.getСвУчДокОбор().getИдОтпр());
		u424u430u439u43b.u421u432u423u447u414u43eu43au41eu431u43eu440.u421u432u41eu42du414u41eu442u43fu440 sv = objectFactory
				.createФайлСвУчДокОборСвОЭДОтпр();
		// These details are fixed constants and are not taken from info.
		sv.setНаимОрг("ООО \"Такском\"");
		sv.setИННЮЛ("7704211201");
		sv.setИдЭДО("2AL");
		documentInfo.setСвОЭДОтпр(sv);

		u424u430u439u43b.u418u43du444u41fu43eu43a buyerInfo = objectFactory.createФайлИнфПок();
		file.setИнфПок(buyerInfo);
		buyerInfo.setКНД(KND);
		// One clock read feeds both date and time, so they cannot straddle midnight. The
		// acceptance date below reuses the same date.
		LocalDateTime dateTime = Now.localDateTime();
		buyerInfo.setВремИнфПок(Pattern.HHmmss_dots.formatter().format(dateTime));
		buyerInfo.setДатаИнфПок(Pattern.DDMMYYYY_dots.formatter().format(dateTime));

		UL own_ul = info.getClientData().getUL();
		Ip own_ip = info.getClientData().getIp();
		if (own_ul != null) {
			buyerInfo.setНаимЭконСубСост(own_ul.getOrganizationName());
		} else if (own_ip != null) {
			PersonNameType name = own_ip.getPersonName();
			// String.format prints a null name part or INN as the text "null". If neither UL nor
			// Ip is present, the subject name stays unset.
			buyerInfo.setНаимЭконСубСост(String.format("ИП %s %s %s, ИНН %s", name.getLastName(), name.getFirstName(),
					name.getMiddleName(), own_ip.getInn()));
		}

		u424u430u439u43b.u418u43du444u41fu43eu43a.u418u434u418u43du444u41fu440u43eu434 sellerInfo = objectFactory.createФайлИнфПокИдИнфПрод();
		sellerInfo.setИдФайлИнфПр(invoice.getИдФайл());
		sellerInfo.setДатаФайлИнфПр(invoice.getДокумент().getДатаИнфПр());
		sellerInfo.setВремФайлИнфПр(invoice.getДокумент().getВремИнфПр());
		sellerInfo.getЭП().add(sign);
		buyerInfo.setИдИнфПрод(sellerInfo);

		u424u430u439u43b.u418u43du444u41fu43eu43a.u421u43eu434u424u425u4164 fhg4Info = objectFactory
				.createФайлИнфПокСодФХЖ4();

		fhg4Info.setНаимДокОпрПр(invoice.getДокумент().getНаимДокОпр());
		fhg4Info.setФункция(invoice.getДокумент().getФункция());
		fhg4Info.setНомСчФИнфПр(invoice.getДокумент().getСвСчФакт().getНомерСчФ());
		fhg4Info.setДатаСчФИнфПр(invoice.getДокумент().getСвСчФакт().getДатаСчФ());

		u424u430u439u43b.u418u43du444u41fu43eu43a.u421u43eu434u424u425u4164.u421u432u41fu440u438u43d accepterInfo = objectFactory
				.createФайлИнфПокСодФХЖ4СвПрин();
		// This must stay after the date is set on buyerInfo, or the acceptance date would be
		// copied while still unset.
		accepterInfo.setДатаПрин(buyerInfo.getДатаИнфПок());
		accepterInfo.setСодОпер("Принимаю");

		u424u430u439u43b.u418u43du444u41fu43eu43a.u421u43eu434u424u425u4164.u421u432u41fu440u438u43d.u421u432u41bu438u446u41fu440u438u43d accepterPersonInfo = objectFactory
				.createФайлИнфПокСодФХЖ4СвПринСвЛицПрин();

		u424u430u439u43b.u418u43du444u41fu43eu43a.u421u43eu434u424u425u4164.u421u432u41fu440u438u43d.u421u432u41bu438u446u41fu440u438u43d.u420u430u431u41eu440u433u41fu43eu43a workerInfo = objectFactory
				.createФайлИнфПокСодФХЖ4СвПринСвЛицПринРабОргПок();
		// Only null falls back to the default position. An empty or blank position is written as
		// is.
		workerInfo.setДолжность(
				ObjectUtils.defaultIfNull(info.getEmployeeInfo().getPosition(), DEFAULT_POSITION));
		workerInfo.setОснПолн(REASON);
		workerInfo.setФИО(mapToFIO(info.getEmployeeInfo().getName()));
		accepterPersonInfo.setРабОргПок(workerInfo);
		accepterInfo.setСвЛицПрин(accepterPersonInfo);

		fhg4Info.setСвПрин(accepterInfo);
		buyerInfo.setСодФХЖ4(fhg4Info);

		u424u430u439u43b.u418u43du444u41fu43eu43a.u41fu43eu434u43fu438u441u430u43du442 signerInfo = objectFactory
				.createФайлИнфПокПодписант();
		signerInfo.setОблПолн("1");
		signerInfo.setОснПолн(REASON);

		// The signer status follows the same UL-before-Ip precedence as the subject name. With
		// neither, no status and no signer party is set.
		if (own_ul != null) {
			signerInfo.setСтатус(STATUS_UL);
			u424u430u439u43b.u418u43du444u41fu43eu43a.u41fu43eu434u43fu438u441u430u43du442.u42eu41b ul = objectFactory
					.createФайлИнфПокПодписантЮЛ();
			ul.setИННЮЛ(own_ul.getInn());
			ul.setНаимОрг(own_ul.getOrganizationName());
			ul.setДолжн(ObjectUtils.defaultIfNull(info.getEmployeeInfo().getPosition(), DEFAULT_POSITION));
			ul.setФИО(mapToFIO(info.getEmployeeInfo().getName()));
			signerInfo.setЮЛ(ul);
		} else if (own_ip != null) {
			signerInfo.setСтатус(STATUS_IP);
			u421u432u418u41fu422u438u43f ip = objectFactory.createСвИПТип();
			ip.setИННФЛ(own_ip.getInn());
			ip.setФИО(mapToFIO(info.getEmployeeInfo().getName()));
			signerInfo.setИП(ip);
		}

		buyerInfo.getПодписант().add(signerInfo);

		return file;
	}

	/**
	 * Returns a new name object on each call, so the worker, UL signer and IP signer never share
	 * an instance.
	 */
	private static u424u418u41eu422u438u43f mapToFIO(PersonNameType info) {
		u424u418u41eu422u438u43f result = objectFactory.createФИОТип();
		result.setИмя(info.getFirstName());
		result.setФамилия(info.getLastName());
		result.setОтчество(info.getMiddleName());
		return result;
	}
}
