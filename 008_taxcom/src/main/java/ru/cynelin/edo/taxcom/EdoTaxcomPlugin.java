/*
 * Synchronises electronic documents with a remote document-exchange server. It pulls new raw
 * document packages into the local store, rebuilds waybills from their zipped invoices, and
 * answers with signed service documents: receipt notices, correction notices and customer
 * information. getAllDocuments drives the main path. saveNewRawDocuments pages through the server
 * listings, then each stored document flow is unzipped by readZipContent, mapped to an EdoWayBill,
 * merged with the saved DocumentEntity and handed to processServiceDocuments, which decides which
 * replies to send. Every outgoing reply passes through sendDocumentInner, which builds a zip of
 * marshalled XML, a signature, meta.xml and card.xml, writes a copy under EDO_LOG_PATH and uploads
 * it. Server calls share the volatile token and account info, and withRefreshToken renews them and
 * retries once on error code 1201. start must run before any server call, because it creates
 * edoServer and loads edoSettings.
 */
package ru.cynelin.edo.taxcom;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.time.LocalDateTime;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.function.Consumer;
import java.util.stream.Collectors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.IOCase;
import org.apache.commons.io.filefilter.AgeFileFilter;
import org.apache.commons.io.filefilter.TrueFileFilter;
import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.vallera.pos.datasource.jdbc.TransactionHandler;
import ru.vallera.pos.expirable.ExpireDocumentChecker;
import ru.vallera.pos.settings.SettingsManager;
import ru.vallera.pos.settings.edo.EdoSettings;
import ru.vallera.pos.start.StartConstants;
import ru.vallera.utils.BytesUtils;
import ru.vallera.viki.dependencies.VikiBundleManager;
import ru.cynelin.edo.AbstractEdoPlugin;
import ru.cynelin.edo.EdoBarcodeData;
import ru.cynelin.edo.EdoContact;
import ru.cynelin.edo.EdoContactStatus;
import ru.cynelin.edo.EdoContainer;
import ru.cynelin.edo.EdoException;
import ru.cynelin.edo.EdoMapper;
import ru.cynelin.edo.EdoTransaction;
import ru.cynelin.edo.EdoWayBill;
import ru.cynelin.edo.EdoWayBillPosition;
import ru.cynelin.edo.RawEdoDoc;
import ru.cynelin.edo.db.DocumentEntity;
import ru.cynelin.edo.db.DocumentPositionEntity;
import ru.cynelin.edo.db.EdoDAO;
import ru.cynelin.edo.db.EdoDAOImpl;
import ru.cynelin.edo.documents.contacts.account_info.AccountInfo;
import ru.cynelin.edo.documents.contacts.card.Card;
import ru.cynelin.edo.documents.contacts.card.Definition;
import ru.cynelin.edo.documents.contacts.contacts.Contacts;
import ru.cynelin.edo.documents.contacts.meta.ContainerDescription;
import ru.cynelin.edo.documents.Файл;
import ru.cynelin.edo.mappers.IzvPolEdoMapper;
import ru.cynelin.edo.mappers.SchFdOppOkMapper;
import ru.cynelin.edo.mappers.UvUtochEdoMapper;
import ru.cynelin.rutoken.Rutoken;
import ru.cynelin.rutoken.RutokenException;
import ru.cynelin.start.server.exception.ServerUnavailableException;
import ru.cynelin.start.server.hub.HubServerBridge;
import ru.cynelin.start.server.hub.domain.edo.EdoNeedRegisterException;
import ru.cynelin.start.server.hub.domain.edo.EdoUnsuccessfulResponseException;
import ru.cynelin.start.services.db.DBService;
import ru.cynelin.utils.formatters.Pattern;
import ru.cynelin.utils.time.DateConverters;
import ru.cynelin.utils.time.Now;

/**
 * Плагин, обеспечивающий работу с Такскомом
 *
 */
public class EdoTaxcomPlugin extends AbstractEdoPlugin {

    private static final Logger log = LoggerFactory.getLogger(EdoTaxcomPlugin.class);

    /**
     * Entry names of incoming archives are decoded with the cp866 code page instead of the
     * ZipInputStream default of UTF-8, so archives whose names use that encoding are read with
     * matching names.
     */
    private static final Charset ZIP_CHARSET = Charset.forName("cp866");

    /**
     * Folder for a copy of every outgoing archive; start creates it and deleteOldFiles prunes it.
     */
    private static final Path EDO_LOG_PATH = StartConstants.LOG.resolve("EDO");

    /**
     * DAO для работы с локальной БД для обработанных документов
     */
    private final EdoDAO edoDAO;

    /**
     * Обработчик для просроченных документов
     */
    private final ExpireDocumentChecker expireChecker;

    /**
     * Parses timestamps in the form the server returns them, both requestDateTime and
     * lastRecordDateTime of a listing.
     */
    private final Pattern lastDatePatternFromDoc = Pattern.YYYYMMDD_HHmmssSSS_dash_colon;

    /**
     * Format in which lastRecordDateTime is stored in the settings that requestDocuments sends
     * back as the paging cursor.
     */
    private final Pattern lastDatePatternToSend = Pattern.YYYYMMDD_HHmmss_dash_colon_T;

    /**
     * Name of the container description entry; readZipContent matches it case-insensitively and
     * createZipContent writes it into every outgoing archive.
     */
    private static final String META_FILE_NAME = "meta.xml";

