/*
 * Builds a clarification notice (Файл) in reply to a received invoice held in an EdoContainer. It
 * takes the container's base64 signature and parsed file, records the receive time and date from
 * one clock read, and copies the original's document name, invoice number and invoice date. It
 * fills the signer and the participant from AccountInfo, choosing the ЮЛ branch before the ИП
 * branch. Parts are created with constructors, not an ObjectFactory.
 */
package ru.cynelin.edo.mappers;

import java.time.LocalDateTime;

import org.apache.commons.lang3.StringUtils;

import ru.cynelin.edo.EdoContainer;
import ru.cynelin.edo.documents.contacts.account_info.AccountInfo;
import ru.cynelin.edo.documents.contacts.account_info.EmployeeInfoType;
import ru.cynelin.edo.documents.contacts.account_info.Ip;
import ru.cynelin.edo.documents.contacts.account_info.UL;
import ru.cynelin.edo.documents.service.uvutoch.СвУчастЭДО;
import ru.cynelin.edo.documents.service.uvutoch.ФИОТип;
import ru.cynelin.edo.documents.service.uvutoch.Файл;
import ru.cynelin.start.StartProductInfo;
import ru.cynelin.utils.formatters.Pattern;
import ru.cynelin.utils.time.Now;

public class UvUtochEdoMapper {
    private static final String FORMAT_VERSION = "1.02";
    private static final String KND = "1115110";

    private UvUtochEdoMapper() {
    }

    public static Файл createUvUtoch(String fileID, String receivedFileID,
                                         EdoContainer<ru.cynelin.edo.documents.Файл> edoContainer,
                                         AccountInfo info) {
        // The original must carry a Документ with СвСчФакт, because both are dereferenced without
        // checks further down.
        final String base64Sign = edoContainer.getBase64Sign();
        final ru.cynelin.edo.documents.Файл original = edoContainer.getFile();

        final Файл file = new Файл();
        file.setИдФайл(fileID);
        file.setВерсФорм(FORMAT_VERSION);

        final Файл.Документ.СвУведУточ receiverData = new Файл.Документ.СвУведУточ();

        final LocalDateTime dateTime = Now.localDateTime();
        receiverData.setВремяПол(Pattern.HHmmss_dots.formatter().format(dateTime));
        receiverData.setДатаПол(Pattern.DDMMYYYY_dots.formatter().format(dateTime));

        final Файл.Документ.СвУведУточ.СведПолФайл fileData = new Файл.Документ.СвУведУточ.СведПолФайл();
        fileData.setИмяПостФайла(receivedFileID);
        // The signature is stored as a single value on the received-file data.
        fileData.setЭЦППолФайл(base64Sign);

        receiverData.setСведПолФайл(fileData);

        final Файл.Документ.СвУведУточ.ДанПолучДок dpd = new Файл.Документ.СвУведУточ.ДанПолучДок();

        final Файл.Документ.Подписант signer = new Файл.Документ.Подписант();
        final СвУчастЭДО edoUser = new СвУчастЭДО();

		// fio is attached to the signer while still empty and is filled later from the employee
		// name; the signer sees those values because it holds the same object.
		final ФИОТип fio = new ФИОТип();
		signer.setФИО(fio);

        dpd.setНаимДок(original.getДокумент().getНаимДокОпр());
        dpd.setНомСФ(original.getДокумент().getСвСчФакт().getНомерСчФ());
        dpd.setДатаСФ(original.getДокумент().getСвСчФакт().getДатаСчФ());

        final StartProductInfo productInfo = StartProductInfo.getInstance();
        // There is no fallback here, so an exception from getInstance() or getVersion() propagates
        // to the caller.
        file.setВерсПрог(productInfo.getVersion().toComparableString());

        final UL ulInfo = info.getClientData().getUL();
        final Ip ipInfo = info.getClientData().getIp();

        final EmployeeInfoType employeeInfo = info.getEmployeeInfo();

        // A null, empty or whitespace-only position becomes the fixed default title.
        signer.setДолжность(StringUtils.defaultIfBlank(employeeInfo.getPosition(), "Директор"));

        if (ulInfo != null) {
            final СвУчастЭДО.ЮЛ ul = new СвУчастЭДО.ЮЛ();
            ul.setНаимОрг(ulInfo.getOrganizationName());
            ul.setИННЮЛ(ulInfo.getInn());
            ul.setКПП(ulInfo.getKpp());
            edoUser.setЮЛ(ul);
        } else if (ipInfo != null) {
            // In the ИП branch the participant's name comes from the client's person name, held in
            // its own ФИОТип separate from the signer's employee name.
            final СвУчастЭДО.ИП ip = new СвУчастЭДО.ИП();
            ip.setИННФЛ(ipInfo.getInn());

			final ФИОТип fioType = new ФИОТип();
			fioType.setФамилия(ipInfo.getPersonName().getLastName());
			fioType.setИмя(ipInfo.getPersonName().getFirstName());
			fioType.setОтчество(ipInfo.getPersonName().getMiddleName());
			ip.setФИО(fioType);
			edoUser.setИП(ip);
        }

        // The participant ID is set whether or not either party branch matched.
        edoUser.setИдУчастЭДО(info.getTaxcomId());

		fio.setФамилия(employeeInfo.getName().getLastName());
		fio.setИмя(employeeInfo.getName().getFirstName());
		fio.setОтчество(employeeInfo.getName().getMiddleName());

        // dpd is attached only after its three fields are copied from the original.
        receiverData.setДанПолучДок(dpd);
        final Файл.Документ doc = new Файл.Документ();
        doc.setКНД(KND);
        doc.setСвУведУточ(receiverData);
        doc.setПодписант(signer);
        doc.setУчастЭДО(edoUser);

        file.setДокумент(doc);
        return file;
    }
}
