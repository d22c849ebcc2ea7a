/*
 * Connects this application to an electronic document exchange server. It pulls new document-flow
 * packages into local storage, turns stored raw packages into EdoWayBill objects merged with local
 * state, and builds, signs and posts outgoing replies. getAllDocuments drives the inbound path:
 * saveNewRawDocuments pages the server feed into the DAO, then convertAny picks a waybill,
 * formalized or non-formalized converter per flow, and each converter sends pending receipt
 * notices and persists a DocumentEntity. User actions such as acceptEdo, correctEdo and the
 * cancellation methods load the stored package, map a reply and pass it through createZipContent
 * and sendDocument, which run their server calls through withRefreshToken and share the volatile
 * token and info fields.
 */
package ru.cynelin.edo.taxcom;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.UndeclaredThrowableException;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.Callable;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import java.util.zip.ZipOutputStream;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang3.NotImplementedException;
import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.vallera.pos.datasource.jdbc.TransactionHandler;
import ru.vallera.pos.expirable.ExpireDocumentChecker;
import ru.vallera.pos.settings.SettingsManager;
import ru.vallera.pos.settings.edo.EdoProvider;
import ru.vallera.pos.settings.edo.EdoSettings;
import ru.vallera.utils.BytesUtils;
import ru.vallera.viki.dependencies.VikiBundleManager;
import ru.vallera.viki.executors.CoreExecutor;
import ru.cynelin.edo.AbstractEdoPlugin;
import ru.cynelin.edo.CertificateInfo;
import ru.cynelin.edo.EdoBarcodeData;
import ru.cynelin.edo.EdoContact;
import ru.cynelin.edo.EdoContactStatus;
import ru.cynelin.edo.EdoContainer;
import ru.cynelin.edo.EdoDocumentContent;
import ru.cynelin.edo.EdoMapper;
import ru.cynelin.edo.EdoPlugin;
import ru.cynelin.edo.EdoReglament;
import ru.cynelin.edo.EdoTransaction;
import ru.cynelin.edo.EdoWayBill;
import ru.cynelin.edo.EdoWayBillPosition;
import ru.cynelin.edo.RawEdoDoc;
import ru.cynelin.edo.db.DocumentEntity;
import ru.cynelin.edo.db.DocumentPositionEntity;
import ru.cynelin.edo.db.EdoDAO;
import ru.cynelin.edo.db.EdoDAOImpl;
import ru.cynelin.edo.db.SimpleDocument;
import ru.cynelin.edo.documents.contacts.account_info.AccountInfo;
import ru.cynelin.edo.documents.contacts.account_info.ClientData;
import ru.cynelin.edo.documents.contacts.account_info.EmployeeInfoType;
import ru.cynelin.edo.documents.contacts.account_info.PersonNameType;
import ru.cynelin.edo.documents.contacts.account_info.UL;
import ru.cynelin.edo.documents.contacts.card.Card;
import ru.cynelin.edo.documents.contacts.card.Participant;
import ru.cynelin.edo.documents.contacts.contacts.Contacts;
import ru.cynelin.edo.documents.contacts.error.TransportError;
import ru.cynelin.edo.documents.contacts.meta.ContainerDescription;
import ru.cynelin.edo.documents.contacts.warrant.Warrant;
import ru.cynelin.edo.documents.contacts.warrant.Доверенность;
import ru.cynelin.edo.documents.service.correction.СвПродПокТип;
import ru.cynelin.edo.documents.service.pdotpr.ОтпрПол;
import ru.cynelin.edo.documents.service.ФайлInterface;
import ru.cynelin.edo.documents.УчастникТип;
import ru.cynelin.edo.documents.Файл;
import ru.cynelin.edo.exceptions.EdoCancellationException;
import ru.cynelin.edo.EdoException;
import ru.cynelin.edo.exceptions.EdoNeedRefreshException;
import ru.cynelin.edo.mappers.AnnulMapper;
import ru.cynelin.edo.mappers.FormalizedMapper;
import ru.cynelin.edo.mappers.IzvPolEdoMapper;
import ru.cynelin.edo.mappers.KorSchFDopPokMapper;
import ru.cynelin.edo.mappers.SchFDopPokMapper;
import ru.cynelin.edo.mappers.UvUtochEdoMapper;
import ru.cynelin.rutoken.Rutoken;
import ru.cynelin.rutoken.RutokenException;
import ru.cynelin.utils.DebugUtils;
import ru.cynelin.start.server.erp.ErpConnector;
import ru.cynelin.start.server.exception.ServerUnavailableException;
import ru.cynelin.start.server.hub.HubServerBridge;
import ru.cynelin.start.server.hub.domain.edo.EdoNeedRegisterException;
import ru.cynelin.start.server.hub.domain.edo.EdoUnsuccessfulResponseException;
import ru.cynelin.start.services.db.DBService;
import ru.cynelin.utils.formatters.Pattern;
import ru.cynelin.utils.time.Now;

public class EdoTaxcomPlugin extends AbstractEdoPlugin {

    private static final Logger log = LoggerFactory.getLogger(EdoTaxcomPlugin.class);

    private final EdoDAO edoDAO;
    private final ExpireDocumentChecker expireChecker;
    /**
     * The one signing token instance, used to sign every outgoing file, to decrypt the session
     * token in refreshToken and to read certificate holder data that fills blank account fields in
     * refreshAccountInfo.
     */
    private final Rutoken rutoken = Rutoken.INSTANCE;

    /**
     * Entry name under which createZipContent writes the warrant built from the files in
     * WARRANT_FOLDER into each outgoing zip.
     */
    protected static final String WARRANT_FILE_NAME = "warrant.xml";

    /**
     * Both fields are filled by callbacks registered in the constructor, so they can still be null
     * right after construction; convertToWayBill dereferences them whenever a waybill needs
     * sending and is not yet marked as sent.
     */
    private HubServerBridge hub;
    private ErpConnector erp;

    // токен авторизации в ЭДО
    @Nullable
    private volatile String token;
    /**
     * Account data of the signed-in participant. getOwnId loads it lazily, refreshAccountInfo
     * replaces it, and every reply mapper receives it. It is volatile so that a refresh made on
     * one thread is seen by readers on other threads.
     */
    private volatile AccountInfo info;
    /**
     * Both fields are set only in innerStart, which runs asynchronously after start, so a server
     * call made before it finishes finds them null. edoSettings also holds lastRecordDateTime, the
     * paging cursor that requestDocuments sends to the server.
     */
    private EdoSettings edoSettings;
    private TaxcomServer edoServer;

    /**
     * Cache of the last loaded flows, keyed by flow id. Each flow maps a transaction code, plus
     * the special key "VALUES", to a raw package. getAllDocuments reuses the cache when neither
     * reload nor refresh is requested.
     */
    private Map<String, Map<String, RawEdoDoc>> allDocuments;

    public EdoTaxcomPlugin(DBService dbService) {
        // The DAO implementation is wrapped by a transaction handler typed as EdoDAO.
        // getAllDocuments is therefore prepared to receive failures from DAO calls wrapped in
        // UndeclaredThrowableException.
        edoDAO = TransactionHandler.buildTransactionHandler(new EdoDAOImpl(dbService), EdoDAO.class);
        // The converters delete documents that this checker reports as older than the configured
        // cut-off period, instead of returning them.
        expireChecker = new ExpireDocumentChecker(SettingsManager.getSettings(EdoSettings.class).getCutOffPeriod());

        VikiBundleManager.getBeanWhenAvailable(HubServerBridge.class, bridge -> this.hub = bridge);
        VikiBundleManager.getBeanWhenAvailable(ErpConnector.class, connector -> this.erp = connector);
    }

    @Override
    public void start() {
        // Initialization runs on a background executor, so start returns at once. Callers must not
        // assume that edoSettings and edoServer are ready when start returns.
        CoreExecutor.runAsync(this::innerStart, getClass());
    }

    private void innerStart() {
        edoSettings = SettingsManager.getSettings(EdoSettings.class);
        edoServer = new TaxcomServer();

        // The log folder receives a copy of every outgoing zip from sendDocumentInner.
        // Files.createDirectory creates only the last path element, and a failure to create it is
        // only logged; start-up continues regardless.
        if (!Files.exists(EDO_LOG_PATH)) {
            try {
                Files.createDirectory(EDO_LOG_PATH);
            } catch (IOException e) {
                log.warn("Can't create folder {}", EDO_LOG_PATH.toAbsolutePath());
            }
        }

        TaxcomUtils.deleteOldFiles();
    }

    @Override
    public EdoProvider getEdoProviderInfo() {
        return EdoProvider.TAXCOM;
    }

    @Override
    public Logger getLog() {
        return log;
    }

    @Override
    public void resetToken() {
        // With the token cleared, refreshAccountInfo calls the server without one. A new token is
        // fetched only if the server answers that call with API error 1201, which withRefreshToken
        // handles by refreshing and retrying.
        token = null;
        refreshAccountInfo();
    }