    /**
     * Name of the card entry; it is handled like META_FILE_NAME, and readZipContent keeps such
     * entries out of the main document slot.
     */
    private static final String CARD_FILE_NAME = "card.xml";

    /**
     * Используемый токен
     */
    private final Rutoken rutoken = Rutoken.INSTANCE;

    /**
     * Assigned from the bundle manager callback set up in the constructor, so it stays null until
     * the HubServerBridge bean becomes available; it is only used to forward waybills that need
     * hub sending.
     */
    private HubServerBridge hub;

    /**
     * Токен для работы с Таскомом, необходима авторизация для работы с сервером.
     */
    @Nullable
    private volatile String token;

    /**
     * Account details of our own side, fetched by refreshAccountInfo; its taxcom id is read
     * whenever a reply file name or document is built.
     */
    private volatile AccountInfo info;

    /**
     * Loaded in start; its lastRecordDateTime is the cursor that saveNewRawDocuments advances page
     * by page.
     */
    private EdoSettings edoSettings;

    /**
     * Created in start and null before it, so every server call needs start to have run first.
     */
    private TaxcomServer edoServer;

    public EdoTaxcomPlugin(DBService dbService) {
        // The DAO implementation is wrapped by TransactionHandler and used only through the EdoDAO
        // interface.
        edoDAO = TransactionHandler.buildTransactionHandler(new EdoDAOImpl(dbService), EdoDAO.class);
        // The cut-off period for expiry is read once here, while the other settings are loaded in
        // start.
        expireChecker = new ExpireDocumentChecker(SettingsManager.getSettings(EdoSettings.class).getCutOffPeriod());
        VikiBundleManager.getBeanWhenAvailable(HubServerBridge.class, obj -> hub = obj);
    }

    @Override
    public void start() {
        // Settings are re-read on every start, so a changed lastRecordDateTime or other value is
        // picked up on restart.
        edoSettings = SettingsManager.getSettings(EdoSettings.class);
        edoServer = new TaxcomServer();

        // A failure to create the folder only logs a warning, so start still goes on to pruning.
        if (!Files.exists(EDO_LOG_PATH)) {
            try {
                Files.createDirectory(EDO_LOG_PATH);
            } catch (IOException e) {
                log.warn("Can't creat folder {}", EDO_LOG_PATH.toAbsolutePath().toString());
            }
        }

        deleteOldFiles();
    }

    /**
     * Deletes every file under EDO_LOG_PATH, subfolders included because of the TrueFileFilter
     * directory filter, whose last modification is not later than one month before today. The
     * cut-off comes from LocalDate.minusMonths, which clamps to the month's end; for example, a
     * run on 31 March gives a cut-off of 28 or 29 February.
     */
    public void deleteOldFiles() {
        try {
            // The formatter only serves the debug messages and has no effect on which files are
            // deleted.
            DateFormat dateFormat = new SimpleDateFormat("dd.MM.yyyy HH:mm");
            Date cutoffDate = DateConverters.toDate(Now.localDate().minusMonths(1));
            log.debug("Cutoff date is {}", dateFormat.format(cutoffDate));

            // provide an age filter with a filter specification
            final AgeFileFilter filter = new AgeFileFilter(cutoffDate, true);

            // iterate the files in dir
            final Iterator<File> filesToDelete = FileUtils.iterateFiles(EDO_LOG_PATH.toFile(), filter, TrueFileFilter.TRUE);
            while (filesToDelete.hasNext()) {
                final File file = filesToDelete.next();
                // The modification time is formatted before deletion, because it can no longer be
                // read from the file once the file is gone.
                String fileAge = dateFormat.format(file.lastModified());
                FileUtils.deleteQuietly(file);
                log.debug("Old file {} modified at {} has deleted", file.getName(), fileAge);
            }
        } catch (Exception e) {
            // Any failure during pruning is logged and swallowed, so it never stops start.
            log.warn("Can't delete old files in folder {}", EDO_LOG_PATH.toAbsolutePath().toString());
        }
    }

    @Override
    public String getName() {
        return "Taxcom";
    }

    @Override
    public String getReadableName() {
        return "Такском";
    }

    @Override
    public void resetToken() {
        // Clearing the token does not fetch a new one; the following account-info request then
        // runs without a token, and withRefreshToken obtains one if the server answers with error
        // 1201.
        token = null;
        refreshAccountInfo();
    }

