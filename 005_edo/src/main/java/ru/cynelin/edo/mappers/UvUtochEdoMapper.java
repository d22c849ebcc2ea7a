package ru.cynelin.edo.mappers;

import java.time.LocalDateTime;

import org.apache.commons.lang3.StringUtils;

import ru.cynelin.edo.EdoContainer;
import ru.cynelin.edo.documents.contacts.account_info.AccountInfo;
import ru.cynelin.edo.documents.contacts.account_info.EmployeeInfoType;
import ru.cynelin.edo.documents.contacts.account_info.Ip;
import ru.cynelin.edo.documents.contacts.account_info.UL;
import ru.cynelin.edo.documents.service.uvutoch.u421u432u423u447u430u441u442u42du414u41e;
import ru.cynelin.edo.documents.service.uvutoch.u424u418u41eu422u438u43f;
import ru.cynelin.edo.documents.service.uvutoch.u424u430u439u43b;
import ru.cynelin.start.StartProductInfo;
import ru.cynelin.utils.formatters.Pattern;
import ru.cynelin.utils.time.Now;

/**
 * Builds the clarification notice for a received invoice container. The receipt data points at the
 * received file and at the invoice it carried.
 */
public class UvUtochEdoMapper {
    private static final String FORMAT_VERSION = "1.02";
    private static final String KND = "1115110";

    private UvUtochEdoMapper() {
    }

    /**
     * edoContainer must hold the file and its signature. info must carry employee info and client
     * data. All of these are dereferenced without null checks.
     */
    public static u424u430u439u43b createUvUtoch(String fileID, String receivedFileID,
                                         EdoContainer<ru.cynelin.edo.documents.u424u430u439u43b> edoContainer,
                                         AccountInfo info) {
        final String base64Sign = edoContainer.getBase64Sign();
        final ru.cynelin.edo.documents.u424u430u439u43b original = edoContainer.getFile();

        final u424u430u439u43b file = new u424u430u439u43b();
        file.setИдФайл(fileID);
        file.setВерсФорм(FORMAT_VERSION);

        final u424u430u439u43b.u414u43eu43au443u43cu435u43du442.u421u432u423u432u435u434u423u442u43eu447 receiverData = new u424u430u439u43b.u414u43eu43au443u43cu435u43du442.u421u432u423u432u435u434u423u442u43eu447();

        // Date and time come from a single clock read, so both fields match.
        final LocalDateTime dateTime = Now.localDateTime();
        receiverData.setВремяПол(Pattern.HHmmss_dots.formatter().format(dateTime));
        receiverData.setДатаПол(Pattern.DDMMYYYY_dots.formatter().format(dateTime));

        final u424u430u439u43b.u414u43eu43au443u43cu435u43du442.u421u432u423u432u435u434u423u442u43eu447.u421u432u435u434u41fu43eu43bu424u430u439u43b fileData = new u424u430u439u43b.u414u43eu43au443u43cu435u43du442.u421u432u423u432u435u434u423u442u43eu447.u421u432u435u434u41fu43eu43bu424u430u439u43b();
        fileData.setИмяПостФайла(receivedFileID);
        // Here the signature is a single value set directly, not an entry added to a list.
        fileData.setЭЦППолФайл(base64Sign);

        receiverData.setСведПолФайл(fileData);

        final u424u430u439u43b.u414u43eu43au443u43cu435u43du442.u421u432u423u432u435u434u423u442u43eu447.u414u430u43du41fu43eu43bu443u447u414u43eu43a dpd = new u424u430u439u43b.u414u43eu43au443u43cu435u43du442.u421u432u423u432u435u434u423u442u43eu447.u414u430u43du41fu43eu43bu443u447u414u43eu43a();

        final u424u430u439u43b.u414u43eu43au443u43cu435u43du442.u41fu43eu434u43fu438u441u430u43du442 signer = new u424u430u439u43b.u414u43eu43au443u43cu435u43du442.u41fu43eu434u43fu438u441u430u43du442();
        final u421u432u423u447u430u441u442u42du414u41e edoUser = new u421u432u423u447u430u441u442u42du414u41e();

		final u424u418u41eu422u438u43f fio = new u424u418u41eu422u438u43f();
		// fio is attached before it is filled, and the name fields set further down land in this
		// same object.
		signer.setФИО(fio);

        // Document name, invoice number and date are copied from the original invoice so the
        // notice identifies the document it refers to.
        dpd.setНаимДок(original.getДокумент().getНаимДокОпр());
        dpd.setНомСФ(original.getДокумент().getСвСчФакт().getНомерСчФ());
        dpd.setДатаСФ(original.getДокумент().getСвСчФакт().getДатаСчФ());

        // There is no fallback here: if reading the product version throws, the exception
        // propagates and no file is returned.
        final StartProductInfo productInfo = StartProductInfo.getInstance();
        file.setВерсПрог(productInfo.getVersion().toComparableString());

        final UL ulInfo = info.getClientData().getUL();
        final Ip ipInfo = info.getClientData().getIp();

        final EmployeeInfoType employeeInfo = info.getEmployeeInfo();

        signer.setДолжность(StringUtils.defaultIfBlank(employeeInfo.getPosition(), "Директор"));

        // UL takes precedence over Ip. With neither, only the participant ID is set on edoUser.
        if (ulInfo != null) {
            final u421u432u423u447u430u441u442u42du414u41e.u42eu41b ul = new u421u432u423u447u430u441u442u42du414u41e.u42eu41b();
            ul.setНаимОрг(ulInfo.getOrganizationName());
            ul.setИННЮЛ(ulInfo.getInn());
            ul.setКПП(ulInfo.getKpp());
            edoUser.setЮЛ(ul);
        } else if (ipInfo != null) {
            final u421u432u423u447u430u441u442u42du414u41e.u418u41f ip = new u421u432u423u447u430u441u442u42du414u41e.u418u41f();
            ip.setИННФЛ(ipInfo.getInn());

			// The entrepreneur's name comes from the Ip person name, separately from the signer's
			// employee name.
			final u424u418u41eu422u438u43f fioType = new u424u418u41eu422u438u43f();
			fioType.setФамилия(ipInfo.getPersonName().getLastName());
			fioType.setИмя(ipInfo.getPersonName().getFirstName());
			fioType.setОтчество(ipInfo.getPersonName().getMiddleName());
			ip.setФИО(fioType);
			edoUser.setИП(ip);
        }

        edoUser.setИдУчастЭДО(info.getTaxcomId());

		fio.setФамилия(employeeInfo.getName().getLastName());
		fio.setИмя(employeeInfo.getName().getFirstName());
		fio.setОтчество(employeeInfo.getName().getMiddleName());

        receiverData.setДанПолучДок(dpd);
        final u424u430u439u43b.u414u43eu43au443u43cu435u43du442 doc = new u424u430u439u43b.u414u43eu43au443u43cu435u43du442();
        doc.setКНД(KND);
        doc.setСвУведУточ(receiverData);
        doc.setПодписант(signer);
        doc.setУчастЭДО(edoUser);

        file.setДокумент(doc);
        return file;
    }
}