    /**
     * Returns one page of at most ten converted waybills. reload fetches new packages from the
     * server and then re-reads storage, refresh only re-reads storage, and with both false the
     * cached map is reused. The exception is a null cache, where the call behaves like reload.
     * Status text, percent and page count go to the consumers, and needInterrupt is polled to
     * cancel.
     */
    @Override
    public Map<String, EdoWayBill> getAllDocuments(boolean reload, boolean refresh, int pageNumber,
        Consumer<Integer> pageCount, Consumer<String> textConsumer, Consumer<Double> percentConsumer, Predicate<EdoPlugin> needInterrupt)
        throws EdoException {
        try {
            // Cases: reload or an empty cache means fetch and then read storage; refresh alone
            // means read storage only; otherwise only the cache is paged.
            if (reload || refresh || allDocuments == null) {
                if (reload || allDocuments == null) {
                    textConsumer.accept("Получение документов");
                    // A fetch failure aborts the call here unless the debug flag is set. In that
                    // case storage is still read and whatever packages it holds are shown.
                    tryToSaveNewRawDocuments(percentConsumer, needInterrupt);
                }
                textConsumer.accept("Обработка документов");
                allDocuments = edoDAO.getAllDocuments(getEdoProviderInfo(), this, percentConsumer, needInterrupt);
            } else {
                textConsumer.accept("Обработка документов");
            }
            // Page count is size / 10 rounded up. For example, 23 flows give 2.3 → 3 pages, and 0
            // flows give 0 pages.
            pageCount.accept(BigDecimal.valueOf(allDocuments.size())
                .divide(BigDecimal.valueOf(10), RoundingMode.UP)
                .intValue());
            // Flows are sorted by the DAO's primary sort field and direction, then by the
            // secondary field in descending order, and page pageNumber is taken 1-based:
            // pageNumber 2 skips 10 and keeps entries 11–20. A pageNumber of 0 or less gives a
            // negative skip, which Stream.skip rejects with IllegalArgumentException, and that
            // ends in the generic EdoException below. LinkedHashMap keeps the sorted order for the
            // converter.
            Map<String, Map<String, RawEdoDoc>> pageDocs = allDocuments.entrySet()
                .stream()
                .sorted(Comparator.nullsFirst(Comparator.comparing(EdoDAOImpl::getSortField, EdoDAOImpl.getSortDirection())
                    .thenComparing(EdoDAOImpl::getSecondSortField, Collections.reverseOrder())))
                .filter(Objects::nonNull)
                .skip((long) (pageNumber - 1) * 10)
                .limit(10)
                .collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue, (v1, v2) -> v1, LinkedHashMap::new));
            // Only the current page is converted. The notices and database writes done by the
            // converters therefore happen only for flows on pages the user opens.
            return convertDocsFromDB(pageDocs, percentConsumer, needInterrupt, this::convertAny);
        } catch (EdoCancellationException e) {
            log.warn("Operation cancelled by user");
            throw e;
        } catch (EdoNeedRegisterException e) {
            throw e;
        } catch (ServerUnavailableException | EdoUnsuccessfulResponseException | EdoException e) {
            log.error("Error on refresh edo documents", e);
            throw e;
        } catch (UndeclaredThrowableException e) {
            if (e.getUndeclaredThrowable() instanceof InvocationTargetException) {
                InvocationTargetException ex = (InvocationTargetException) e.getUndeclaredThrowable();
                if (ex.getTargetException() instanceof EdoCancellationException) {
                    log.warn("Operation cancelled by user");
                    throw (EdoCancellationException) ex.getTargetException();
                }
            }
            throw e;
        } catch (Exception e) {
            log.error("Error on refresh edo documents", e);
            throw new EdoException(e);
        }
    }

    /**
     * Fetches new server packages. When the debug flag is set, every failure is swallowed, an
     * EdoCancellationException included, so processing goes on with the packages already stored.
     */
    private void tryToSaveNewRawDocuments(Consumer<Double> percentConsumer, Predicate<EdoPlugin> needInterrupt) throws Exception {
        try {
            saveNewRawDocuments(percentConsumer, needInterrupt);
        } catch (Exception e) {
            // в дебаг режиме не останавливаемся
            if (!DebugUtils.hasDebugFlag()) {
                throw e;
            }
        }
    }

    /**
     * Конвертация из набора xml в {@link EdoWayBill}
     */
    private Map<String, EdoWayBill> convertDocsFromDB(Map<String, Map<String, RawEdoDoc>> docs, Consumer<Double> percentConsumer
        , Predicate<EdoPlugin> needInterrupt, Function<Map.Entry<String, Map<String, RawEdoDoc>>, Optional<EdoWayBill>> converter) {
        // Percent is reported before each conversion as processed / size. For example, 4 flows
        // report 25, 50, 75 and 100, and an empty map only reports 0. A flow that throws is logged
        // and skipped so one bad package does not hide the rest; only a cancellation leaves the
        // loop.
        int size = docs.size();
        percentConsumer.accept(0D);
        double processed = 1;
        Map<String, EdoWayBill> result = new LinkedHashMap<>();
        for (Map.Entry<String, Map<String, RawEdoDoc>> docFlow : docs.entrySet()) {
            try {
                percentConsumer.accept(100D * processed++ / size);
                // Results are keyed by document id. If two flows yield the same id, the later one
                // replaces the earlier one in the returned map.
                converter.apply(docFlow).ifPresent(docToAdd -> {
                    EdoWayBill bill = result.put(docToAdd.getDocId(), docToAdd);
                });
                // The interrupt check runs after each conversion. A cancelled run has therefore
                // already saved the entities of the flows converted before it.
                if (needInterrupt.test(this)) {
                    throw new EdoCancellationException();
                }
            } catch (EdoCancellationException e) {
                log.warn("Operation cancelled by user");
                throw e;
            } catch (Exception ex) {
                log.error("Error on converting document from DB, docFlow = {}", docFlow.getKey(), ex);
            }
        }
        return result;
    }

    /**
     * Chooses the converter by the transaction the flow contains, in fixed priority. A main
     * document means non-formalized, a revise vendor title means formalized, and an invoice or
     * invoice correction means a waybill. A flow with both a main document and an invoice is
     * treated as non-formalized, and any other flow yields empty.
     */
    Optional<EdoWayBill> convertAny(Map.Entry<String, Map<String, RawEdoDoc>> docFlow) {
        Map<String, RawEdoDoc> edoDoc = docFlow.getValue();
        if (edoDoc.containsKey(EdoTransaction.MainDocument.getCode())) {
            return convertNonFormalized(docFlow);
        } else if (edoDoc.containsKey(EdoTransaction.ReviseVendorTitle.getCode())) {
            return convertFormalized(docFlow);
        } else if (edoDoc.containsKey(EdoTransaction.Invoice.getCode()) || edoDoc.containsKey(EdoTransaction.InvoiceCorrection.getCode())) {
            return convertWaybill(docFlow);
        } else {
            return Optional.empty();
        }
    }

    /**
     * Prefers the invoice package and falls back to the correction package, choosing the matching
     * XML class for unpacking. A flow with neither yields empty.
     */
    private Optional<EdoWayBill> convertWaybill(Map.Entry<String, Map<String, RawEdoDoc>> docFlow) {
        Class<? extends ФайлInterface> clazz = Файл.class;
        RawEdoDoc rawEdoDoc = docFlow.getValue().get(EdoTransaction.Invoice.getCode());
        if (rawEdoDoc == null) {
            clazz = ru.cynelin.edo.documents.service.correction.Файл.class;
            rawEdoDoc = docFlow.getValue().get(EdoTransaction.InvoiceCorrection.getCode());
            if (rawEdoDoc == null) return Optional.empty();
        }
        return convertToWayBill(readZipContent(rawEdoDoc.getDocId(), rawEdoDoc.getBody(), clazz), rawEdoDoc, docFlow);
    }

    /**
     * Builds a waybill from the unpacked invoice and merges it with the stored entity. It returns
     * empty when no file was read, when the package has a package state system name, or when the
     * mapper returns null. Along the way it may send receipt notices, saves the entity, and
     * forwards unsent waybills to hub and ERP, whose callbacks persist the sent flags through
     * save.
     */
    private Optional<EdoWayBill> convertToWayBill(EdoContainer<ФайлInterface> invoiceContainer, RawEdoDoc invoiceRaw
        , Map.Entry<String, Map<String, RawEdoDoc>> docFlow) {
        ФайлInterface invoice = invoiceContainer.getFile();
        if (invoice != null && invoiceRaw.getPackageStateSystemName() == null) {
            EdoWayBill wayBill = invoice instanceof Файл
                ? EdoMapper.mapEdoWayBill((Файл) invoice)
                : EdoMapper.mapEdoWayBill(false, (ru.cynelin.edo.documents.service.correction.Файл) invoice);
            if (wayBill == null) {
                return Optional.empty();
            }
            // Expiry is checked before anything is saved or sent. An expired invoice is therefore
            // removed from storage and produces no notices.
            if (expireChecker.isExpired(wayBill)) {
                edoDAO.deleteDocument(invoiceRaw.getDocId());
                return Optional.empty();
            }
            // The waybill counts as confirmed when the flow already holds either the
            // correction-notice receipt or the customer-information confirmation.
            boolean confirmed = isConfirmed(docFlow);
            wayBill.setDocFlowId(invoiceRaw.getDocFlowId())
                .setDocId(invoiceRaw.getDocId())
                .setConfirmed(confirmed);

            // The entry under key "VALUES" carries the document type and is read through a cast to
            // SimpleDocument. Whatever the DAO stores there must be of that type; otherwise the
            // cast throws and convertDocsFromDB skips the flow.
            Optional.ofNullable(docFlow.getValue().get("VALUES"))
                .ifPresent(it -> wayBill.setDocType(((SimpleDocument) (Object) it).getDocType()));

            // fillPositions must run before the position loop below. It reconciles stored
            // positions with the freshly mapped ones, and the loop then copies the locally kept
            // values, such as tax, scanned excise marks and real quantity, back onto the waybill.
            DocumentEntity document = fillPositions(wayBill, invoiceRaw);
            document.setReceiverKpp(wayBill.getReceiverKpp());
            fillTransportError(docFlow, wayBill, document);
            processServiceDocuments(docFlow, document, invoiceContainer);
            // Заполняем поля позиций из DocumentPositionEntity
            for (DocumentPositionEntity pos : document.getPositions()) {
                // Positions are matched by identity. A stored position whose identity has no
                // counterpart in the waybill changes nothing here.
                EdoWayBillPosition position = wayBill.getPositions().get(pos.getIdentity());
                if (position != null) {
                    position.setTax(pos.getTaxValue())
                        .setTaxSum(pos.getTaxSum())
                        .setScannedExciseBarcodes(pos.getScannedExcises())
                        .setRealQuantity(pos.getRealQuantity())
                        .setQuantity(pos.getQuantity())
                        .setMeasureCode(pos.getMeasureCode())
                        .setCrptProductGroup(pos.getCrptProductGroup())
                        .setSimpleBarcode(pos.getSimpleBarcode())
                        .setBoxBarcode(pos.getBoxBarcode())
                        .setBlockBarcode(pos.getBlockBarcode());
                }
            }
            // Status flags are read from the entity after processServiceDocuments, so notices
            // found or sent in this pass are already reflected.
            wayBill.setAccepted(document.isSendCustomerInfo())
                .setRejected(document.isCorrected())
                .setCancellationSent(document.isCancellationSent())
                .setCancellationReceived(document.isCancellationReceived())
                .setCancellationResigned(document.isCancellationResigned())
                .setCancellationRejected(document.isCancellationRejected())
                .setHubSent(document.isHubSent())
                .setErpSent(document.isErpSent())
                .setProcessDate(document.getAcceptDate());
            // The entity is saved before the hub and ERP sends. Their callbacks go through save,
            // which only updates an entity that already exists.
            edoDAO.saveDocument(document);

            // Each target is tried only while its sent flag is false. The callbacks pass the
            // waybill to save, which copies the flags into the entity so a later pass skips the
            // send.
            if (wayBill.needHubSend()) {
                if (!wayBill.isHubSent()) {
                    hub.sendInvoice(wayBill, wb -> save((EdoWayBill) wb));
                }
                if (!wayBill.isErpSent()) {
                    erp.sendInvoice(wayBill, wb -> save((EdoWayBill) wb));
                }
            }
            return Optional.of(wayBill);
        } else {
            return Optional.empty();
        }
    }

    /**
     * Returns the stored entity for the flow and document, or a new one built from the waybill.
     * For a stored entity, each matched position always takes the waybill's quantity, real
     * quantity, cost, price, measure code and product group. Excise barcodes, the simple, box and
     * block barcodes and the tax sum are filled only where the stored value is empty, so values
     * kept locally survive.
     */
    private DocumentEntity fillPositions(EdoWayBill wayBill, RawEdoDoc invoiceRaw) {
        DocumentEntity document = edoDAO.getDocument(invoiceRaw.getDocFlowId(), invoiceRaw.getDocId());
        if (document == null) {
            document = new DocumentEntity(wayBill);
        } else {
            for (DocumentPositionEntity pos : document.getPositions()) {
                EdoWayBillPosition billPosition = wayBill.getPositions().get(pos.getIdentity());
                if (billPosition == null) {
                    // в позиции документа могут отличаться идентификаторы от позиций накладной
                    wayBill.getPositions().values().stream()
                        .filter(p -> Objects.equals(p.getProductName(), pos.getProductName())
                            && Objects.equals(p.getQuantity(), pos.getQuantity()))
                        .findFirst()
                        .ifPresent(p -> pos.setIdentity(p.getIdentity()));
                    // When several waybill positions share name and quantity, the first one wins.
                    // When none matches, the identity stays unchanged and the position is not
                    // refreshed.
                    billPosition = wayBill.getPositions().get(pos.getIdentity());
                }
                if (billPosition != null) {
                    // Excise barcodes are copied only into an empty list. For example, a stored
                    // list with two barcodes keeps them even if the waybill now lists five.
                    if (pos.getExciseBarcodesList().isEmpty()) {
                        pos  .setExciseBarcodesList(billPosition.getBarcodes()
                            .stream().map(EdoBarcodeData::getBarcode).collect(Collectors.toSet()));
                    }
                    pos.setQuantity(billPosition.getQuantity())
                        .setRealQuantity(billPosition.getRealQuantity())
                        .setCost(billPosition.getCost())
                        .setPrice(billPosition.getPrice())
                        .setMeasureCode(billPosition.getMeasureCode())
                        .setCrptProductGroup(billPosition.getCrptProductGroup());
                    if (pos.getSimpleBarcode() == null) {
                        pos.setSimpleBarcode(billPosition.getSimpleBarcode());
                    }
                    if (pos.getBoxBarcode() == null) {
                        pos.setBoxBarcode(billPosition.getBoxBarcode());
                    }
                    if (pos.getBlockBarcode() == null) {
                        pos.setBlockBarcode(billPosition.getBlockBarcode());
                    }
                    if (pos.getTaxSum() == null) {
                        pos.setTaxSum(billPosition.getTaxSum());
                    }
                }
            }
        }
        return document;
    }

    /**
     * Builds a waybill for an unstructured document package. The container needs document content
     * and a meta description with at least one document flow; otherwise the result is empty. The
     * content bytes and extension are stored on the entity, where getDocumentContent later reads
     * them.
     */
    private Optional<EdoWayBill> convertNonFormalized(Map.Entry<String, Map<String, RawEdoDoc>> docFlow) {
        RawEdoDoc rawEdoDoc = docFlow.getValue().get(EdoTransaction.MainDocument.getCode());
        if (rawEdoDoc == null) return Optional.empty();
        EdoContainer<Object> edoContainer = readZipContent(rawEdoDoc.getDocId(), rawEdoDoc.getBody(), Object.class);
        if (edoContainer.getDocContent() == null) {
            return Optional.empty();
        }
        Card card = edoContainer.getCard();
        if (ObjectUtils.allNotNull(edoContainer.getMeta(), edoContainer.getMeta().getDocFlow()) && !edoContainer.getMeta().getDocFlow().isEmpty()) {
            EdoWayBill wayBill = new EdoWayBill();
            wayBill.setOwnId(card.getReceiver().getAbonent().getId());
            wayBill.setNeedResign(card.getType().isResignRequired());
            wayBill.setEdoReglament(EdoReglament.Nonformalized);
            wayBill.setNumber(TaxcomUtils.getNonformalizedNumber(rawEdoDoc, edoContainer));
            fillWayBillSharedFields(wayBill, card, edoContainer.getMeta(), docFlow);

            // Expiry is checked before the entity is loaded, so an expired document is deleted
            // without any notice being sent or entity saved.
            if (expireChecker.isExpired(wayBill)) {
                edoDAO.deleteDocument(rawEdoDoc.getDocId());
                return Optional.empty();
            }
            DocumentEntity document = edoDAO.getDocument(rawEdoDoc.getDocFlowId(), rawEdoDoc.getDocId());
            if (document == null) {
                document = new DocumentEntity(wayBill);
            }
            fillTransportError(docFlow, wayBill, document);
            TaxcomUtils.fillShipperInfo(card, wayBill, document);
            TaxcomUtils.fillReceiverInfo(card, wayBill, document);
            document.setDocumentContent(edoContainer.getDocContent());
            document.setDocumentContentExtension(edoContainer.getDocContentExtension());
            processServiceDocumentsNonFormalized(docFlow, document, edoContainer);
            // confirmed is set when either the customer notice flag or the correction notice flag
            // is set on the entity.
            wayBill.setAccepted(document.isSendCustomerInfo())
                .setRejected(document.isCorrected())
                .setConfirmed(document.isSendCustomerNotice() || document.isCorrectedNotice())
                .setCancellationReceived(document.isCancellationReceived())
                .setCancellationSent(document.isCancellationSent())
                .setCancellationResigned(document.isCancellationResigned())
                .setCancellationRejected(document.isCancellationRejected())
                .setProcessDate(document.getAcceptDate());
            edoDAO.saveDocument(document);

            return Optional.of(wayBill);
        } else {
            return Optional.empty();
        }
    }

    /**
     * Copies the fields shared by formalized and non-formalized documents: the document id from
     * the card's internal id, the flow id from the first flow in the meta description, the card
     * date truncated to whole days, and the type from "VALUES" when present. The meta must list at
     * least one flow, or iterator().next() throws.
     */
    private static void fillWayBillSharedFields(EdoWayBill wayBill, Card card, ContainerDescription containerDescription
        , Map.Entry<String, Map<String, RawEdoDoc>> docFlow) {
        wayBill.setDocId(card.getIdentifiers().getInternalId());
        wayBill.setDocFlowId(containerDescription.getDocFlow().iterator().next().getId());
        wayBill.setDate(Pattern.parseByAll(card.getDescription().getDate()).truncatedTo(ChronoUnit.DAYS));
        Optional.ofNullable(docFlow.getValue().get("VALUES"))
            .ifPresent(it -> wayBill.setDocType(((SimpleDocument) (Object) it).getDocType()));
    }

    /**
     * Copies the transport error from an ErrorMessage package into both the entity and the
     * waybill. Without such a package both are left unchanged, so an error code stored earlier
     * stays on the entity.
     */
    private void fillTransportError(Map.Entry<String, Map<String, RawEdoDoc>> docFlow, EdoWayBill wayBill, DocumentEntity document) {
        RawEdoDoc errorRawEdoDoc = docFlow.getValue().get(EdoTransaction.ErrorMessage.getCode());
        if (errorRawEdoDoc != null) {
            EdoContainer<Object> errorContainer = readZipContent(errorRawEdoDoc.getDocId(), errorRawEdoDoc.getBody(), Object.class);
            TransportError transportError = errorContainer.getTransportError();
            document.setErrorCode(transportError.getErrorCode());
            document.setErrorMessage(transportError.getDescription());
            wayBill.setTransportError(transportError);
        }
    }

    /**
     * Builds a waybill for a formalized revise document. Only packages with a file, card, meta and
     * card type, and whose card type name equals the revise vendor title type name, are converted.
     * The first pass without a confirmed notice sends a receipt notice and marks the entity
     * accepted. Cancellation flags come directly from which cancellation packages exist in the
     * flow.
     */
    private Optional<EdoWayBill> convertFormalized(Map.Entry<String, Map<String, RawEdoDoc>> docFlow) {
        RawEdoDoc rawEdoDoc = docFlow.getValue().get(EdoTransaction.ReviseVendorTitle.getCode());
        if (rawEdoDoc == null) return Optional.empty();
        EdoContainer<ru.cynelin.edo.documents.service.revise.sender.Файл> container =
            readZipContent(rawEdoDoc.getDocId(), rawEdoDoc.getBody(), ru.cynelin.edo.documents.service.revise.sender.Файл.class);
        if (ObjectUtils.allNotNull(container.getFile(), container.getCard(), container.getMeta(), container.getCard().getType())) {
            if (EdoTransaction.ReviseVendorTitle.getTypeName().equals(container.getCard().getType().getName())) {
                Card card = container.getCard();
                EdoWayBill wayBill = new EdoWayBill();
                wayBill.setOwnId(card.getReceiver().getAbonent().getId());
                wayBill.setNeedResign(card.getType().isResignRequired());
                wayBill.setEdoReglament(EdoReglament.Formalized);
                wayBill.setNumber(container.getFile().getДокумент().getНомерАкт());
                fillWayBillSharedFields(wayBill, card, container.getMeta(), docFlow);
                // Here the entity is loaded before the expiry check. An expired document is still
                // deleted and nothing is saved for it.
                DocumentEntity document = Optional.ofNullable(edoDAO.getDocument(rawEdoDoc.getDocFlowId(), rawEdoDoc.getDocId()))
                    .orElse(new DocumentEntity(wayBill));
                if (expireChecker.isExpired(wayBill)) {
                    edoDAO.deleteDocument(rawEdoDoc.getDocId());
                    return Optional.empty();
                }
                fillTransportError(docFlow, wayBill, document);
                TaxcomUtils.fillShipperInfo(container.getCard(), wayBill, document);
                TaxcomUtils.fillReceiverInfo(container.getCard(), wayBill, document);
                wayBill.setReceiverKpp(container.getCard().getReceiver().getAbonent().getKpp());
                document.setReceiverKpp(wayBill.getReceiverKpp());
                // The confirmed-notice flag keeps the receipt notice from being sent on every
                // pass. processConfirmationFormalized logs its own failures and does not rethrow
                // them, so the flags below are set after the attempt.
                if (!document.isConfirmedNotice()) {
                    processConfirmationFormalized(docFlow, rawEdoDoc, container);
                    document.setConfirmedNotice(true)
                        .setAccepted(true)
                        .setAcceptedNotice(true);
                }
                // Cancellation received is recomputed on every pass from the presence of the offer
                // package, rather than only ever being set.
                document.setCancellationReceived(docFlow.getValue().get(EdoTransaction.CancellationOffer.getCode()) != null);
                Optional.ofNullable(docFlow.getValue().get(EdoTransaction.CancellationOfferReject.getCode()))
                    .ifPresent(it -> document.setCancellationSent(true).setCancellationRejected(true));
                Optional.ofNullable(docFlow.getValue().get(EdoTransaction.CancellationOfferResign.getCode()))
                    .ifPresent(it -> document.setCancellationSent(true).setCancellationResigned(true));
                wayBill.setAccepted(document.isSendCustomerInfo())
                    .setConfirmed(document.isSendCustomerNotice() || document.isCorrectedNotice())
                    .setRejected(document.isCorrected())
                    .setCancellationSent(document.isCancellationSent())
                    .setCancellationReceived(document.isCancellationReceived())
                    .setCancellationResigned(document.isCancellationResigned())
                    .setCancellationRejected(document.isCancellationRejected())
                    .setHubSent(document.isHubSent())
                    .setErpSent(document.isErpSent())
                    .setProcessDate(document.getAcceptDate());
                edoDAO.saveDocument(document);
                return Optional.of(wayBill);
            } else {
                return Optional.empty();
            }
        } else {
            return Optional.empty();
        }
    }

    /**
     * Accepts a document. It first copies locally edited position values into the stored entity,
     * then sends the reply for the reglament, then marks the entity accepted and stamps the accept
     * date. A stored entity is required, and each stored position needs a waybill position of the
     * same identity. Other failures are logged and replaced by a generic EdoException, so the
     * entity is saved only after the reply was sent.
     */
    @Override
    public void acceptEdo(EdoWayBill wayBill) throws EdoException {
        try {
            DocumentEntity document = edoDAO.getDocument(wayBill.getDocFlowId(), wayBill.getDocId());
            for (DocumentPositionEntity pos : document.getPositions()) {
                EdoWayBillPosition position = wayBill.getPositions().get(pos.getIdentity());
                pos.setScannedExcises(position.getScannedExciseBarcodes())
                    .setTaxValue(position.getTax())
                    .setTaxSum(position.getTaxSum())
                    .setSimpleBarcode(position.getSimpleBarcode())
                    .setBoxBarcode(position.getBoxBarcode())
                    .setBlockBarcode(position.getBlockBarcode())
                    .setRealQuantity(position.getRealQuantity());
            }
            // An invoice gets a customer-information title. A non-formalized document is re-signed
            // when its card requires it and otherwise only gets a receipt notice. A formalized
            // document gets the customer revise title.
            switch (wayBill.getEdoReglament()) {
                case Invoice: {
                    EdoContainer<? extends ФайлInterface> container = getInvoiceOrCorrection(wayBill);
                    sendCustomerInformation(document, container);
                    break;
                }
                case Nonformalized: {
                    EdoContainer<Object> container = getMainDocument(wayBill);
                    if (ObjectUtils.allNotNull(container.getCard(), container.getCard().getType()) && container.getCard().getType().isResignRequired()) {
                        resignMainDocument(document, container);
                    } else {
                        processConfirmationNonFormalized(edoDAO.getRawEdoDoc(getEdoProviderInfo(), document.getDocFlowId(), EdoTransaction.MainDocument));
                    }
                    document.setSendCustomerNotice(true);
                    wayBill.setConfirmed(true);
                    break;
                }
                case Formalized: {
                    EdoContainer<ru.cynelin.edo.documents.service.revise.sender.Файл> container = getVendorTitle(wayBill);
                    processCustomerInformation(container, document);
                    document.setSendCustomerNotice(true);
                    wayBill.setConfirmed(true);
                    break;
                }
                default:
                    throw new NotImplementedException("Unknown edo reglament " + wayBill.getEdoReglament().name());

            }
            // This point is reached only when the reply was sent without an exception. The process
            // date is shared by the waybill and the entity, so both show the same accept time.
            document.setConfirmedNotice(true).setSendCustomerInfo(true);
            wayBill.setAccepted(true);
            wayBill.setProcessDate(Now.localDateTime());
            document.setAcceptDate(wayBill.getProcessDate());
            edoDAO.saveDocument(document);
        } catch (EdoException e) {
            log.error("Error on creating outbound document", e);
            throw e;
        } catch (Exception e) {
            log.error("Error on creating outbound document", e);
            throw new EdoException("Ошибка создания запроса ЭДО");
        }

    }

    /**
     * Sends a cancellation offer carrying the given reason text. The original file name, without
     * extension, is read from the stored package of the matching reglament, and the offer
     * references it. On success the waybill and the entity are marked as cancellation sent. Any
     * failure, EdoException included, becomes a generic EdoException.
     */
    @Override
    public void sendCancellationOffer(EdoWayBill wayBill, String cancellationOffer) {
        DocumentEntity document = edoDAO.getDocument(wayBill.getDocFlowId(), wayBill.getDocId());

        try {
            EdoContainer<?> container;
            String originalFileName;
            switch (wayBill.getEdoReglament()) {
                case Invoice: {
                    container = getInvoiceOrCorrection(wayBill);
                    originalFileName = container.getDocumentNameWithoutExtension(wayBill.getDocFlowId(), EdoTransaction.Invoice);
                    break;
                }
                case Nonformalized: {
                    container = getMainDocument(wayBill);
                    originalFileName = container.getDocumentNameWithoutExtension(wayBill.getDocFlowId(), EdoTransaction.MainDocument);
                    break;
                }
                case Formalized: {
                    container = getVendorTitle(wayBill);
                    originalFileName = container.getDocumentNameWithoutExtension(wayBill.getDocFlowId(), EdoTransaction.ReviseVendorTitle);
                    break;
                }
                default:
                    throw new NotImplementedException("Unknown edo reglament " + wayBill.getEdoReglament().name());
            }

            sendCancellationOffer(wayBill, container, cancellationOffer, originalFileName);
            wayBill.setCancellationSent(true);
            document.setCancellationSent(true);
            wayBill.setProcessDate(Now.localDateTime());
            document.setAcceptDate(wayBill.getProcessDate());
            edoDAO.saveDocument(document);
        } catch (Exception e) {
            log.error("Error on creating cancellation offer", e);
            throw new EdoException("Ошибка создания запроса на аннулирование");
        }
    }

    /**
     * Counter-signs a received cancellation offer. The offer must be stored, and its card and card
     * type must be present; otherwise getCancellationOffer throws EdoException before anything is
     * sent or saved.
     */
    @Override
    public void sendCancellationResign(EdoWayBill wayBill) {
        DocumentEntity document = edoDAO.getDocument(wayBill.getDocFlowId(), wayBill.getDocId());
        EdoContainer<ru.cynelin.edo.documents.service.prannul.Файл> cancellationContainer = getCancellationOffer(wayBill);
        resignCancellationOffer(document, cancellationContainer, wayBill.getEdoReglament());
        document.setCancellationResigned(true);
        wayBill.setCancellationResigned(true);
        wayBill.setProcessDate(Now.localDateTime());
        document.setAcceptDate(wayBill.getProcessDate());
        edoDAO.saveDocument(document);
    }

    /**
     * Rejects a received cancellation offer by sending a clarification notice that references the
     * offer file, then marks the waybill and the entity as rejected. A send failure propagates as
     * EdoException, so nothing is saved in that case.
     */
    @Override
    public void sendCancellationReject(EdoWayBill wayBill) {
        DocumentEntity document = edoDAO.getDocument(wayBill.getDocFlowId(), wayBill.getDocId());
        EdoContainer<ru.cynelin.edo.documents.service.prannul.Файл> cancellationContainer = getCancellationOffer(wayBill);
        sendCancellationRejection(wayBill, cancellationContainer);
        document.setCancellationRejected(true);
        wayBill.setCancellationRejected(true);
        wayBill.setProcessDate(Now.localDateTime());
        document.setAcceptDate(wayBill.getProcessDate());
        edoDAO.saveDocument(document);
    }

    /**
     * Returns the stored formalized vendor title, or throws EdoException when it cannot be read.
     */
    @Override
    public EdoContainer<ru.cynelin.edo.documents.service.revise.sender.Файл> getReviseTitle(EdoWayBill wayBill) {
        return getVendorTitle(wayBill);
    }

    /**
     * Clears the ERP-sent marks in storage. Once they are cleared, convertToWayBill sends those
     * waybills to ERP again on a later conversion pass.
     */
    public void resetErpSentDocuments() {
        edoDAO.resetErpSentDocuments();
    }

    /**
     * The customer-information reply needs the send confirmation for the flow to be stored
     * already. Without it, EdoNeedRefreshException asks the caller to reload documents first. The
     * card decides whether the invoice or the correction variant of the transaction is used.
     */
    private void sendCustomerInformation(DocumentEntity document, EdoContainer<? extends ФайлInterface> container) {
        EdoTransaction transaction = EdoTransaction.getCustomerInformationTransaction(container.getCard());
        RawEdoDoc sendConfirmationRaw = edoDAO.getRawEdoDoc(getEdoProviderInfo(), document.getDocFlowId(), EdoTransaction.SendConfirmation);
        if (sendConfirmationRaw == null) {
            throw new EdoNeedRefreshException();
        }
        processCustomerInformation(document.getDocFlowId(), sendConfirmationRaw, container.getFile(), transaction);
    }

    /**
     * Sends the stored document content back as a re-signed main document. The file id pairs our
     * id with the sender's id, the file name uses the PDF form, and the content bytes go to
     * createZipContent unchanged to be signed there. Failures are logged and rethrown.
     */
    private void resignMainDocument(DocumentEntity document, EdoContainer<?> container) {
        String docFlowId = document.getDocFlowId();
        try {
            String oursId = getOwnId();

            Файл.СвУчДокОбор shipper = TaxcomUtils.createParticipantInfo(container);
            String theirsId = container.getCard().getSender().getAbonent().getId();
            String oursIdFile = EdoMapper.generateIdFile(EdoTransaction.MainDocumentResign, oursId, theirsId);
            String fileName = EdoMapper.generateDocumentFileNamePdf(oursIdFile);
            String fileSign = EdoMapper.generateSignFileName(oursIdFile);
            sendDocumentInner(docFlowId, EdoReglament.Nonformalized, EdoTransaction.MainDocumentResign
                , shipper, oursIdFile, oursId, fileName, fileSign, document.getDocumentContent());

        } catch (Exception e) {
            log.error("Error on MainDocumentResign({}, {}, {}). Exception is «{}»"
                , new Object[]{docFlowId, document, "\"Файл MainDocumentResign\"", e.getMessage()});
            throw e;
        }
    }

    /**
     * Re-signs the content of the cancellation offer itself. The new file id pairs our id with the
     * sender id taken from the participant info built from the offer container.
     */
    private void resignCancellationOffer(DocumentEntity document, EdoContainer<?> container,
        EdoReglament edoReglament) {
        String docFlowId = document.getDocFlowId();
        try {
            String oursId = getOwnId();

            Файл.СвУчДокОбор shipper = TaxcomUtils.createParticipantInfo(container);
            String oursIdFile = EdoMapper.generateIdFile(EdoTransaction.CancellationOfferResign, oursId, shipper.getИдОтпр());
            String fileName = EdoMapper.generateDocumentFileName(oursIdFile);
            String fileSign = EdoMapper.generateSignFileName(oursIdFile);
            sendDocumentInner(docFlowId, edoReglament, EdoTransaction.CancellationOfferResign
                , shipper, oursIdFile, oursId, fileName, fileSign, container.getDocContent());

        } catch (Exception e) {
            log.error("Error on MainDocumentResign({}, {}, {}). Exception is «{}»"
                , new Object[]{docFlowId, document, "\"Файл MainDocumentResign\"", e.getMessage()});
        }
    }

    /**
     * Rejects a document. An invoice gets a clarification notice built from the invoice.
     * Non-formalized and formalized documents get a rejection notice that references the original
     * file, and they also get the correction-notice and confirmed flags. Afterwards the entity and
     * the waybill are marked corrected or rejected and saved, with the same error handling as
     * acceptEdo.
     */
    @Override
    public void correctEdo(EdoWayBill wayBill) throws EdoException {
        DocumentEntity document = edoDAO.getDocument(wayBill.getDocFlowId(), wayBill.getDocId());

        try {
            switch (wayBill.getEdoReglament()) {
                case Invoice: {
                    EdoContainer<? extends ФайлInterface> invoiceContainer = getInvoiceOrCorrection(wayBill);
                    sendUvUtoch(wayBill, invoiceContainer);
                    break;
                }
                case Nonformalized: {
                    EdoContainer<Object> container = getMainDocument(wayBill);
                    rejectMainDocument(wayBill, container, EdoTransaction.MainDocument);
                    document.setCorrectedNotice(true);
                    wayBill.setConfirmed(true);
                    break;
                }
                case Formalized: {
                    EdoContainer<ru.cynelin.edo.documents.service.revise.sender.Файл> fContainer = getVendorTitle(wayBill);
                    rejectMainDocument(wayBill, fContainer, EdoTransaction.ReviseVendorTitle);
                    document.setCorrectedNotice(true);
                    wayBill.setConfirmed(true);
                    break;
                }
                default:
                    throw new NotImplementedException("Unknown EDO reglament " + wayBill.getEdoReglament().name());
            }
            document.setCorrected(true);
            wayBill.setRejected(true);
            wayBill.setProcessDate(Now.localDateTime());
            document.setAcceptDate(wayBill.getProcessDate());
            edoDAO.saveDocument(document);
        } catch (EdoException e) {
            log.error("Error on creating outbound document", e);
            throw e;
        } catch (Exception e) {
            log.error("Error on creating outbound document", e);
            throw new EdoException("Ошибка создания запроса ЭДО");
        }
    }

    private EdoContainer<? extends ФайлInterface> getInvoiceOrCorrection(EdoWayBill wayBill) {
        // сначала ищем счёт-фактуру, при ошибке - корректировку
        try {
            // Both bodies are read by reglament code plus transaction code. Any failure reading or
            // unpacking the invoice, a missing body included, switches to the correction. Only
            // when both fail is the "not found" error raised.
            byte[] content = edoDAO.getBody(wayBill.getDocFlowId(), wayBill.getDocId(), EdoReglament.Invoice.getCode()
                , EdoTransaction.Invoice.getCode());
            return readZipContent(wayBill.getDocId(), content, Файл.class);
        } catch (Exception e) {
            try {
                byte[] content = edoDAO.getBody(wayBill.getDocFlowId(), wayBill.getDocId(), EdoReglament.Invoice.getCode()
                    , EdoTransaction.InvoiceCorrection.getCode());
                return readZipContent(wayBill.getDocId(), content, ru.cynelin.edo.documents.service.correction.Файл.class);
            } catch (Exception ex) {
                log.error("Error on getting invoice from DB", ex);
                throw new EdoException("Накладная не найдена");
            }
        }


    }

    private EdoContainer<ru.cynelin.edo.documents.service.revise.sender.Файл> getVendorTitle(EdoWayBill waybill) {
        try {
            byte[] content = edoDAO.getBody(waybill.getDocFlowId(), waybill.getDocId(), EdoReglament.Formalized.name(), EdoTransaction.ReviseVendorTitle.getCode());
            return readZipContent(waybill.getDocId(), content, ru.cynelin.edo.documents.service.revise.sender.Файл.class);
        } catch (Exception e) {
            log.error("Error on getting Formalized VendorTitle from DB", e);
            throw new EdoException("Документ не найден");
        }
    }

    /**
     * Loads the stored cancellation offer for the flow. A missing row makes getBody fail on null,
     * which also ends in the "not found" EdoException. checkContainer then rejects a container
     * that has no card or card type.
     */
    private EdoContainer<ru.cynelin.edo.documents.service.prannul.Файл> getCancellationOffer(EdoWayBill wayBill) {
        EdoContainer<ru.cynelin.edo.documents.service.prannul.Файл> result;
        try {
            byte[] content = edoDAO.getRawEdoDoc(getEdoProviderInfo(), wayBill.getDocFlowId(), EdoTransaction.CancellationOffer).getBody();
            result = readZipContent(wayBill.getDocId(), content, ru.cynelin.edo.documents.service.prannul.Файл.class);
        } catch (Exception e) {
            log.error("Error on getting cancellation offer from DB", e);
            throw new EdoException("Запрос на аннулирование не найден");
        }
        checkContainer(result);
        return result;
    }

    private void checkContainer(EdoContainer<ru.cynelin.edo.documents.service.prannul.Файл> container) {
        if (!ObjectUtils.allNotNull(container.getCard(), container.getCard().getType())) {
            throw new EdoException("Некорректный контейнер запроса на аннулирование");
        }
    }

    private EdoContainer<Object> getMainDocument(EdoWayBill wayBill) {
        try {
            byte[] content = edoDAO.getBody(wayBill.getDocFlowId(), wayBill.getDocId(), EdoReglament.Nonformalized.getCode()
                , EdoTransaction.MainDocument.getCode());
            return readZipContent(wayBill.getDocId(), content, Object.class);
        } catch (Exception e) {
            log.error("Error on getting Nonformalized MainDocument from DB", e);
            throw new EdoException("Документ не найден");
        }
    }

    /**
     * Removes only the stored document by id; nothing is sent to the server.
     */
    @Override
    public void deleteEdo(EdoWayBill wayBill) throws EdoException {
        edoDAO.deleteDocument(wayBill.getDocId());
    }

    /**
     * Returns the waybill to an unprocessed state. It clears the process date, every status flag
     * and the transport error, and deletes the stored correction-notice receipt,
     * customer-information confirmation and error message of the flow. save then copies the
     * cleared flags into the entity. save does not touch the received and notice flags that guard
     * notice sending, so notices are not sent again.
     */
    @Override
    public void rollback(EdoWayBill wayBill) {
        wayBill.setProcessDate(null);
        wayBill.setCancellationReceived(false);
        wayBill.setCancellationResigned(false);
        wayBill.setCancellationRejected(false);
        wayBill.setCancellationSent(false);
        wayBill.setConfirmed(false);
        wayBill.setAccepted(false);
        wayBill.setRejected(false);
        wayBill.setTransportError(null);
        edoDAO.deleteDocument(wayBill.getDocFlowId(), new EdoTransaction[]{
            EdoTransaction.CorrectionNoticeReceiveNotice
            , EdoTransaction.CustomerInformationPostDateConfirmation
            , EdoTransaction.ErrorMessage});
        save(wayBill);
    }

    @Override
    public EdoDocumentContent getDocumentContent(EdoWayBill wayBill) {
        // из DocumentEntity берутся только расширение и содержимое документа
        DocumentEntity document = null;
        // A lookup failure is logged and reported as null, exactly like a missing entity.
        try {
            document = edoDAO.getDocument(wayBill.getDocFlowId(), wayBill.getDocId());
        } catch (Exception ex) {
            log.error("Ошибка на поиске документа в базе", ex);
        }
        return document == null ? null : new EdoDocumentContent(document.getDocumentContentExtension(), document.getDocumentContent());
    }

    /**
     * Loads account info on first use. If loading fails outside develop mode, info stays null and
     * so does the returned id.
     */
    @Override
    public String getOwnId() {
        if (info == null) {
            refreshAccountInfo();
        }
        return Optional.ofNullable(info).map(AccountInfo::getTaxcomId).orElse(null);
    }

    @Override
    public boolean requiredOwnId() {
        return true;
    }

    /**
     * Copies waybill state into the stored entity; it does nothing for null or when no entity
     * exists. accepted sets both accepted and sendCustomerInfo, and rejected sets both corrected
     * and correctedNotice. Positions are matched by identity; each matched position takes the
     * waybill's barcodes, scanned excises, quantities, measure code and product group, and
     * unmatched positions on either side are ignored.
     */
    @Override
    public void save(EdoWayBill wayBill) {
        if (wayBill == null) {
            return;
        }
        Optional.ofNullable(edoDAO.getDocument(wayBill.getDocFlowId(), wayBill.getDocId())).ifPresent(document -> {
            document.setHubSent(wayBill.isHubSent());
            document.setErpSent(wayBill.isErpSent());
            document.setAcceptDate(wayBill.getProcessDate());
            document.setCancellationReceived(wayBill.isCancellationReceived());
            document.setCancellationRejected(wayBill.isCancellationRejected());
            document.setCancellationResigned(wayBill.isCancellationResigned());
            document.setAccepted(wayBill.isAccepted());
            document.setCorrected(wayBill.isRejected());
            document.setSendCustomerInfo(wayBill.isAccepted());
            document.setCorrectedNotice(wayBill.isRejected());
            wayBill.getPositions().values().forEach(e -> {
                document.getPositions().stream()
                    .filter(p -> p.getIdentity().equals(e.getIdentity()))
                    .findFirst()
                    .ifPresent(pos -> pos
                        .setExciseBarcodesList(e.getBarcodes().stream().map(EdoBarcodeData::getBarcode).collect(Collectors.
                            toSet()))
                        .setScannedExcises(e.getScannedExciseBarcodes())
                        .setBlockBarcode(e.getBlockBarcode())
                        .setBoxBarcode(e.getBoxBarcode())
                        .setSimpleBarcode(e.getSimpleBarcode())
                        .setQuantity(e.getQuantity())
                        .setRealQuantity(e.getRealQuantity())
                        .setMeasureCode(e.getMeasureCode())
                        .setCrptProductGroup(e.getCrptProductGroup()));
            });
            edoDAO.saveDocument(document);
        });
    }

    /**
     * Fetches the contact list, keeps only entries that have a client id, and keys them by contact
     * id. When ids repeat, the first entry is kept.
     */
    @Override
    public Map<String, EdoContact> getContacts() throws Exception {
        return withRefreshToken(() -> unmarshall(Contacts.class, edoServer.getContacts(token))).getContact()
            .stream()
            .filter(e -> e.getEDXClientId() != null)
            .map(EdoMapper::mapToEdoContact)
            .collect(Collectors.toMap(EdoContact::getId, p -> p, (p1, p2) -> p1));
    }

    /**
     * The status changes locally only after the server call returns. A failure leaves the contact
     * as it was.
     */
    @Override
    public void acceptContact(EdoContact edoContact) throws Exception {
        withRefreshToken(() -> edoServer.acceptContact(edoContact.getId(), token));
        edoContact.setStatus(EdoContactStatus.ACCEPTED);
    }

    @Override
    public void rejectContact(EdoContact edoContact) throws Exception {
        withRefreshToken(() -> edoServer.rejectContact(edoContact.getId(), token));
        edoContact.setStatus(EdoContactStatus.REJECTED);
    }

    /**
     * Sends each pending receipt notice of an invoice flow once and updates flags from the service
     * packages present. Each send is guarded by its entity flag, so repeated passes do not resend.
     * A customer-information confirmation marks the info as sent and, if not yet done, sends its
     * notice; without one, a correction-notice receipt marks the document corrected. Cancellation
     * flags are set last.
     */
    private void processServiceDocuments(Map.Entry<String, Map<String, RawEdoDoc>> docFlow, DocumentEntity document,
        EdoContainer<ФайлInterface> invoiceContainer) {
        RawEdoDoc rawDocument = docFlow.getValue().get(EdoTransaction.SendConfirmation.getCode());
        if (!document.isConfirmedNotice() && rawDocument != null) {
            processConfirmationPDO(docFlow, EdoTransaction.SendConfirmationReceiveNotice, rawDocument, invoiceContainer);
            document.setConfirmedNotice(true);
        }

        // Here rawDocument is the invoice package and is used only in the log. A correction flow
        // has no Invoice entry, so it is null, yet the receipt notice is still sent from the
        // container.
        rawDocument = docFlow.getValue().get(EdoTransaction.Invoice.getCode());
        if (!document.isReceived()) {
            processConfirmationForInvoice(docFlow, rawDocument, invoiceContainer);
            document.setReceived(true);
        }

        rawDocument = docFlow.getValue().get(EdoTransaction.ReceiveNoticePostDateConfirmation.getCode());
        if (!document.isReceivedNotice() && rawDocument != null) {
            processConfirmationPDO(docFlow, EdoTransaction.ReceiveNoticePostDateConfirmationReceiveNotice
                , rawDocument, invoiceContainer);
            document.setReceivedNotice(true);
        }

        rawDocument = docFlow.getValue().get(EdoTransaction.CustomerInformationPostDateConfirmation.getCode());
        if (rawDocument != null) {
            document.setSendCustomerInfo(true);
            if (!document.isSendCustomerNotice()) {
                processConfirmationPDO(docFlow, EdoTransaction.CustomerInformationPostDateConfirmationReceiveNotice, rawDocument
                    , invoiceContainer);
                document.setSendCustomerNotice(true);
            }
        } else {
            rawDocument = docFlow.getValue().get(EdoTransaction.CorrectionNoticeReceiveNotice.getCode());
            if (rawDocument != null) {
                document.setCorrected(true);
                document.setCorrectedNotice(true);
            }
        }

        processCancellation(docFlow, document);
    }

    /**
     * When the card requires re-signing and no post-date confirmation of the receipt notice
     * exists, one receipt notice is sent for the main document; the entity is marked received
     * either way. A correction-notice confirmation then marks it corrected. Without re-signing, a
     * stored confirmation marks the whole acceptance chain as done. Cancellation flags follow.
     */
    private void processServiceDocumentsNonFormalized(Map.Entry<String, Map<String, RawEdoDoc>> docFlow,
        DocumentEntity document, EdoContainer<Object> container) {
        RawEdoDoc rawDocument = docFlow.getValue().get(EdoTransaction.ReceiveNoticePostDateConfirmation.getCode());
        if (container.getCard().getType().isResignRequired()) {
            if (rawDocument == null && !document.isConfirmedNotice()) {
                try {
                    processConfirmationNonFormalized(docFlow.getValue().get(EdoTransaction.MainDocument.getCode()));
                } catch (Exception ignored) {
                    // ошибка отправки извещения не прерывает обработку
                }
            }
            document.setConfirmedNotice(true)
                .setReceived(true)
                .setReceivedNotice(true);
            rawDocument = docFlow.getValue().get(EdoTransaction.CorrectionNoticePostDateConfirmation.getCode());
            if (rawDocument != null) {
                document.setCorrected(true).setCorrectedNotice(true);
            }
        } else if (rawDocument != null) {
            document.setConfirmedNotice(true)
                .setReceived(true)
                .setReceivedNotice(true)
                .setSendCustomerInfo(true)
                .setSendCustomerNotice(true);
        }

        processCancellation(docFlow, document);
    }

    /**
     * This method only sets flags and never clears them. When both packages are present, a resign
     * takes precedence over a reject.
     */
    private void processCancellation(Map.Entry<String, Map<String, RawEdoDoc>> docFlow, DocumentEntity document) {
        if (docFlow.getValue().get(EdoTransaction.CancellationOffer.getCode()) != null) {
            document.setCancellationReceived(true);
        }

        if (docFlow.getValue().get(EdoTransaction.CancellationOfferResign.getCode()) != null) {
            document.setCancellationSent(true);
            document.setCancellationResigned(true);
        } else if (docFlow.getValue().get(EdoTransaction.CancellationOfferReject.getCode()) != null) {
            document.setCancellationSent(true);
            document.setCancellationRejected(true);
        }
    }

    /**
     * Builds and sends a receipt notice for file fileId that quotes the received signature
     * base64Sign. The notice's own id pairs our id with the shipper id that the transaction picks
     * from shipper. fileId, not the notice id, becomes the name under which sendDocument posts the
     * package.
     */
    private void sendIzvPol(String docFlowId, EdoReglament reglament, EdoTransaction transaction
        , Файл.СвУчДокОбор shipper
        , ru.cynelin.edo.documents.service.v103.izvpol.Файл.Документ.ОтпрДок senderDoc
        , String fileId, String base64Sign) {
        String oursId = getOwnId();
        String oursIdFile = EdoMapper.generateIdFile(transaction, oursId, transaction.getShipper(shipper));
        String fileName = EdoMapper.generateDocumentFileName(oursIdFile);
        String fileSign = EdoMapper.generateSignFileName(oursIdFile);
        ru.cynelin.edo.documents.service.v103.izvpol.Файл izvPol = IzvPolEdoMapper.createIzvPol(oursIdFile, fileId, base64Sign, info, senderDoc);
        sendDocumentInner(docFlowId, reglament, transaction, shipper, fileId, oursId, fileName, fileSign, izvPol);
    }

    /**
     * Sends a clarification notice for an invoice or a correction. The invoice file id is
     * referenced in the notice and also used as the posted name. resolveKpp is passed to the
     * mapper as the source of KPP values.
     */
    private void sendUvUtoch(EdoWayBill wayBill, EdoContainer<? extends ФайлInterface> edoContainer) {
        String docFlowId = wayBill.getDocFlowId();

        ФайлInterface file = edoContainer.getFile();
        String fileId = file.getИдФайл();
        String oursId = getOwnId();
        Файл.СвУчДокОбор свУчДокОбор = file.getСвУчДокОбор();
        String oursIdFile = EdoMapper.generateIdFile(EdoTransaction.CorrectionNotice, oursId
            , edoContainer.getCard().getSender().getAbonent().getId());
        String fileName = EdoMapper.generateDocumentFileName(oursIdFile);
        String fileSign = EdoMapper.generateSignFileName(oursIdFile);
        ru.cynelin.edo.documents.service.v103.uvutoch.Файл uvUtoch = UvUtochEdoMapper.createUvUtoch(oursIdFile, fileId, edoContainer, info, this::resolveKpp);
        sendDocumentInner(docFlowId, EdoReglament.Invoice, EdoTransaction.CorrectionNotice,
            свУчДокОбор, fileId, oursId, fileName, fileSign, uvUtoch);
    }

    /**
     * Posts a cancellation offer that references originalFile and carries the user's reason text.
     * The reglament comes from the waybill, and the recipient id comes from the container card's
     * sender.
     */
    private void sendCancellationOffer(EdoWayBill wayBill, EdoContainer<?> edoContainer, String cancellationOffer,
        String originalFile) {
        Файл.СвУчДокОбор shipper = TaxcomUtils.createParticipantInfo(edoContainer);
        String docFlowId = wayBill.getDocFlowId();
        String oursId = getOwnId();
        String oursIdFile = EdoMapper.generateIdFile(EdoTransaction.CancellationOffer, oursId
            , edoContainer.getCard().getSender().getAbonent().getId());
        String fileName = EdoMapper.generateDocumentFileName(oursIdFile);
        String fileSign = EdoMapper.generateSignFileName(oursIdFile);
        ru.cynelin.edo.documents.service.prannul.Файл annul = AnnulMapper.createAnnul(oursIdFile, originalFile, edoContainer, info, cancellationOffer);
        sendDocumentInner(docFlowId, wayBill.getEdoReglament(), EdoTransaction.CancellationOffer,
            shipper, originalFile, oursId, fileName, fileSign, annul);
    }

    /**
     * Works for both non-formalized and formalized documents. transactionToReject only selects
     * which stored file name the notice references and under which name it is posted.
     */
    private void rejectMainDocument(EdoWayBill wayBill, EdoContainer<?> edoContainer, EdoTransaction transactionToReject) {
        String docFlowId = wayBill.getDocFlowId();

        String oursId = getOwnId();

        Файл.СвУчДокОбор shipper = TaxcomUtils.createParticipantInfo(edoContainer);
        String oursIdFile = EdoMapper.generateIdFile(EdoTransaction.MainDocumentReject, oursId, edoContainer.getCard().getSender().getAbonent().getId());
        String fileName = EdoMapper.generateDocumentFileName(oursIdFile);
        String fileSign = EdoMapper.generateSignFileName(oursIdFile);
        String fileId = edoContainer.getDocumentName(docFlowId, transactionToReject);
        // при отклонении отправляется уведомление об уточнении с транзакцией MainDocumentReject
        ru.cynelin.edo.documents.service.v103.uvutoch.Файл uvUtoch = UvUtochEdoMapper.createUvUtochNonFormalized(oursIdFile, fileId, edoContainer, info);
        sendDocumentInner(docFlowId, wayBill.getEdoReglament(), EdoTransaction.MainDocumentReject, shipper, fileId, oursId, fileName, fileSign, uvUtoch);
    }

    /**
     * Reuses the clarification-notice mapper to reject a cancellation offer. The referenced and
     * posted file is the offer itself.
     */
    private void sendCancellationRejection(EdoWayBill wayBill, EdoContainer<?> edoContainer) {
        String docFlowId = wayBill.getDocFlowId();

        String oursId = getOwnId();

        Файл.СвУчДокОбор shipper = TaxcomUtils.createParticipantInfo(edoContainer);
        String oursIdFile = EdoMapper.generateIdFile(EdoTransaction.CancellationOfferReject, oursId, edoContainer.getCard().getSender().getAbonent().getId());
        String fileName = EdoMapper.generateDocumentFileName(oursIdFile);
        String fileSign = EdoMapper.generateSignFileName(oursIdFile);
        String fileId = edoContainer.getDocumentName(docFlowId, EdoTransaction.CancellationOffer);
        ru.cynelin.edo.documents.service.v103.uvutoch.Файл uvUtoch = UvUtochEdoMapper.createUvUtochNonFormalized(oursIdFile, fileId, edoContainer, info);
        sendDocumentInner(docFlowId, wayBill.getEdoReglament(), EdoTransaction.CancellationOfferReject,
            shipper, fileId, oursId, fileName, fileSign, uvUtoch);
    }

    /**
     * true when either the correction-notice receipt or the customer-information confirmation is
     * stored for the flow.
     */
    private boolean isConfirmed(Map.Entry<String, Map<String, RawEdoDoc>> docFlow) {
        return docFlow.getValue().containsKey(EdoTransaction.CorrectionNoticeReceiveNotice.getCode())
            || docFlow.getValue().containsKey(EdoTransaction.CustomerInformationPostDateConfirmation.getCode());
    }

    /**
     * Acknowledges a service package of an invoice flow by quoting that package's file id and
     * signature. Sender data comes from the invoice seller: the first seller of a plain invoice or
     * the single seller of a correction, with the participant block's sender id passed to
     * getSender as well. Failures are logged and not rethrown.
     */
    private void processConfirmationPDO(Map.Entry<String, Map<String, RawEdoDoc>> docFlow, EdoTransaction transaction,
        RawEdoDoc rawDocument, EdoContainer<ФайлInterface> invoiceContainer) {
        try {
            EdoContainer<ru.cynelin.edo.documents.service.pdotpr.Файл> container = readZipContent(rawDocument.getDocId(), rawDocument.getBody(), ru.cynelin.edo.documents.service.pdotpr.Файл.class);
            String fileId = container.getFile().getИдФайл();
            ФайлInterface f = invoiceContainer.getFile();

            УчастникТип.ИдСв sender1 = null;
            СвПродПокТип.ИдСв sender2 = null;

            if (f.getДокумент() instanceof Файл.Документ) {
                sender1 = ((Файл.Документ) f.getДокумент()).getСвСчФакт().getСвПрод().get(0).getИдСв();
            } else if (f.getДокумент() instanceof ru.cynelin.edo.documents.service.correction.Файл.Документ) {
                sender2 = ((ru.cynelin.edo.documents.service.correction.Файл.Документ) f.getДокумент()).getСвКСчФ().getСвПрод().getИдСв();
            }

            Файл.СвУчДокОбор свУчДокОбор = invoiceContainer.getFile().getСвУчДокОбор();
            sendIzvPol(docFlow.getKey(), EdoReglament.Invoice, transaction, свУчДокОбор
                , TaxcomUtils.getSender(sender1, sender2, свУчДокОбор.getИдОтпр()), fileId, container.getBase64Sign());
        } catch (Exception e) {
            log.error("Error on processConfirmationPDO({}, {}, {}, {}). {} is «{}»"
                , new Object[]{docFlow, transaction, rawDocument, invoiceContainer.getFile(), e.getClass().getSimpleName(), e.getMessage()});

        }
    }

    /**
     * Works like processConfirmationPDO, but the notice acknowledges the invoice file itself and
     * quotes the invoice's own file id and signature.
     */
    private void processConfirmationForInvoice(Map.Entry<String, Map<String, RawEdoDoc>> docFlow, RawEdoDoc rawDocument,
        EdoContainer<ФайлInterface> invoiceContainer) {
        try {
            String fileId = invoiceContainer.getFile().getИдФайл();
            ФайлInterface f = invoiceContainer.getFile();

            УчастникТип.ИдСв sender1 = null;
            СвПродПокТип.ИдСв sender2 = null;

            if (f.getДокумент() instanceof Файл.Документ) {
                sender1 = ((Файл.Документ) f.getДокумент()).getСвСчФакт().getСвПрод().get(0).getИдСв();
            } else if (f.getДокумент() instanceof ru.cynelin.edo.documents.service.correction.Файл.Документ) {
                sender2 = ((ru.cynelin.edo.documents.service.correction.Файл.Документ) f.getДокумент()).getСвКСчФ().getСвПрод().getИдСв();
            }

            Файл.СвУчДокОбор свУчДокОбор = invoiceContainer.getFile().getСвУчДокОбор();
            sendIzvPol(docFlow.getKey(), EdoReglament.Invoice, EdoTransaction.ReceiveNotice, свУчДокОбор
                , TaxcomUtils.getSender(sender1, sender2, свУчДокОбор.getИдОтпр()), fileId, invoiceContainer.getBase64Sign());
        } catch (Exception e) {
            log.error("Error on processConfirmationForInvoice({}, {}, {}, {}). {} is «{}»"
                , new Object[]{docFlow, EdoTransaction.ReceiveNotice, rawDocument, invoiceContainer.getFile(), e.getClass().getSimpleName(), e.getMessage()});
        }
    }

    /**
     * The raw package is unpacked with the confirmation file class, and that container supplies
     * the file id, signature, participant info and sender of the receipt notice. The invoice
     * parameter appears only in the log, and failures are not rethrown.
     */
    private void processConfirmationFormalized(Map.Entry<String, Map<String, RawEdoDoc>> docFlow, RawEdoDoc rawDocument,
        EdoContainer<ru.cynelin.edo.documents.service.revise.sender.Файл> invoice) {
        try {
            EdoContainer<ru.cynelin.edo.documents.service.pdotpr.Файл> container = readZipContent(rawDocument.getDocId(), rawDocument.getBody(), ru.cynelin.edo.documents.service.pdotpr.Файл.class);
            String fileId = container.getFile().getИдФайл();
            ru.cynelin.edo.documents.service.pdotpr.Файл f = (ru.cynelin.edo.documents.service.pdotpr.Файл) container.getFile();
            ОтпрПол sender = f.getДокумент().getСвОтпрДок();

            Файл.СвУчДокОбор participantInfo = TaxcomUtils.createParticipantInfo(container);
            sendIzvPol(docFlow.getKey(), EdoReglament.Formalized, EdoTransaction.ReceiveNotice
                , participantInfo, TaxcomUtils.getSender(sender), fileId, container.getBase64Sign());
        } catch (Exception e) {
            log.error("Error on processConfirmationFormalized of VendorTitle({}, {}, {}, {}). {} is «{}»"
                , new Object[]{docFlow, EdoTransaction.ReceiveNotice, rawDocument, invoice, e.getClass().getSimpleName(), e.getMessage()});
        }
    }

    /**
     * Acknowledges a non-formalized main document and quotes the card's internal id as the file
     * id. Unlike the invoice variants, failures are rethrown; processServiceDocumentsNonFormalized
     * catches them itself, while acceptEdo lets them fail the acceptance.
     */
    private void processConfirmationNonFormalized(RawEdoDoc rawDocument) {
        try {
            EdoContainer<Object> container = readZipContent(rawDocument.getDocId(), rawDocument.getBody(), Object.class);
            Файл.СвУчДокОбор participantInfo = TaxcomUtils.createParticipantInfo(container);
            Participant.Abonent sender = container.getCard().getSender().getAbonent();
            sendIzvPol(rawDocument.getDocFlowId(), EdoReglament.Nonformalized, EdoTransaction.ReceiveNotice
                , participantInfo, TaxcomUtils.getSender(sender), container.getCard().getIdentifiers().getInternalId()
                , container.getBase64Sign());
        } catch (Exception e) {
            log.error("Error on processConfirmationNonformalized({}, {}, {}). {} is «{}»"
                , new Object[]{rawDocument.getDocFlowId(), EdoTransaction.ReceiveNotice, rawDocument, e.getClass().getSimpleName(), e.getMessage()});
            throw e;
        }
    }

    /**
     * Builds and sends the buyer's title for an invoice. The quoted signature is the first entry
     * of the sender's signature list in the stored send confirmation; an empty list leaves sign
     * null. A transaction whose name contains "Correction" gets the corrective title. Otherwise
     * invoice form version "5.03" gets the 503 mapper and any other version gets the 501 mapper.
     */
    private void processCustomerInformation(String docFlowId, RawEdoDoc sendConfirmationRaw, ФайлInterface invoice,
                                            EdoTransaction transaction) {
        try {
            String sign = null;
            EdoContainer<ru.cynelin.edo.documents.service.pdotpr.Файл> sendConfirmationContainer =
                    readZipContent(sendConfirmationRaw.getDocId(), sendConfirmationRaw.getBody()
                            , ru.cynelin.edo.documents.service.pdotpr.Файл.class);

            ru.cynelin.edo.documents.service.pdotpr.Файл sendConfirmationFile =
                    Optional.ofNullable(sendConfirmationContainer.getFile())
                            .orElseThrow(() -> new EdoException("Некорректный контейнер накладной"));

            log.info("processCustomerInformation >>> {}: {}", "ВерсФорм", sendConfirmationFile.getВерсФорм());
            // The body is unpacked twice: first with the generic classes to read ВерсФорм, then
            // with the 1.03 classes, whose signature list is ЭПОтпрФайл instead of ЭЦППолФайл.
            if ("1.03".equalsIgnoreCase(sendConfirmationFile.getВерсФорм())) {
                EdoContainer<ru.cynelin.edo.documents.service.v103.pdotpr.Файл> sendConfirmationContainer103 =
                        readZipContent(sendConfirmationRaw.getDocId(), sendConfirmationRaw.getBody()
                                , ru.cynelin.edo.documents.service.v103.pdotpr.Файл.class);

                ru.cynelin.edo.documents.service.v103.pdotpr.Файл sendConfirmationFile103 =
                        Optional.ofNullable(sendConfirmationContainer103.getFile())
                                .orElseThrow(() -> new EdoException("Некорректный контейнер накладной"));

                if (!sendConfirmationFile103.getДокумент()
                        .getСведПодтв()
                        .getСведОтпрФайл()
                        .getЭПОтпрФайл()
                        .isEmpty()) {
                    sign = sendConfirmationFile103.getДокумент()
                            .getСведПодтв()
                            .getСведОтпрФайл()
                            .getЭПОтпрФайл()
                            .get(0);
                }
            } else {
                if (!sendConfirmationFile.getДокумент()
                        .getСведПодтв()
                        .getСведОтпрФайл()
                        .getЭЦППолФайл()
                        .isEmpty()) {
                    sign = sendConfirmationFile.getДокумент()
                            .getСведПодтв()
                            .getСведОтпрФайл()
                            .getЭЦППолФайл()
                            .get(0);
                }
            }

            log.info("processCustomerInformation >>> sign: {}", sign);

            String oursId = getOwnId();

            Файл.СвУчДокОбор свУчДокОбор = invoice.getСвУчДокОбор();
            String oursIdFile = EdoMapper.generateIdFile(invoice.getВерсФорм(), transaction, invoice.getИдФайл(), oursId, свУчДокОбор.getИдОтпр());
            String fileName = EdoMapper.generateDocumentFileName(oursIdFile);
            String fileSign = EdoMapper.generateSignFileName(oursIdFile);

            Доверенность warrant = getWarrant(WARRANT_FOLDER);

            Object document;
            if (transaction.name().contains("Correction")) {
                document = KorSchFDopPokMapper.createKorSchFDopPokTaxcom(oursIdFile, info, warrant, invoice, sign);
            } else {
                if ("5.03".equals(invoice.getВерсФорм())) {
                    document = SchFDopPokMapper.createSchFDopPokTaxcom503(oursIdFile, info, warrant, invoice, sign);
                } else {
                    document = SchFDopPokMapper.createSchFDopPokTaxcom501(oursIdFile, info, warrant, invoice, sign);
                }
            }

            sendDocumentInner(docFlowId, EdoReglament.Invoice, transaction, свУчДокОбор, oursIdFile, oursId, fileName, fileSign
                    , document);
        } catch (Exception e) {
            log.error("Error on processCustomerInformation({}, {}, {}). {} is «{}»",
                    new Object[]{docFlowId, sendConfirmationRaw, "\"Файл invoice\"", e.getClass().getSimpleName(),
                            e.getMessage()});
            throw e;
        }
    }

    /**
     * Builds the customer revise title for a formalized document. The card is prepared from the
     * vendor container, so the sendDocumentInner overload that takes a ready card is used.
     */
    private void processCustomerInformation(EdoContainer<ru.cynelin.edo.documents.service.revise.sender.Файл> container, DocumentEntity document) {
        try {
            String theirsId = container.getCard().getSender().getAbonent().getId();
            String oursId = getOwnId();
            String oursIdFile = EdoMapper.generateIdFile(container.getFile().getВерсФорм(), EdoTransaction.ReviseCustomerTitle, container.getFile().getИдФайл(), oursId, theirsId);
            String fileName = EdoMapper.generateDocumentFileName(oursIdFile);
            String fileSign = EdoMapper.generateSignFileName(oursIdFile);
            Card card = TaxcomUtils.getCardToSend(EdoReglament.Formalized, EdoTransaction.ReviseCustomerTitle, container);
            ru.cynelin.edo.documents.service.revise.receiver.Файл customerTitle = FormalizedMapper.createCustomerTitle(oursIdFile, info, container);
            sendDocumentInner(document.getDocFlowId(), oursIdFile, oursId, fileName, fileSign, customerTitle, card);
        } catch (Exception e) {
            log.error("Error on processCustomerInformation({}, {}, {}). {} is «{}»"
                , new Object[]{document.getDocFlowId(), document.getDocId(), "\"Файл CustomerTitle\"", e.getClass().getSimpleName(), e.getMessage()});
            throw e;
        }
    }

    /**
     * Zips, signs and posts one outgoing document. It first writes the zip to EDO_LOG_PATH as
     * <transaction>_<docFlowId>.zip, replacing the copy from an earlier send of the same
     * transaction. Server and token errors keep their message in the EdoException, and anything
     * else gets a generic message. fileId is the name the server receives.
     */
    private <T> void sendDocumentInner(String docFlowId, EdoReglament reglament, EdoTransaction transaction,
        Файл.СвУчДокОбор свУчДокОбор, String fileId, String oursId, String fileName,
        String fileSign, T document) {
        try {
            byte[] zipContent = createZipContent(fileName, fileSign, document, reglament, transaction, docFlowId, oursId, свУчДокОбор, null);
            FileUtils.writeByteArrayToFile(EDO_LOG_PATH.resolve(transaction.name() + "_" + docFlowId + ".zip").toFile(), zipContent);
            sendDocument(docFlowId, transaction, fileId, zipContent);
        } catch (EdoUnsuccessfulResponseException | RutokenException e) {
            log.error("Error on send document docFlowId = {}, transaction = {}", docFlowId, transaction.name(), e);
            throw new EdoException(e.getMessage(), e);
        } catch (Exception e) {
            log.error("Error on send document docFlowId = {}, transaction = {}", docFlowId, transaction.name(), e);
            throw new EdoException("Ошибка отправки документа", e);
        }
    }

    /**
     * Same as the overload above, fixed to the customer revise title, with a card supplied by the
     * caller instead of one generated from participant info.
     */
    private <T> void sendDocumentInner(String docFlowId, String fileId, String oursId, String fileName,
        String fileSign, T document, Card card) {
        try {
            byte[] zipContent = createZipContent(fileName, fileSign, document, EdoReglament.Formalized, EdoTransaction.ReviseCustomerTitle, docFlowId, oursId, null,
                    card);
            FileUtils.writeByteArrayToFile(EDO_LOG_PATH.resolve(EdoTransaction.ReviseCustomerTitle.name() + "_" + docFlowId + ".zip").toFile(), zipContent);
            sendDocument(docFlowId, EdoTransaction.ReviseCustomerTitle, fileId, zipContent);
        } catch (EdoUnsuccessfulResponseException | RutokenException e) {
            log.error("Error on send document docFlowId = {}, transaction = {}", docFlowId, EdoTransaction.ReviseCustomerTitle.name(), e);
            throw new EdoException(e.getMessage(), e);
        } catch (Exception e) {
            log.error("Error on send document docFlowId = {}, transaction = {}", docFlowId, EdoTransaction.ReviseCustomerTitle.name(), e);
            throw new EdoException("Ошибка отправки документа", e);
        }
    }

    /**
     * API error 2301 is treated as success, because the log states that the transaction was
     * already processed. Resending a reply the server already holds therefore does not fail the
     * user action.
     */
    private void sendDocument(String docFlowId, EdoTransaction transaction, String name, byte[] body) throws Exception {
        try {
            log.debug("sendDocument({}, {}, {}, {})", docFlowId, transaction, name, BytesUtils.toString(body));
            withRefreshToken(() -> edoServer.sendDocument(name, token, body));
        } catch (EdoUnsuccessfulResponseException e) {
            if (e.getResponse().getApiErrorCode() == 2301) {
                log.warn("Transaction {} for {} document already processed", transaction.name(), docFlowId);
            } else {
                log.warn("Error in sending document {} for {}", transaction.name(), docFlowId, e);
                throw e;
            }
        }
    }

    /**
     * Builds the outgoing container in memory. It writes the document file (raw bytes as given,
     * otherwise marshalled XML), the token's signature of those bytes, and meta.xml with one flow
     * and one document naming both files. It then adds card.xml and, when the warrant folder holds
     * an .xml file and a .sig or .p7s file, the warrant plus both source files. A token error
     * aborts; other errors are logged and the bytes written so far are returned.
     */
    private <T> byte[] createZipContent(String fileName, String signatureName, T file, EdoReglament reglament, EdoTransaction transaction, String docFlowId, String senderId,
        Файл.СвУчДокОбор свУчДокОбор, Card card) {
        try (ByteArrayOutputStream baos = new ByteArrayOutputStream()) {
            try (ZipOutputStream out = new ZipOutputStream(baos)) {
                // The signature is computed over exactly the bytes written in the entry, so it
                // matches the file the receiver unpacks.
                byte[] fileData = file instanceof byte[] ? (byte[]) file : marshall(file);
                writeEntry(out, fileName, fileData);
                writeEntry(out, signatureName, rutoken.sign(fileData, true, true, true));

                ContainerDescription.DocFlow.Documents.Document document = EdoMapper.createDocument(reglament.getCode(), transaction.getCode());
                document.setFiles(EdoMapper.createFiles(fileName, signatureName));

                ContainerDescription.DocFlow.Documents documents = new ContainerDescription.DocFlow.Documents();
                documents.getDocument()
                    .add(document);

                ContainerDescription.DocFlow docFlow = new ContainerDescription.DocFlow();
                docFlow.setId(docFlowId);
                docFlow.setDocuments(documents);

                ContainerDescription meta = new ContainerDescription();
                meta.getDocFlow().add(docFlow);
                writeEntry(out, "meta.xml", marshall(meta));

                // A card supplied by the caller takes precedence. Otherwise the card is generated
                // from the reglament, transaction, sender id and participant info.
                if (card == null) {
                    card = TaxcomUtils.getCardToSend(reglament, transaction, senderId, свУчДокОбор);
                }
                writeEntry(out, "card.xml", marshall(card));

                // добавляем доверенность, если она есть
                if (Files.exists(WARRANT_FOLDER)) {
                    Path warrantFile = BytesUtils.getChildFile(WARRANT_FOLDER, p -> FilenameUtils.isExtension(p.getFileName()
                        .toString(), "xml"));
                    Path warrantSignature = BytesUtils.getChildFile(WARRANT_FOLDER, p -> FilenameUtils.isExtension(p.getFileName()
                        .toString(), new String[]{"sig", "p7s"}));
                    if (warrantFile != null && warrantSignature != null) {
                        // TaxcomUtils.getWarrant can return null; in that case none of the three
                        // warrant entries is written.
                        Warrant warrant = TaxcomUtils.getWarrant(signatureName, warrantFile, warrantSignature,
                            content -> unmarshall(Доверенность.class, content, "UTF-8"));
                        if (warrant != null) {
                            writeEntry(out, WARRANT_FILE_NAME, marshall(warrant));
                            writeEntry(out, warrantFile.getFileName().toString(), TaxcomUtils.readAllBytes(warrantFile));
                            writeEntry(out, warrantSignature.getFileName().toString(), TaxcomUtils.readAllBytes(warrantSignature));
                        }
                    }
                }

            } catch (RutokenException rutokenException) {
                log.error(rutokenException.getMessage(), rutokenException);
                throw rutokenException;
            } catch (Exception exception) {
                log.error(exception.getMessage(), exception);
            }
            return baos.toByteArray();
        } catch (IOException e) {
            log.error(e.getMessage(), e);
            return new byte[0];
        }
    }

    /**
     * Pages through the server feed, starting from edoSettings.lastRecordDateTime, until a page
     * reports isLast, and stores every package not yet in storage. After each complete page the
     * cursor moves to that page's lastRecordDateTime. A package whose body cannot be fetched is
     * logged and skipped without a progress update.
     */
    private void saveNewRawDocuments(Consumer<Double> percentConsumer, Predicate<EdoPlugin> needInterrupt) throws Exception {
        boolean isLast;
        do {
            ContainerDescription documents = requestDocuments();
            isLast = documents.isIsLast();
            DateTimeFormatter formatter = Pattern.YYYYMMDD_HHmmssSSS_dash_colon.formatter();
            // requestDateTime is stored with every package saved from this page.
            LocalDateTime requestDateTime = LocalDateTime.parse(documents.getRequestDateTime(), formatter);
            LocalDateTime lastRecordDateTime = Optional.ofNullable(documents.getLastRecordDateTime())
                .map(d -> LocalDateTime.parse(d, formatter))
                .orElse(null);
            // size counts the documents across all flows of the page and is used for percent. If a
            // flow lacks its documents list, size stays 0 and no progress is reported for the
            // page.
            int size = 0;
            try {
                size = documents.getDocFlow()
                    .stream()
                    .mapToInt(d -> d.getDocuments()
                        .getDocument()
                        .size())
                    .sum();
            } catch (Exception e) {
                // skip
            }
            double processed = 1;
            for (ContainerDescription.DocFlow docFlow : documents.getDocFlow()) {
                for (ContainerDescription.DocFlow.Documents.Document document : docFlow.getDocuments()
                    .getDocument()) {
                    String id = document.getDefinition().getIdentifiers().getInternalId();
                    if (StringUtils.isBlank(id)) {
                        // документ без InternalId не сохраняется
                        log.warn("DocFlowId: {}, ReglamentCode: {}, TransactionCode: {}, Type: {} has empty InternalId! SKIP Document!",
                            docFlow.getId(), document.getReglamentCode(), document.getTransactionCode(), document.getDefinition()
                                .getType()
                                .getName());
                    } else {
                        String transactionCode = document.getTransactionCode();
                        // An Invoice whose type name contains "Cor" is stored as
                        // InvoiceCorrection. convertWaybill later relies on that code to choose
                        // the correction classes.
                        if ("Invoice".equals(transactionCode) && document.getDefinition()
                            .getType()
                            .getName()
                            .contains("Cor")) {
                            transactionCode = "InvoiceCorrection";
                        }
                        // A new error message replaces the stored one for the flow, so only the
                        // latest transport error is kept.
                        if (EdoTransaction.ErrorMessage.getCode().equals(transactionCode)) {
                            edoDAO.deleteDocument(docFlow.getId(), EdoTransaction.ErrorMessage);
                        }
                        // Existence is checked by provider, flow, internal id, reglament and the
                        // possibly rewritten transaction code. Fetching the same page again
                        // therefore never stores a package twice.
                        if (!edoDAO.rawDocumentExists(getEdoProviderInfo(), docFlow.getId(), id, document.getReglamentCode(),
                            transactionCode)) {
                            try {
                                RawEdoDoc edoDoc = new RawEdoDoc(docFlow.getId(), id, document.getReglamentCode(),
                                    transactionCode, getDocument(id));
                                edoDAO.saveRawDocument(getEdoProviderInfo(), edoDoc, requestDateTime);
                            } catch (Exception e) {
                                log.warn("Can't get content for document DocFlowId={} and InternalId={}. {}.message is '{}'"
                                    , new Object[]{docFlow.getId(), id, e.getClass().getSimpleName(), e.getMessage()});
                                continue;
                            }
                        }
                    }
                    // Progress is reported per document. For example, 8 documents on a page report
                    // 12.5, 25, … 100.
                    if (size != 0) {
                        percentConsumer.accept(100D * processed / size);
                    }
                    processed++;
                    // Cancellation can happen mid-page, before the cursor is advanced. The same
                    // page is then requested again next time, and its already stored packages are
                    // skipped.
                    if (needInterrupt.test(this)) {
                        throw new EdoCancellationException();
                    }
                }
            }
            if (lastRecordDateTime != null) {
                edoSettings.setLastRecordDateTime(lastRecordDateTime);
            }
        } while (!isLast);
    }

    private byte[] getDocument(String id) throws Exception {
        return withRefreshToken(() -> edoServer.getDocument(id, token));
    }

    private ContainerDescription requestDocuments() throws Exception {
        return withRefreshToken(() -> unmarshall(ContainerDescription.class, edoServer.getAllDocuments(token
            , edoSettings.getLastRecordDateTime())));
    }

    /**
     * Runs one server call. When the server answers with API error 1201, it fetches a new token,
     * reloads account info and retries the call once. A failure of the retry, or any other error,
     * propagates to the caller.
     */
    private <T> T withRefreshToken(Callable<T> callable) throws Exception {
        try {
            return callable.call();
        } catch (EdoUnsuccessfulResponseException e) {
            // при ошибке авторизации обновляем токен и данные аккаунта и повторяем вызов
            if (e.getResponse() != null && e.getResponse().getApiErrorCode() == 1201) {
                refreshToken();
                refreshAccountInfo();
                return callable.call();
            } else {
                throw e;
            }
        }
    }

    /**
     * Loads account info, then fills a blank employee position and blank name parts from the
     * signing certificate, with a fixed title when the certificate has no position.
     * EdoNeedRegisterException is rethrown. Other failures are logged, and in develop mode fixed
     * account data is installed so the remaining calls can run.
     */
    private void refreshAccountInfo() {
        try {
            info = withRefreshToken(() -> unmarshall(AccountInfo.class, edoServer.getMyAccountInfo(token)));
            EmployeeInfoType taxcomInfo = info.getEmployeeInfo();
            CertificateInfo rutokenInfo = rutoken.getCertificate().getInfo();

            TaxcomUtils.setIfBlank(taxcomInfo::getPosition, taxcomInfo::setPosition, () -> StringUtils.defaultIfBlank(rutokenInfo.getPosition(),
                "Генеральный директор"));
            PersonNameType taxcomName = taxcomInfo.getName();
            TaxcomUtils.setIfBlank(taxcomName::getFirstName, taxcomName::setFirstName, rutokenInfo::getFirstName);
            TaxcomUtils.setIfBlank(taxcomName::getMiddleName, taxcomName::setMiddleName, rutokenInfo::getSecondName);
            TaxcomUtils.setIfBlank(taxcomName::getLastName, taxcomName::setLastName, rutokenInfo::getLastName);
        } catch (EdoNeedRegisterException e) {
            throw e;
        } catch (Exception e) {
            log.error("Error on refresh account info. {}.Message is '{}'", e.getClass().getSimpleName(), e.getMessage());
            if (DebugUtils.isDevelopMode()) {
                info = new AccountInfo();
                info.setTaxcomId("<TAXCOM_ID>");

                EmployeeInfoType employeeInfo = new EmployeeInfoType();
                employeeInfo.setPosition("Генеральный директор");

                PersonNameType name = new PersonNameType();
                name.setFirstName("Иван");
                name.setMiddleName("Иванович");
                name.setLastName("Иванов");
                employeeInfo.setName(name);

                ClientData clientData = new ClientData();
                UL ul = new UL();
                ul.setInn("7700000000");
                ul.setKpp("770001001");
                ul.setOrganizationName("ООО \"Ромашка\"");
                clientData.setUL(ul);

                info.setClientData(clientData);
                info.setEmployeeInfo(employeeInfo);
            }
        }
    }

    /**
     * The certificate content is sent to get the token, the token device decrypts the server's
     * answer, and the bytes become the token string in the platform default charset.
     */
    private void refreshToken() throws RutokenException {
        token = new String(rutoken.decrypt(edoServer.getToken(rutoken.getCertificate()
            .getContent())));
        log.debug("Токен для вызова методов ЭДО получен");
    }

}