    @Override
    public Map<String, EdoWayBill> getAllDocuments(Consumer<String> textConsumer, Consumer<Double> percentConsumer)
            throws EdoException {
        textConsumer.accept("Получение документов");

        try {
            saveNewRawDocuments(percentConsumer);

            Map<String, Map<String, RawEdoDoc>> allDocs = edoDAO.getAllInvoices();

            int size = allDocs.size();
            // processed starts at 1, so the last flow reports exactly 100 percent; with 4 flows
            // the reports are 25, 50, 75 and 100. With no flows the loop body never runs, so no
            // division by zero occurs.
            double processed = 1D;

            textConsumer.accept("Обработка документов");
            percentConsumer.accept(0D);

            Map<String, EdoWayBill> docs = new HashMap<>();

            for (Map.Entry<String, Map<String, RawEdoDoc>> docFlow : allDocs.entrySet()) {
                percentConsumer.accept(100D * processed++ / size);

                // Only flows that contain an invoice transaction produce a waybill; flows with
                // nothing but service documents are passed over.
                RawEdoDoc invoiceRaw = docFlow.getValue().get(EdoTransaction.Invoice.getCode());
                if (invoiceRaw == null) {
                    continue;
                }
                EdoContainer<Файл> invoiceContainer =
                        readZipContent(invoiceRaw.getDocId(), invoiceRaw.getBody(), Файл.class);
                final Файл invoice = invoiceContainer.getFile();

                // readZipContent swallows its errors and returns a partly empty container, so this
                // null check also filters out broken archives.
                if (invoice == null) {
                    continue;
                }
                // Any package state name stored for the raw invoice excludes the flow from the
                // result.
                if (invoiceRaw.getPackageStateSystemName() != null) {
                    continue;
                }
                EdoWayBill wayBill = EdoMapper.mapEdoWayBill(invoice);
                if (wayBill == null) {
                    continue;
                }
                if (expireChecker.isExpired(wayBill)) {
                    // The local copy of an expired document is removed, so it is not processed
                    // again on the next run.
                    edoDAO.deleteDocument(invoiceRaw.getDocId());
                    continue;
                }
                // A flow counts as confirmed once it holds either a correction receive notice or a
                // customer-information confirmation.
                boolean confirmed = isConfirmed(docFlow);
                wayBill.setDocFlowId(invoiceRaw.getDocFlowId()).setDocId(invoiceRaw.getDocId()).setConfirmed(confirmed);

                DocumentEntity document = edoDAO.getDocument(invoiceRaw.getDocFlowId(), invoiceRaw.getDocId());
                if (document == null) {
                    document = new DocumentEntity(wayBill);
                } else {
                    // Saved positions are matched to the fresh invoice by identity. If no fresh
                    // position has that identity, the first fresh position with an equal product
                    // name and quantity gives its identity to the saved one. For example, saved
                    // identity 3 is missing and fresh position 5 has the same name and quantity
                    // 10, so the saved position is renamed 5 and then found.
                    for (DocumentPositionEntity pos : document.getPositions()) {
                        EdoWayBillPosition billPosition = wayBill.getPositions().get(pos.getIdentity());
                        if (billPosition == null) {
                            wayBill.getPositions().values().stream()
                                    .filter(p -> Objects.equals(p.getProductName(), pos.getProductName()) &&
                                            Objects.equals(p.getQuantity(), pos.getQuantity()))
                                    .findFirst()
                                    .ifPresent(p -> pos.setIdentity(p.getIdentity()));
                            billPosition = wayBill.getPositions().get(pos.getIdentity());
                        }
                        if (billPosition != null) {
                            // Excise barcodes already stored locally are kept; only an empty list
                            // is filled from the invoice.
                            if (pos.getExciseBarcodesList().isEmpty()) {
                                pos.setExciseBarcodesList(billPosition.getBarcodes().stream().map(EdoBarcodeData::getBarcode).collect(Collectors.toSet()));
                            }

                            // Quantity and the three barcode fields are overwritten from the
                            // invoice on every run, so invoice data wins for these fields.
                            pos.setQuantity(billPosition.getQuantity());
                            pos.setSimpleBarcode(billPosition.getSimpleBarcode());
                            pos.setBoxBarcode(billPosition.getBoxBarcode());
                            pos.setBlockBarcode(billPosition.getBlockBarcode());
                        }
                    }
                }

                // Service documents are handled before values are copied back, because this step
                // can change the accepted, corrected and notice flags that are read right after.
                processServiceDocuments(docFlow, invoice, invoiceContainer.getCard(), document);

                // Values kept locally, such as tax, scanned marks and real quantity, flow back
                // into the waybill so that the caller sees earlier edits. Waybill positions with
                // no stored counterpart keep the invoice values.
                for (DocumentPositionEntity pos : document.getPositions()) {
                    EdoWayBillPosition position = wayBill.getPositions().get(pos.getIdentity());
                    if (position != null) {
                        position.setTax(pos.getTaxValue())
                                .setScannedExciseBarcodes(pos.getScannedExcises())
                                .setRealQuantity(pos.getRealQuantity())
                                .setQuantity(pos.getQuantity())
                                .setSimpleBarcode(pos.getSimpleBarcode())
                                .setBoxBarcode(pos.getBoxBarcode())
                                .setBlockBarcode(pos.getBlockBarcode());
                    }
                }
                // The entity's corrected flag appears on the waybill as rejected, which matches
                // declineEdo, since that method sets both together.
                wayBill.setAccepted(document.isAccepted())
                        .setRejected(document.isCorrected())
                        .setHubSent(document.isHubSent());

                // The entity is saved before the hub call, so the save callback that the hub
                // invokes finds the stored document.
                edoDAO.saveDocument(document);
                if (wayBill.needHubSend()) {
                    hub.sendInvoice(wayBill, wb -> save((EdoWayBill) wb));
                }
                docs.put(invoiceRaw.getDocId(), wayBill);
            }

            return docs;
        } catch (EdoNeedRegisterException e) {
            throw e;
        } catch (ServerUnavailableException | EdoUnsuccessfulResponseException | EdoException e) {
            log.error("Error on refresh edo documents", e);
            throw e;
        } catch (Exception e) {
            log.error("Error on refresh edo documents", e);
            throw new EdoException(e);
        }
    }

