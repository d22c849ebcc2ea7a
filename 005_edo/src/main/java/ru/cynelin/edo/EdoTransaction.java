/*
 * Lists the kinds of document exchange step. Each step carries a code, a Russian description, a
 * file prefix, a type name and a function that reads a shipper id from
 * EdoFile.DocFlowParticipants. getCustomerInformationTransaction picks one of the two
 * customer-information constants from a Card's type name. getShipper applies the stored function
 * to the participants passed in.
 */
package ru.cynelin.edo;

import java.util.function.Function;

import org.apache.commons.lang3.StringUtils;

import ru.cynelin.edo.documents.contacts.card.Card;
import ru.cynelin.edo.documents.EdoFile;

public enum EdoTransaction {

    /**
     * Constants built with four arguments get the default shipper function from the shorter
     * constructor.
     */
    Invoice("Invoice", "Получение счёта-фактуры с типом Invoice", "ON_SFAKT", "Invoice"),
    SendConfirmation("SendConfirmation", "Получение Подтверждения даты отправки (ПДО)", "DP_PDOTPR", "SendingTimeConfirmation"),

    /**
     * Notices that confirm receipt of a confirmation read the shipper id from the nested ИдЭДО of
     * СвОЭДОтпр, not from ИдОтпр.
     */
    SendConfirmationReceiveNotice("SendConfirmationReceiveNotice",
            "Отправка Извещения о получении ПДО", "DP_IZVPOL", "ReceiveNotification", f -> f.getСвОЭДОтпр().getИдЭДО()),
    ReceiveNotice(
            "ReceiveNotice",
            "Отправка Извещения о получении Счёта-фактуры",
            "DP_IZVPOL",
            "ReceiveNotification",
            EdoFile.DocFlowParticipants::getИдОтпр
    ),

    ReceiveNoticePostDateConfirmation("ReceiveNoticePostDateConfirmation",
            "Получение Подтверждения даты отправки (ПДО)", "DP_PDOTPR", "SendingTimeConfirmation"),

    ReceiveNoticePostDateConfirmationReceiveNotice(
            "ReceiveNoticePostDateConfirmationReceiveNotice",
            "Отправка Извещения о получении ПДО",
            "DP_IZVPOL",
            "ReceiveNotification",
            f -> f.getСвОЭДОтпр().getИдЭДО()
    ),

    CustomerInformation("CustomerInformation",
            "Отправка информации покупателя ДОП","ON_NSCHFDOPPOK", "PrimaryAccountingDocumentCustomer", EdoFile.DocFlowParticipants::getИдОтпр),

    /**
     * This constant has the same code, "CustomerInformation", as the one above, so the code alone
     * cannot tell the two apart. They differ only in description and type name.
     */
    CustomerInformationExpInvoice(
            "CustomerInformation",
            "Отправка информации покупателя СЧФДОП",
            "ON_NSCHFDOPPOK",
            "ExpInvoiceAndPrimaryAccountingDocumentCustomer",
            EdoFile.DocFlowParticipants::getИдОтпр
    ),

    CustomerInformationPostDateConfirmation(
            "CustomerInformationPostDateConfirmation",
            "Получение Подтверждения даты отправки (ПДО)",
            "DP_PDOTPR",
            "SendingTimeConfirmation"
    ),

    CustomerInformationPostDateConfirmationReceiveNotice(
            "CustomerInformationPostDateConfirmationReceiveNotice",
            "Отправка Извещения о получении ПДО",
            "DP_IZVPOL",
            "ReceiveNotification",
            f -> f.getСвОЭДОтпр().getИдЭДО()
    ),

    CorrectionNotice("CorrectionNotice", "Отправка Уведомления об уточнении счёта-фактуры", "DP_UVUTOCH", "ReceiveNotification",
            EdoFile.DocFlowParticipants::getИдОтпр),

    CorrectionNoticeReceiveNotice("CorrectionNoticeReceiveNotice",
            "Получение Извещения о получении Уведомления",
            "DP_IZVPOL", "ReceiveNotification", f -> f.getСвОЭДОтпр().getИдЭДО());

    private final String code;

    private final String description;

    private final String filePrefix;

    private final String typeName;

    /**
     * getShipper passes its argument straight to this function. The lambdas that read
     * getСвОЭДОтпр() throw a NullPointerException if that part returns null.
     */
    private final Function<EdoFile.DocFlowParticipants, String> shipperGetter;

    // Transactions without a shipper getter report an empty shipper id
    EdoTransaction(String code, String description, String filePrefix, String typeName) {
        this(code, description, filePrefix, typeName, x -> "");
    }

    EdoTransaction(
            String code, String description,
            String filePrefix, String typeName,
            Function<EdoFile.DocFlowParticipants, String> shipperGetter) {
        this.code = code;
        this.description = description;
        this.filePrefix = filePrefix;
        this.typeName = typeName;
        this.shipperGetter = shipperGetter;
    }

    public static EdoTransaction getCustomerInformationTransaction(Card card) {
        // The type name is compared ignoring case, so
        // "expinvoiceandprimaryaccountingdocumentvendor" also selects
        // CustomerInformationExpInvoice. A null card, type or name falls through to
        // CustomerInformation, because equalsIgnoreCase returns false when only one side is null.
        if (card != null && card.getType() != null && StringUtils.equalsIgnoreCase(card.getType().getName(), "ExpInvoiceAndPrimaryAccountingDocumentVendor")) {
            return CustomerInformationExpInvoice;
        } else {
            return CustomerInformation;
        }
    }

    public String getCode() {
        return code;
    }

    public String getDescription() {
        return description;
    }

    public String getFilePrefix() {
        return filePrefix;
    }

    public String getTypeName() {
        return typeName;
    }

    /**
     * For the four-argument constants this returns "" whatever the argument is, even null.
     */
    public String getShipper(EdoFile.DocFlowParticipants shipper) {
        return shipperGetter.apply(shipper);
    }
}
