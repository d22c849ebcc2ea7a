/*
 * Declares what the application asks of the hub server: registration, task polling, product and
 * customer lookups, marking-code information and disaggregation, sending invoices, documents,
 * counters, products and cash data, and status queries. Most lookups declare HubServerException,
 * while the send methods and makeOrder declare no checked exception. The alert consumer accessors
 * have do-nothing defaults.
 */
package ru.cynelin.start.server.hub;

import java.math.BigDecimal;
import java.nio.file.Path;
import java.time.Duration;
import java.util.Collection;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Predicate;

import ru.vallera.pos.catalog.ProductSpiritsAlcoholTypeEntity;
import ru.vallera.pos.expirable.ExpirableDocument;
import ru.vallera.pos.expirable.HubSendingDocument;
import ru.cynelin.server.exceptions.BaseServerException;
import ru.cynelin.start.server.hub.domain.CISInfo;
import ru.cynelin.start.server.hub.domain.CustomerMeta;
import ru.cynelin.start.server.hub.domain.DisaggregatedData;
import ru.cynelin.start.server.hub.domain.ProductMeta;
import ru.cynelin.start.server.hub.domain.kkt_register.KktRegisterInfoResponseData;
import ru.cynelin.start.server.hub.domain.register_edx.RegisterEdxRequestData;
import ru.cynelin.start.server.hub.domain.upload.UploadResponseData;
import ru.cynelin.start.server.hub.task.Task;
import ru.cynelin.start.server.hub.task.TaskResult;

public interface HubServerBridge {

    //region general

    /**
     * Зарегистрировать ккт на сервере.
     *
     * @param regCode - регистрационный код;
     * @return серийный номер;
     * @throws HubServerException бросается при ошибке запроса или в случае, когда сервер вернул ошибку.
     */
    String register(String regCode) throws HubServerException;

    /**
     * Снять регистрацию ккт.
     *
     * @throws HubServerException бросается при ошибке запроса или в случае, когда сервер вернул ошибку.
     */
    void unregister() throws HubServerException;

    /**
     * Declares the broader BaseServerException rather than HubServerException, as publishLog does.
     */
    UploadResponseData requestUploadData() throws BaseServerException;

    /**
     * Reports progress messages, the log path and failure text through the three consumers, and
     * checks the predicate to learn whether to stop.
     */
    String publishLog(Consumer<String> messageConsumer, Consumer<Path> pathConsumer,
                      Consumer<String> failureConsumer, Predicate<Void> interruptPredicate) throws BaseServerException;

    KktRegisterInfoResponseData kktRegisterInfo() throws HubServerException;

    /**
     * Sends the given task results and returns a list of tasks.
     */
    List<Task> poll(List<TaskResult> taskResults) throws HubServerException;

    //endregion

    //region import data

    List<ProductMeta> searchProduct(String query) throws HubServerException;

    /**
     * The parameter spelling dencity is kept as it stands.
     */
    BigDecimal getMinRetailPrice(ProductSpiritsAlcoholTypeEntity alcoType,
                                 Double mass,
                                 double dencity) throws HubServerException;

    /**
     * Takes a list of pack codes and returns the disaggregated data for them.
     */
    List<DisaggregatedData> disaggregation(List<String> packs) throws HubServerException;

    List<CISInfo> cisInfo(Collection<String> cis) throws HubServerException;

    /**
     * Information on the codes and, depth-first after each, on the codes packed inside them.
     * Progress goes from 0 to 100.
     */
    List<CISInfo> cisDisaggregation(String inn, List<String> barcodes, Consumer<Double> progress) throws HubServerException;

    void registerEdx(RegisterEdxRequestData registerEdxRequestData) throws HubServerException;

    CustomerMeta searchCustomer(String cardNumber, String phone, String email) throws HubServerException;

    CustomerMeta registerCustomerCard(String customerId, String cardNumber) throws HubServerException;

    /**
     * Reports its outcome only through the returned boolean, since no checked exception is
     * declared.
     */
    boolean makeOrder(String requestId, String customerId, String userId);

    //endregion

    //region export data

    void sendCashInfo();

    /**
     * The flag lets a caller ask for cash info to be sent even when the no-argument variant would
     * not.
     */
    void sendCashInfo(boolean force);

    void sendDocumentsAndCounters();

    void sendProducts();

    void sendInvoice(ExpirableDocument expirableDocument, Consumer<HubSendingDocument> onSuccessSend);

    //endregion

    //region meta

    boolean isActive();

    boolean needUpdate();

    void resetNeedUpdate();

    boolean isRegistered();

    /**
     * Plain negation of isRegistered, so implementations only need to provide isRegistered.
     */
    default boolean isNotRegistered() {
        return !isRegistered();
    }

    void sendAll();

    Duration getOfflineInterval();

    Duration getOnlineInterval();

    String askWhoAmI();

    default Consumer<String> getAlertStatusConsumer() {
        // By default alert messages are discarded.
        return s -> {
        };
    }

    /**
     * The default ignores the consumer, so an implementation that wants alerts must override both
     * this setter and the getter.
     */
    default void setAlertStatusConsumer(Consumer<String> alertStatusConsumer) {

    }

    void reloadProducts();

    void requestMRPTables();

    //endregion
}