    @Override
    public void acceptEdo(EdoWayBill wayBill) throws EdoException {
        // Copies the user's per-position edits into the stored entity, then re-reads the stored
        // invoice archive. It sends a ReceiveNotice that refers to the invoice file id and its
        // signature, addressed to the invoice participants. Only after the send returns are the
        // entity and the waybill marked accepted, so a send that throws leaves both unaccepted.
        DocumentEntity document = edoDAO.getDocument(wayBill.getDocFlowId(), wayBill.getDocId());

        for (DocumentPositionEntity pos : document.getPositions()) {
            EdoWayBillPosition position = wayBill.getPositions().get(pos.getIdentity());
            pos.setScannedExcises(position.getScannedExciseBarcodes())
                    .setTaxValue(position.getTax())
                    .setSimpleBarcode(position.getSimpleBarcode())
                    .setBoxBarcode(position.getBoxBarcode())
                    .setBlockBarcode(position.getBlockBarcode())
                    .setRealQuantity(position.getRealQuantity());
        }

        // The invoice code is passed for both code arguments to fetch the stored invoice body of
        // this flow.
        byte[] content = edoDAO.getBody(wayBill.getDocFlowId(), wayBill.getDocId(),
                EdoTransaction.Invoice.getCode(), EdoTransaction.Invoice.getCode());
        EdoContainer<Файл> container = readZipContent(wayBill.getDocId(), content, Файл.class);

        Файл.СвУчДокОбор shipperId = container.getFile().getСвУчДокОбор();
        sendIzvPol(wayBill.getDocFlowId(), EdoTransaction.ReceiveNotice, shipperId, container.getFile().getИдФайл(),
                container.getBase64Sign());

        document.setAccepted(true);
        wayBill.setAccepted(true);
        edoDAO.saveDocument(document);
    }

    @Override
    public void declineEdo(EdoWayBill wayBill) throws EdoException {
        // Sends a correction notice built from the stored invoice. The entity is marked corrected
        // and the waybill rejected only after sendUvUtoch returns, so a send that throws leaves
        // both flags unchanged.
        DocumentEntity document = edoDAO.getDocument(wayBill.getDocFlowId(), wayBill.getDocId());

        byte[] content = edoDAO.getBody(wayBill.getDocFlowId(), wayBill.getDocId(),
                EdoTransaction.Invoice.getCode(), EdoTransaction.Invoice.getCode());
        final EdoContainer<Файл> invoiceContainer = readZipContent(wayBill.getDocId(), content, Файл.class);

        sendUvUtoch(wayBill, invoiceContainer);

        document.setCorrected(true);
        wayBill.setRejected(true);
        edoDAO.saveDocument(document);
    }

    @Override
    public void deleteEdo(EdoWayBill wayBill) throws EdoException {
        // The document is removed by document id alone, without the flow id.
        edoDAO.deleteDocument(wayBill.getDocId());
    }

    @Override
    public String getOwnId() {
        // Account info is fetched lazily on first use. If the refresh fails, info stays null and
        // the method returns null.
        if (info == null) {
            refreshAccountInfo();
        }
        return Optional.ofNullable(info).map(AccountInfo::getTaxcomId).orElse(null);
    }

    @Override
    public void save(EdoWayBill wayBill) {
        // Serves as the hub callback from getAllDocuments and can also be called directly. It
        // copies the hub-sent flag and the per-position barcodes and quantities into the stored
        // entity, matching positions by identity. Waybill positions without a stored counterpart
        // are ignored, and nothing happens when the document is not stored. Unlike
        // getAllDocuments, it replaces the excise barcode list even when the list is not empty.
        if (wayBill == null) {
            return;
        }
        Optional.ofNullable(edoDAO.getDocument(wayBill.getDocFlowId(), wayBill.getDocId()))
                .ifPresent(document -> {
                    document.setHubSent(wayBill.isHubSent());
                    wayBill.getPositions().values().forEach(e ->
                            document.getPositions().stream()
                                    .filter(p -> p.getIdentity().equals(e.getIdentity()))
                                    .findFirst()
                                    .ifPresent(pos -> pos
                                            .setExciseBarcodesList(e.getBarcodes().stream().map(EdoBarcodeData::getBarcode).collect(Collectors.toSet()))
                                            .setScannedExcises(e.getScannedExciseBarcodes())
                                            .setBlockBarcode(e.getBlockBarcode())
                                            .setBoxBarcode(e.getBoxBarcode())
                                            .setSimpleBarcode(e.getSimpleBarcode())
                                            .setQuantity(e.getQuantity())
                                            .setRealQuantity(e.getRealQuantity())
                                    ));

                    edoDAO.saveDocument(document);
                });
    }

    @Override
    public Map<String, EdoContact> getContacts() throws Exception {
        // Contacts without an EDX client id are dropped, and when two contacts share an id the
        // first one is kept.
        return withRefreshToken(() ->
                unmarshall(Contacts.class, edoServer.getContacts(token))
        ).getContact().stream()
                .filter(e -> e.getEDXClientId() != null)
                .map(EdoMapper::mapToEdoContact)
                .collect(Collectors.toMap(EdoContact::getId, p -> p, (p1, p2) -> p1));
    }

    @Override
    public void acceptContact(EdoContact edoContact) throws Exception {
        // The contact status is changed locally only after the server call returns without an
        // exception.
        withRefreshToken(() -> {
            edoServer.acceptContact(edoContact.getId(), token);
            return null;
        });
        edoContact.setStatus(EdoContactStatus.ACCEPTED);
    }

