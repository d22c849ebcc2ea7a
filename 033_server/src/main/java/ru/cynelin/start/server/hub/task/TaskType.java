/*
 * Lists every task kind the hub can send, giving each its JSON name, a version number and the
 * TaskProcessor class that handles it. The version numbers are published per type through
 * toTypeVersionMap, keyed by the lowercase constant name.
 */
package ru.cynelin.start.server.hub.task;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Arrays;
import java.util.Map;
import java.util.stream.Collectors;

import ru.cynelin.start.server.hub.taskprocessor.BindProductTaskProcessor;
import ru.cynelin.start.server.hub.taskprocessor.CreateCertificateRequestTaskProcessor;
import ru.cynelin.start.server.hub.taskprocessor.DeleteCashierTaskProcessor;
import ru.cynelin.start.server.hub.taskprocessor.DeleteDiscountTaskProcessor;
import ru.cynelin.start.server.hub.taskprocessor.DeleteProductTaskProcessor;
import ru.cynelin.start.server.hub.taskprocessor.ExternalPurchaseProcessor;
import ru.cynelin.start.server.hub.taskprocessor.FnDocumentRequestProcessor;
import ru.cynelin.start.server.hub.taskprocessor.Form1RequestProcessor;
import ru.cynelin.start.server.hub.taskprocessor.ImportCertificateTaskProcessor;
import ru.cynelin.start.server.hub.taskprocessor.KeyActivationTaskProcessor;
import ru.cynelin.start.server.hub.taskprocessor.ModifyBannerRequestProcessor;
import ru.cynelin.start.server.hub.taskprocessor.RegistrationTaskProcessor;
import ru.cynelin.start.server.hub.taskprocessor.TaskProcessor;
import ru.cynelin.start.server.hub.taskprocessor.UpsertCashierTaskProcessor;
import ru.cynelin.start.server.hub.taskprocessor.UpsertDiscountTaskProcessor;
import ru.cynelin.start.server.hub.taskprocessor.UpsertMinRetailPriceProcessor;
import ru.cynelin.start.server.hub.taskprocessor.UpsertProductTaskProcessor;

public enum TaskType {
    @JsonProperty("upsert_product")
    UPSERT_PRODUCT(7, UpsertProductTaskProcessor.class),
    @JsonProperty("bind_product")
    BIND_PRODUCT(1, BindProductTaskProcessor.class),
    @JsonProperty("delete_product")
    DELETE_PRODUCT(1, DeleteProductTaskProcessor.class),
    @JsonProperty("upsert_discount")
    UPSERT_DISCOUNT(1, UpsertDiscountTaskProcessor.class),
    @JsonProperty("delete_discount")
    DELETE_DISCOUNT(1, DeleteDiscountTaskProcessor.class),
    @JsonProperty("registration")
    REGISTRATION(4, RegistrationTaskProcessor.class),
    @JsonProperty("key_activation")
    KEY_ACTIVATION(1, KeyActivationTaskProcessor.class),
    @JsonProperty("create_certificate_request")
    CREATE_CERTIFICATE_REQUEST(1, CreateCertificateRequestTaskProcessor.class),
    @JsonProperty("import_certificate")
    IMPORT_CERTIFICATE(1, ImportCertificateTaskProcessor.class),
    @JsonProperty("upsert_cashier")
    UPSERT_CASHIER(1, UpsertCashierTaskProcessor.class),
    @JsonProperty("delete_cashier")
    DELETE_CASHIER(1, DeleteCashierTaskProcessor.class),
    @JsonProperty("update_mrp_tables")
    UPDATE_MRP_TABLES(1, UpsertMinRetailPriceProcessor.class),
    @JsonProperty("external_purchase")
    EXTERNAL_PURCHASE(2, ExternalPurchaseProcessor.class),
    @JsonProperty("form_1_request")
    FORM_1_REQUEST(1, Form1RequestProcessor.class),
    @JsonProperty("fn_document_request")
    FN_DOCUMENT_REQUEST(1, FnDocumentRequestProcessor.class),
    @JsonProperty("modify_banner")
    MODIFY_BANNER(1, ModifyBannerRequestProcessor.class),;
    private final Integer version;
    private final Class<? extends TaskProcessor> taskProcessor;

    TaskType(int version, Class<? extends TaskProcessor> taskProcessor) {
        this.version = version;
        this.taskProcessor = taskProcessor;
    }

    public Integer getVersion() {
        return version;
    }

    /**
     * Returns a class, not an instance, so whoever runs the task has to create or look up the
     * processor for it.
     */
    public Class<? extends TaskProcessor> getProcessorClass() {
        return taskProcessor;
    }

    public static Map<String, Integer> toTypeVersionMap() {
        // Builds one entry per constant, 16 in all, for example "upsert_product" to 7.
        // Collectors.toMap throws on duplicate keys, so two constants must never lower-case to the
        // same name.
        return Arrays.stream(TaskType.values()).collect(Collectors.toMap(t -> t.name().toLowerCase(), TaskType::getVersion));
    }
}