    @Override
    public void rejectContact(EdoContact edoContact) throws Exception {
        // As in acceptContact, the local status changes only after the server call succeeds.
        withRefreshToken(() -> {
            edoServer.rejectContact(edoContact.getId(), token);
            return null;
        });
        edoContact.setStatus(EdoContactStatus.REJECTED);
    }

    private void processServiceDocuments(Map.Entry<String, Map<String, RawEdoDoc>> docFlow,
                                         Файл invoice,
                                         Card card,
                                         DocumentEntity document) {
        // Checks the service documents of a flow in a fixed order: customer-information
        // confirmation, receipt-notice confirmation, correction receive notice, then send
        // confirmation. The first branch, the customer-information part of the second, and the
        // third each end processing; otherwise later checks run too. Flags on the entity record
        // what has already been answered, so a rerun over the same flow does not answer again.
        RawEdoDoc rawDocument = docFlow.getValue().get(EdoTransaction.CustomerInformationPostDateConfirmation.getCode());
        // Once a confirmation of customer information exists, a receipt for it is sent and every
        // related flag is set, which marks the flow as complete.
        if (!document.isSendCustomerNotice() && rawDocument != null) {
            processConfirmation(docFlow, EdoTransaction.CustomerInformationPostDateConfirmationReceiveNotice, rawDocument,
                    invoice);
            document.setSendCustomerNotice(true);
            document.setSendCustomerInfo(true);

            document.setAccepted(true);
            document.setAcceptedNotice(true);
            document.setConfirmedNotice(true);
            return;
        }

        rawDocument = docFlow.getValue().get(EdoTransaction.ReceiveNoticePostDateConfirmation.getCode());
        if (rawDocument != null) {
            // The receipt for the receipt-notice confirmation is sent only once, guarded by the
            // acceptedNotice flag.
            if (!document.isAcceptedNotice()) {
                processConfirmation(docFlow, EdoTransaction.ReceiveNoticePostDateConfirmationReceiveNotice, rawDocument,
                        invoice);
                document.setAcceptedNotice(true);
                document.setConfirmedNotice(true);
            }
            // Customer information is sent only after the document was accepted, for example
            // through acceptEdo, and only once. The transaction type comes from the invoice card,
            // and hasMarkCodes is true when any stored position has excise barcodes.
            if (document.isAccepted() && !document.isSendCustomerInfo()) {
                EdoTransaction transaction = EdoTransaction.getCustomerInformationTransaction(card);
                boolean hasMarkCodes = document.getPositions().stream()
                        .anyMatch(p -> !p.getExciseBarcodesList().isEmpty());
                processCustomerInformation(docFlow.getKey(), rawDocument, invoice, hasMarkCodes, transaction);
                document.setSendCustomerInfo(true);
                document.setAccepted(true);
                document.setConfirmedNotice(true);
                return;
            }
        }

        // A correction receive notice needs no reply; the flow is just marked corrected and
        // confirmed.
        rawDocument = docFlow.getValue().get(EdoTransaction.CorrectionNoticeReceiveNotice.getCode());
        if (rawDocument != null) {
            document.setCorrected(true);
            document.setConfirmedNotice(true);
            return;
        }

        rawDocument = docFlow.getValue().get(EdoTransaction.SendConfirmation.getCode());
        // The send confirmation is answered only while confirmedNotice is still false, so branches
        // above that set it make this reply unnecessary.
        if (!document.isConfirmedNotice() && rawDocument != null) {
            processConfirmation(docFlow, EdoTransaction.SendConfirmationReceiveNotice, rawDocument, invoice);
            document.setConfirmedNotice(true);
        }
    }

    private void sendIzvPol(String docFlowId, EdoTransaction transaction, Файл.СвУчДокОбор shipper,
                            String fileId, String base64Sign) {
        // Builds a receipt notice for a received file. The new file id comes from the transaction,
        // our account id and the counterparty that the transaction picks from the invoice
        // participants. The notice refers to the received file id and its base64 signature. info
        // must already be loaded.
        String oursId = info.getTaxcomId();
        String oursIdFile = EdoMapper.generateIdFile(transaction, oursId, transaction.getShipper(shipper));
        String fileName = EdoMapper.generateDocumentFileName(oursIdFile);
        String fileSign = EdoMapper.generateSignFileName(oursIdFile);

        final ru.cynelin.edo.documents.service.izvpol.Файл izvPol =
                IzvPolEdoMapper.createIzvPol(oursIdFile, fileId, base64Sign, info);

        sendDocumentInner(docFlowId, transaction, shipper, fileId, oursId, fileName, fileSign, izvPol);
    }

    private void sendUvUtoch(EdoWayBill wayBill, EdoContainer<Файл> edoContainer) {
        // Like sendIzvPol, but it always uses CorrectionNotice and builds the notice from the
        // whole invoice container.
        String docFlowId = wayBill.getDocFlowId();
        Файл file = edoContainer.getFile();
        String fileId = file.getИдФайл();
        String oursId = info.getTaxcomId();
        Файл.СвУчДокОбор shipper = file.getСвУчДокОбор();
        EdoTransaction transaction = EdoTransaction.CorrectionNotice;
        String oursIdFile = EdoMapper.generateIdFile(transaction, oursId, transaction.getShipper(shipper));
        String fileName = EdoMapper.generateDocumentFileName(oursIdFile);
        String fileSign = EdoMapper.generateSignFileName(oursIdFile);

        final ru.cynelin.edo.documents.service.uvutoch.Файл uvUtoch
                = UvUtochEdoMapper.createUvUtoch(oursIdFile, fileId, edoContainer, info);

        sendDocumentInner(docFlowId, transaction, shipper, fileId, oursId, fileName, fileSign, uvUtoch);
    }

    private boolean isConfirmed(Map.Entry<String, Map<String, RawEdoDoc>> docFlow) {
        // A flow is treated as confirmed if either code is present, whatever the content of that
        // document.
        return docFlow.getValue().containsKey(EdoTransaction.CorrectionNoticeReceiveNotice.getCode()) ||
                docFlow.getValue().containsKey(EdoTransaction.CustomerInformationPostDateConfirmation.getCode());
    }

    private void processConfirmation(Map.Entry<String, Map<String, RawEdoDoc>> docFlow, EdoTransaction transaction,
                                     RawEdoDoc rawDocument, Файл invoice) {
        // Reads the received confirmation archive and answers it with a receipt notice that refers
        // to the confirmation's own file id and signature, addressed to the invoice participants.
        // Any exception, including a failed send, is logged and not rethrown.
        try {
            EdoContainer<ru.cynelin.edo.documents.service.pdotpr.Файл> container = readZipContent(rawDocument.getDocId(), rawDocument.getBody(),
                    ru.cynelin.edo.documents.service.pdotpr.Файл.class);

            sendIzvPol(docFlow.getKey(), transaction, invoice.getСвУчДокОбор(), container.getFile().getИдФайл(),
                    container.getBase64Sign());
        } catch (Exception e) {
            log.error("Error on processConfirmation({}, {}, {}, {}). Exception is «{}»",
                    docFlow, transaction, rawDocument, invoice, e.getMessage());
        }
    }

    private void processCustomerInformation(String docFlowId, RawEdoDoc rawDocument,
                                            Файл invoice, boolean hasMarkCodes, EdoTransaction transaction) {
        // Replies with the customer-information document. If the received confirmation lists
        // signatures of the sent file, the first entry of ЭЦППолФайл is passed on; otherwise null
        // is passed. Errors are logged and not rethrown.
        try {
            String sign = null;
            EdoContainer<ru.cynelin.edo.documents.service.pdotpr.Файл> invoiceContainer = readZipContent(rawDocument.getDocId(), rawDocument.getBody(),
                    ru.cynelin.edo.documents.service.pdotpr.Файл.class);
            final ru.cynelin.edo.documents.service.pdotpr.Файл file = invoiceContainer.getFile();
            if (file != null && !file.getДокумент().getСведПодтв().getСведОтпрФайл().getЭЦППолФайл().isEmpty()) {
                sign = file.getДокумент().getСведПодтв().getСведОтпрФайл().getЭЦППолФайл().get(0);
            }

            String oursId = info.getTaxcomId();
            Файл.СвУчДокОбор shipper = invoice.getСвУчДокОбор();
            // The file id gets today's date in the YYYYMMDD pattern and a random UUID appended,
            // giving a form such as id_date_uuid, so each run produces a distinct name.
            String oursIdFile = EdoMapper.generateIdFile(transaction, oursId, transaction.getShipper(shipper), hasMarkCodes)
                    + "_" + Now.localDate().format(Pattern.YYYYMMDD.formatter()) + "_" + UUID.randomUUID();
            String fileName = EdoMapper.generateDocumentFileName(oursIdFile);
            String fileSign = EdoMapper.generateSignFileName(oursIdFile);

            final ru.cynelin.edo.documents.service.nschfdoppok.Файл schFdOppOk =
                    SchFdOppOkMapper.createSchFdOppOk(oursIdFile, info, invoice, sign);

            // Here the generated file id itself is passed as the upload name, while the receipt
            // notices pass the id of the file they answer.
            sendDocumentInner(docFlowId, transaction, shipper, oursIdFile, oursId, fileName, fileSign, schFdOppOk);
        } catch (Exception e) {
            log.error("Error on processCustomerInformation({}, {}, {}, {}). Exception is «{}»",
                    docFlowId, rawDocument, "\"Файл invoice\"", hasMarkCodes, e.getMessage());
        }
    }

    private <T> void sendDocumentInner(String docFlowId, EdoTransaction transaction, Файл.СвУчДокОбор shipper,
                                       String fileId, String oursId, String fileName, String fileSign, T document) {
        // Packs, saves and uploads one reply. The copy is named after the transaction and flow id,
        // so a second reply of the same transaction in the same flow overwrites the earlier copy.
        // Token errors and unsuccessful responses keep their message in the EdoException; any
        // other failure gets a generic message.
        try {
            byte[] zipContent = createZipContent(fileName, fileSign, document, transaction, docFlowId, oursId, shipper);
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

    private void sendDocument(String docFlowId, EdoTransaction transaction, String name, byte[] body)
            throws Exception {
        // The name argument is used as the upload name. Error code 2301 is logged as already
        // processed and treated as success, so repeating a send does not throw; other unsuccessful
        // responses propagate.
        try {
            log.debug("sendDocument({}, {}, {}, {})", docFlowId, transaction, name, BytesUtils.toString(body));
            withRefreshToken(() -> edoServer.sendDocument(name, token, body));
        } catch (EdoUnsuccessfulResponseException e) {
            if (e.getResponse().getApiErrorCode() == 2301) {
                log.warn("Transaction {} for {} document already processed", transaction.name(), docFlowId);
                return;
            }
            log.warn("Error in sending document {} for {}", transaction.name(), docFlowId, e);
            throw e;
        }
    }

    private <T> byte[] createZipContent(String fileName, String signatureName, T file, EdoTransaction transaction,
                                        String docFlowId, String senderId, Файл.СвУчДокОбор receiver) {
        // Archive layout: the marshalled document, then its signature from the token, then
        // meta.xml describing one flow with one document that lists both files, then card.xml
        // naming the type, sender and receiver. Token errors are rethrown, and other exceptions
        // are logged.
        ByteArrayOutputStream baos = new ByteArrayOutputStream();

        try (ZipOutputStream out = new ZipOutputStream(baos)) {
            byte[] fileData = marshall(file);
            writeEntry(out, fileName, fileData);
            // The signature is computed over exactly the bytes written to the previous entry, so
            // it matches the stored document.
            writeEntry(out, signatureName, rutoken.sign(fileData, true, true, true));

            ContainerDescription.DocFlow.Documents.Document document =
                    EdoMapper.createDocument(EdoTransaction.Invoice.getCode(), transaction.getCode());
            document.setFiles(EdoMapper.createFiles(fileName, signatureName));

            ContainerDescription.DocFlow.Documents documents = new ContainerDescription.DocFlow.Documents();
            documents.getDocument().add(document);

            ContainerDescription.DocFlow docFlow = new ContainerDescription.DocFlow();
            docFlow.setId(docFlowId);
            docFlow.setDocuments(documents);

            ContainerDescription meta = new ContainerDescription();
            meta.getDocFlow().add(docFlow);
            writeEntry(out, META_FILE_NAME, marshall(meta));

            Card card = new Card();
            Definition.Type type = new Definition.Type();
            type.setResignRequired(false);
            type.setName(transaction.getTypeName());
            card.setType(type);
            card.setDescription(EdoMapper.createCardDescription());
            card.setIdentifiers(new Definition.Identifiers());
            card.setSender(EdoMapper.createParticipant(senderId));
            card.setReceiver(EdoMapper.createParticipant(transaction, receiver));

            writeEntry(out, CARD_FILE_NAME, marshall(card));
        } catch (RutokenException e) {
            log.error(e.getMessage(), e);
            throw e;
        } catch (Exception e) {
            log.error(e.getMessage(), e);
        }

        // The bytes are read after try-with-resources has closed the ZipOutputStream, because the
        // central directory is only written on close.
        return baos.toByteArray();
    }

    /**
     * Each entry must be closed before the next putNextEntry; closeEntry ends the current entry's
     * data.
     */
    private void writeEntry(ZipOutputStream out, String name, byte[] data) throws IOException {
        ZipEntry e = new ZipEntry(name);
        out.putNextEntry(e);
        out.write(data);
        out.closeEntry();
    }

    private <T> EdoContainer<T> readZipContent(String docId, byte[] content, Class<T> clazz) {
        // Sorts entries by file name: meta.xml and card.xml are parsed as their own types, any
        // other .xml entry as clazz (the last one wins), and a .p7s, .sign, .sig or .sgn entry
        // becomes the base64 signature. Any failure stops reading, saves the raw archive, and
        // returns the partly filled container, so its parts may be null.
        EdoContainer<T> result = new EdoContainer<>();

        try (ZipInputStream zipStream = new ZipInputStream(new ByteArrayInputStream(content), ZIP_CHARSET)) {
            ZipEntry entry;

            while ((entry = zipStream.getNextEntry()) != null) {
                try {
                    // Lower-casing makes the later endsWithAny and extension checks
                    // case-insensitive.
                    String entryName = entry.getName().toLowerCase();
                    // The entry is read in full before it is sorted, so its bytes are consumed
                    // whatever its type.
                    byte[] bytes = readEntry(zipStream);

                    if (FilenameUtils.wildcardMatch(FilenameUtils.getName(entryName), META_FILE_NAME, IOCase.INSENSITIVE)) {
                        ContainerDescription meta = unmarshall(ContainerDescription.class, bytes);
                        result.setMeta(meta);
                    } else if (FilenameUtils.wildcardMatch(FilenameUtils.getName(entryName), CARD_FILE_NAME, IOCase.INSENSITIVE)) {
                        Card card = unmarshall(Card.class, bytes);
                        result.setCard(card);
                    } else if (FilenameUtils.isExtension(entryName, "xml") &&
                            !StringUtils.endsWithAny(entryName, CARD_FILE_NAME, META_FILE_NAME)) {
                        T file = unmarshall(clazz, bytes);
                        result.setFile(file);
                    }

                    if (FilenameUtils.isExtension(entryName, Arrays.asList("p7s", "sign", "sig", "sgn"))) {
                        // A signature that is already base64 text is kept as a string, and binary
                        // content is encoded. CMS header and footer lines are then stripped, but
                        // only when they match exactly, CRLF line endings included.
                        String base64Sign = Base64.isBase64(bytes) ? new String(bytes) : Base64.encodeBase64String(bytes);
                        base64Sign = StringUtils.removeEnd(StringUtils.removeStart(base64Sign, "-----BEGIN CMS-----\r\n"),
                                "\r\n-----END CMS-----\r\n");
                        result.setBase64Sign(base64Sign);
                    }
                } finally {
                    // Closing the entry in finally lets the loop move on even when parsing one
                    // entry throws.
                    zipStream.closeEntry();
                }
            }
        } catch (Exception e) {
            log.warn("Error on process {}.zip", docId, e);
            logWrongArchive(docId, content);
        }

        return result;
    }

    private byte[] readEntry(ZipInputStream inputStream) throws IOException {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        byte[] buffer = new byte[2048];
        int len;
        // read returns -1 at the end of the entry; with a 2048-byte buffer it does not return 0,
        // so the loop ends only there.
        while ((len = inputStream.read(buffer)) > 0) {
            baos.write(buffer, 0, len);
        }
        return baos.toByteArray();
    }

    private void logWrongArchive(String docId, byte[] content) {
        // Writes under logs/edo relative to the working directory, not under EDO_LOG_PATH. Only
        // the last folder level is created, and an existing file with the same document id is
        // replaced. Write errors are only logged.
        Path path = Paths.get("logs", "edo", docId + ".zip");
        try {
            if (!Files.exists(path.getParent())) {
                Files.createDirectory(path.getParent());
            }
            Files.write(path, content);
            log.warn("Wrong archive saved to {}", path);
        } catch (IOException e) {
            log.warn("Error write {}", path, e);
        }
    }

    private void saveNewRawDocuments(Consumer<Double> percentConsumer) throws Exception {
        // Pages through the server listing, starting after the stored lastRecordDateTime. Each
        // (flow, id, reglament code, transaction code) combination not yet stored is downloaded
        // and saved together with the page's request time. The cursor advances after each page
        // until the server flags the last one.
        boolean isLast;
        do {
            ContainerDescription documents = requestDocuments();
            isLast = documents.isIsLast();
            LocalDateTime requestDateTime = LocalDateTime.parse(documents.getRequestDateTime(), lastDatePatternFromDoc.formatter());
            int size = 0;
            try {
                // Counts the documents of all flows on the page for progress; if counting throws,
                // size stays 0 and progress reports for that page are suppressed.
                size = documents.getDocFlow().stream().map(d -> d.getDocuments().getDocument().size()).reduce(Integer::sum).orElse(0);
            } catch (Exception ignored) {
            }
            double processed = 0D;
            for (ContainerDescription.DocFlow docFlow : documents.getDocFlow()) {
                for (ContainerDescription.DocFlow.Documents.Document document : docFlow.getDocuments().getDocument()) {
                    String id = document.getDefinition().getIdentifiers().getInternalId();
                    if (!edoDAO.rawDocumentExists(docFlow.getId(), id,
                            document.getReglamentCode(), document.getTransactionCode())) {

                        RawEdoDoc edoDoc = new RawEdoDoc(docFlow.getId(), id,
                                document.getReglamentCode(), document.getTransactionCode(), getDocument(id));
                        edoDAO.saveRawDocument(edoDoc, requestDateTime);
                    }
                    // Progress is reported before the increment, so a page of 4 documents reports
                    // 0, 25, 50 and 75 percent; with size 0 nothing is reported and no division
                    // takes place.
                    if (size != 0) {
                        percentConsumer.accept(100D * processed / size);
                    }
                    processed++;
                }
            }
            if (documents.getLastRecordDateTime() != null) {
                // The cursor is converted from the server's timestamp format to the stored format
                // before it is written into the settings.
                edoSettings.setLastRecordDateTime(lastDatePatternToSend.formatter().format(LocalDateTime.parse(documents.getLastRecordDateTime(), lastDatePatternFromDoc.formatter())));
            }
        } while (!isLast);
    }

    private byte[] getDocument(String id) throws Exception {
        // The document is fetched by its internal id alone; withRefreshToken renews the token if
        // needed.
        return withRefreshToken(() -> edoServer.getDocument(id, token));
    }

    private ContainerDescription requestDocuments() throws Exception {
        // The listing request sends the current cursor, so the result depends on what
        // saveNewRawDocuments stored after the previous page.
        return withRefreshToken(() ->
                unmarshall(ContainerDescription.class, edoServer.getAllDocuments(token, edoSettings.getLastRecordDateTime()))
        );
    }

    private <T> T withRefreshToken(Callable<T> callable) throws Exception {
        try {
            // Runs the call. On error code 1201 it fetches a new token and account info and
            // retries exactly once; a second failure or any other error propagates. Callers read
            // the token field inside the lambda, so the retry picks up the new value.
            return callable.call();
        } catch (EdoUnsuccessfulResponseException e) {
            if (e.getResponse() != null && e.getResponse().getApiErrorCode() == 1201) {
                refreshToken();
                // refreshAccountInfo itself goes through withRefreshToken, so another 1201 there
                // leads to one more renewal inside it.
                refreshAccountInfo();
                return callable.call();
            } else {
                throw e;
            }
        }
    }

    private void refreshAccountInfo() {
        try {
            // On failure the error is only logged, and info keeps its previous value.
            info = withRefreshToken(() -> unmarshall(AccountInfo.class, edoServer.getMyAccountInfo(token)));
        } catch (Exception e) {
            log.error("Error on refresh account info", e);
        }
    }

    private void refreshToken() throws RutokenException {
        // The certificate content from the token is sent to the server, and the server's reply is
        // turned into the session token by rutoken.decrypt.
        token = rutoken.decrypt(edoServer.getToken(rutoken.getCertificate().getContent()));
        log.debug("Токен для вызова методов ЭДО получен");
    }
}
