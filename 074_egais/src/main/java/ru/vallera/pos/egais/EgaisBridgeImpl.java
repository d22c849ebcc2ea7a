/*
 * Connects the point of sale to the UTM service at the configured URL. It posts signed sale
 * cheques for excise bottles, sends rests, transfer and waybill acts, and pulls incoming documents
 * from the UTM output list into a local document table and two in-memory caches. Incoming
 * documents go through getFromUTM, storeToDB and unmarshal, then into a mapper that rebuilds the
 * wayBills or restsActs map; expired items are then deleted in the UTM and locally. A
 * single-permit semaphore serialises the refresh passes, the rests requests and the request steps
 * of two background workers, and the idle flag follows whether it is held. Outgoing XML comes from
 * JAXB marshallers cached per class, and UTM replies to posts are parsed as an Answer whose error
 * text becomes an EgaisException.
 */
package ru.vallera.pos.egais;

import static org.apache.commons.lang3.StringUtils.defaultIfBlank;
import static org.apache.commons.lang3.StringUtils.isNotBlank;
import static org.apache.commons.lang3.StringUtils.isNotEmpty;
import static org.apache.commons.lang3.StringUtils.substringBeforeLast;
import static org.apache.commons.lang3.StringUtils.trimToEmpty;
import static ru.vallera.pos.settings.SettingsManager.getSettings;
import static ru.vallera.utils.PropertyUtil.parseProperties;
import static ru.vallera.utils.XMLUtils.removeBOM;
import static ru.cynelin.utils.HTTPManager.checkConnected;
import static ru.cynelin.utils.HTTPManager.requestDelete;
import static ru.cynelin.utils.HTTPManager.requestGet;
import static ru.cynelin.utils.HTTPManager.requestPostToEgais;
import static ru.cynelin.utils.formatters.Pattern.DDMMYYHHmm;
import static ru.cynelin.utils.formatters.Pattern.DDMMYYYY_HHmmss_dots_colon;
import static ru.cynelin.utils.formatters.Pattern.EEE_MMM_dd_HHmmss_zzz_yyyy;
import static ru.cynelin.utils.formatters.Pattern.HHmmss;
import static ru.cynelin.utils.time.DateConverters.toDate;
import static ru.cynelin.utils.time.DateConverters.toLocalDateTime;

import com.fasterxml.jackson.core.JsonProcessingException;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.lang.reflect.InvocationTargetException;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;
import java.time.LocalDateTime;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Properties;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletionException;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import javax.annotation.PostConstruct;
import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Marshaller;
import javax.xml.bind.Unmarshaller;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.entity.ContentType;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

import ru.vallera.pos.check.CheckService;
import ru.vallera.pos.check.PositionSpiritsEntity;
import ru.vallera.pos.check.PurchaseEntity;
import ru.vallera.pos.check.PurchaseExciseBottleEntity;
import ru.vallera.pos.check.PurchaseExtDataKey;
import ru.vallera.pos.check.SaleAlcoholReportPosition;
import ru.vallera.pos.currency.CurrencyUtil;
import ru.vallera.pos.datasource.jdbc.TransactionHandler;
import ru.vallera.pos.egais.answer.Answer;
import ru.vallera.pos.egais.answer.AnswerURL;
import ru.vallera.pos.egais.cheque.Bottle;
import ru.vallera.pos.egais.cheque.Cheque;
import ru.vallera.pos.egais.cheque.ObjectFactory;
import ru.vallera.pos.egais.db.EgaisDAO;
import ru.vallera.pos.egais.db.WayBillActDAOImpl;
import ru.vallera.pos.egais.db.rests.EgaisRestsDAOImpl;
import ru.vallera.pos.egais.documents.Documents;
import ru.vallera.pos.egais.documents.FormatType;
import ru.vallera.pos.egais.documents.ProductType2;
import ru.vallera.pos.egais.documents.ReplyForm1;
import ru.vallera.pos.egais.documents.TicketType;
import ru.vallera.pos.egais.documents.TypeWriteOff;
import ru.vallera.pos.egais.exceptions.EgaisConnectionException;
import ru.vallera.pos.egais.exceptions.EgaisException;
import ru.vallera.pos.egais.exceptions.EgaisParsingException;
import ru.vallera.pos.egais.exceptions.EgaisSendPurchaseException;
import ru.vallera.pos.egais.exceptions.EgaisUTMInProgressException;
import ru.vallera.pos.egais.form1.Form1RequestEntity;
import ru.vallera.pos.egais.rests.EgaisActType;
import ru.vallera.pos.egais.rests.EgaisProducer;
import ru.vallera.pos.egais.rests.EgaisRestsAct;
import ru.vallera.pos.egais.rests.EgaisRestsActPosition;
import ru.vallera.pos.egais.rests.EgaisRestsDAO;
import ru.vallera.pos.egais.rests.EgaisUnitType;
import ru.vallera.pos.egais.rests.ExciseEntity;
import ru.vallera.pos.egais.rests.ExcisesRestRequestStatus;
import ru.vallera.pos.egais.rests.RestsActEntity;
import ru.vallera.pos.egais.tools.XMLValidator;
import ru.vallera.pos.egais.waybill.WayBillActDAO;
import ru.vallera.pos.egais.waybill.WayBillActEntity;
import ru.vallera.pos.expirable.ExpirableDocument;
import ru.vallera.pos.expirable.HubSendingDocument;
import ru.vallera.pos.fiscalprinter.FiscalPrinter;
import ru.vallera.pos.fiscalprinter.FiscalPrinterInfo;
import ru.vallera.pos.fiscalprinter.datastruct.documents.EgaisDocument;
import ru.vallera.pos.settings.CashSettings;
import ru.vallera.pos.settings.EgaisSettings;
import ru.vallera.pos.settings.LicenseSettings;
import ru.vallera.pos.start.catalog.StartCatalogService;
import ru.vallera.viki.executors.CoreExecutor;
import ru.vallera.viki.executors.TimeManager;
import ru.vallera.viki.executors.TimeWorker;
import ru.vallera.viki.lang.VikiLang;
import ru.cynelin.start.server.KabinetMapper;
import ru.cynelin.start.services.db.DBService;
import ru.cynelin.utils.DebugUtils;
import ru.cynelin.utils.concurrent.ThreadUtils;
import ru.cynelin.utils.time.Now;
import ru.cynelin.utils.time.StopTimer;
import ru.cynelin.utils.time.Timer;

/**
 * Registered as a Spring service. Its constructor arguments are injected, and start runs once
 * construction completes.
 */
@Service
public class EgaisBridgeImpl implements EgaisBridge {

	private static final Logger log = LoggerFactory.getLogger(EgaisBridgeImpl.class);
	/**
	 * Separate logger named egaisDocs. Each refresh pass writes the raw output-list XML to it, so
	 * that XML can be routed apart from the main log.
	 */
	private static final Logger documentLogger = LoggerFactory.getLogger("egaisDocs");

	/**
	 * Output list of the UTM, read by getDocs, checkReplyForm1 and processRests. Each entry gives
	 * a document URL and, where present, the reply id of the request it answers.
	 */
	private static final String urlGetDocuments = "/opt/out?refresh=true";
	/**
	 * The /opt/in paths are appended to the configured service URL when posting. Each matches one
	 * document built by DocumentConverters.
	 */
	private static final String urlDocumentFormat = "/opt/in/InfoVersionTTN";
	private static final String urlPostWriteOffAct = "/opt/in/ActWriteOff_v3";
	private static final String urlPostWriteOffShopAct = "/opt/in/ActWriteOffShop_v2";
	private static final String urlChargeOnShopAct = "/opt/in/ActChargeOnShop_v2";
	private static final String urlChargeOnAct = "/opt/in/ActChargeOn_v2";
	private static final String urlPostMoveToShopAct = "/opt/in/TransferToShop";
	private static final String urlPostMoveFromShopAct = "/opt/in/TransferFromShop";
	private static final String urlPostFixBarcodesAct = "/opt/in/ActFixBarCode";
	private static final String urlPostUnfixBarcodesAct = "/opt/in/ActUnFixBarCode";
	private static final String urlPostWayBillRequest = "/opt/in/QueryResendDoc";
	private static final String urlPostQueryNATTN = "/opt/in/QueryNATTN";
	private static final String urlQueryRestBCode = "/opt/in/QueryRestBCode";
	private static final String urlQueryFormF1 = "/opt/in/QueryFormF1";
	private static final String urlWayBillTicket = "/opt/in/WayBillTicket";
	/**
	 * Target of innerSendPurchase for sale and cancel cheques; unlike the /opt/in posts, it
	 * carries a Cheque rather than a Documents envelope.
	 */
	private static final String urlPostCheck = "/xml";

	/**
	 * Added to a cheque number when a sale is cancelled, so the cancel gets its own number. For
	 * example, sale 42 is sent as 1000042 when cancelled.
	 */
	private static final long CANCEL_DOC_NUMBER_OFFSET = 1000000L;
	
	/**
	 * Timeout value passed to checkConnected by checkConnectionIfNeed before a purchase with
	 * excise bottles is sent.
	 */
	private final static int egaisServiceCheckConnectionTimeout = 10000;
	/**
	 * Substituted by getValidBarcode when a bottle's barcode is empty or fails
	 * EgaisUtils.isProductBarcodeValid.
	 */
	private static final String DEFAULT_EAN = "55555555";

	/**
	 * Refresh period for both document caches. Within an hour of a successful pass, getWayBills
	 * and getActs return the cached map unless a refresh is forced.
	 */
	private static final Duration DOCUMENTS_EXPIRED_TIMEOUT = Duration.ofHours(1);
	/**
	 * Matched by prefix against the lower-cased part of a URL after "/opt/out/". For example,
	 * ".../opt/out/WayBill_v2/15" gives "waybill_v2/15", which starts with "waybill" and is kept.
	 */
	private static final String[] WAYBILL_URLS = new String[]{"ticket", "waybill", "waybill_v2", "formbreginfo", "form2reginfo", "waybillticket", "cryptoticket", "confirmrepealwb", "replynattn"};
	/**
	 * Same prefix test as WAYBILL_URLS, but for the rests-act refresh. "ticket", "cryptoticket"
	 * and the two reg-info types appear in both lists.
	 */
	private static final String[] RESTS_ACTS_URLS = new String[]{"ticket", "cryptoticket", "formbreginfo", "form2reginfo", "waybillact", "waybillact_v2", "replyrestbcode"};

	/**
	 * Used by sendDocument to rewrite prefixed mark-code tags in marshalled XML into unprefixed
	 * MarkCode elements with an empty default namespace.
	 */
	private static final Pattern START_PATTERN = Pattern.compile("<ce:MarkCode>");
	private static final Pattern END_PATTERN = Pattern.compile("</ce:MarkCode>");
	/**
	 * Strips Java exception class names from UTM error text. For example,
	 * "java.lang.IllegalStateException: Bad mark" becomes "Bad mark".
	 */
	private static final Pattern EXCEPTION_MESSAGE_PATTERN = Pattern.compile("\\S+?\\..*?Exception[:;]?\\s*");

	/**
	 * JAXB marshallers and unmarshallers, created on first use for each class and reused
	 * afterwards; see getMarshaller and getUnmarshaller.
	 */
	private final Map<Class<?>, Unmarshaller> unmarshallers = new ConcurrentHashMap<>();
	private final Map<Class<?>, Marshaller> marshallers = new ConcurrentHashMap<>();
	private final XMLInputFactory xmlInputFactory = XMLInputFactory.newInstance();
	/**
	 * Built once in the constructor from the settings read at that moment, so later changes to the
	 * timeouts in EgaisSettings do not reach it.
	 */
	private final RequestConfig httpConfig;

	private final ObjectFactory chequeFactory = new ObjectFactory();
	private final FiscalPrinter fp;
	
	private final StartCatalogService catalog;	
	/**
	 * Cached waybills, keyed by their waybill reg id wherever this class writes to the map.
	 * getDocs clears and refills it on each refresh.
	 */
	private final Map<String, EgaisWayBill> wayBills = new HashMap<>();
	/**
	 * Cached rests acts, keyed by EgaisRestsAct.getStringId. getDocs refills it on refresh, and
	 * each send, insert or rollback puts the act back under its key.
	 */
	private final Map<String, EgaisRestsAct> restsActs = new HashMap<>();
	/**
	 * One permit shared by getDocs, the rests requests and both background request steps, so at
	 * most one of them talks to the UTM at a time.
	 */
	private final Semaphore semaphore = new Semaphore(1);
	private final WayBillActDAO wayBillActDAO;
	private final EgaisDAO egaisDAO;

	/**
	 * Content types accepted by requestGet in getFromUTM: the text and application XML MIME types.
	 */
	private final Set<String> expectedXMLTypes = new HashSet<>();
	private final CashSettings cashSettings;
	private final EgaisSettings egaisSettings = getSettings(EgaisSettings.class);
	private final CheckService checkService;
	private final EgaisRestsDAO restsDAO;
	/**
	 * Last status read by getUtmStatusInner. It is replaced on start, on each refresh pass and on
	 * updateAndGetUtmStatus, and is null when the read failed.
	 */
	private UTMStatus utmStatus;
	/**
	 * URLs seen in the last waybill or rests listing. deleteDoc sends a DELETE to the UTM only for
	 * ids in one of these sets.
	 */
	private final Set<DocId> wayBillDocsInUTM = new HashSet<>();
	private final Set<DocId> restDocsInUTM = new HashSet<>();

	/**
	 * Both timers start expired, so the first getActs or getWayBills call refreshes. They are
	 * restarted only after a pass succeeds, so a failed pass is retried on the next call.
	 */
	private final Timer lastRefreshActsTimer = Timer.expired(DOCUMENTS_EXPIRED_TIMEOUT);
	private final Timer lastRefreshWayBillsTimer = Timer.expired(DOCUMENTS_EXPIRED_TIMEOUT);
	/**
	 * Set to false when the semaphore is acquired and true when it is released. It starts false,
	 * so isIdle reports busy until the first release.
	 */
	private volatile boolean idle;
	/**
	 * Set in start from the licence UUID and passed to restsDAO.getNextActNumber for every new act
	 * number.
	 */
	private String actNumberSuffix;
	/**
	 * Ten seconds when the debug flag is set, one minute otherwise. It is given to both
	 * TimeWorkers.
	 */
	private final Duration workerDuration = DebugUtils.hasDebugFlag() ? Duration.ofSeconds(10) : Duration.ofMinutes(1);
	/**
	 * Built with isUseAcceptance as its second argument. The job sends at most one excise-rests
	 * request per run; replies are handled in getActs through the mapper.
	 */
	private final TimeWorker excisesRequestWorker =  new TimeWorker(workerDuration, this::isUseAcceptance, EgaisBridgeImpl.class , this::excisesRequestWorker);

	/**
	 * Same shape as excisesRequestWorker, but gated by egaisSettings::isUTMOk and running
	 * form1RequestWorker.
	 */
	private final TimeWorker form1RequestWorker =  new TimeWorker(workerDuration, egaisSettings::isUTMOk, EgaisBridgeImpl.class , this::form1RequestWorker);

    /**
     * The two DAOs are wrapped by TransactionHandler in proxies implementing their interfaces, so
     * calls go through that handler rather than straight to the implementation.
     */
    public EgaisBridgeImpl(EgaisDAO egaisDAO, StartCatalogService catalog, CheckService checkService, FiscalPrinter fiscalPrinter, DBService dbService) {
        this.egaisDAO = egaisDAO;
        this.catalog = catalog;
        this.checkService = checkService;
        this.fp = fiscalPrinter;
		this.wayBillActDAO = TransactionHandler.buildTransactionHandler(new WayBillActDAOImpl(dbService), WayBillActDAO.class);
		this.restsDAO = TransactionHandler.buildTransactionHandler(new EgaisRestsDAOImpl(dbService), EgaisRestsDAO.class);
		this.expectedXMLTypes.add(ContentType.TEXT_XML.getMimeType());
		this.expectedXMLTypes.add(ContentType.APPLICATION_XML.getMimeType());
		cashSettings = getSettings(CashSettings.class);

		// DTD и внешние сущности в разбираемых XML не обрабатываются
		xmlInputFactory.setProperty(XMLInputFactory.SUPPORT_DTD, false);
		xmlInputFactory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, false);

		// The settings hold seconds and RequestConfig takes milliseconds. For example, a
		// connection timeout of 30 gives 30000 for both the connection-request and connect
		// timeouts.
		httpConfig = RequestConfig.custom()
				.setConnectionRequestTimeout(egaisSettings.getConnectionTimeout() * 1000)
				.setConnectTimeout(egaisSettings.getConnectionTimeout() * 1000)
				.setSocketTimeout(egaisSettings.getSocketTimeout()  * 1000).build();
	}

	@PostConstruct
	public void start() {
		LicenseSettings licenseSettings = getSettings(LicenseSettings.class);
		UUID licenseUUID = licenseSettings.getUUID();
		// Keeps the last six characters of the UUID string, for example "d4e5f6" from a UUID
		// ending in "a1b2c3d4e5f6"; without a licence UUID the suffix is "000000".
		this.actNumberSuffix = licenseUUID != null ? StringUtils.right(licenseUUID.toString(), 6) : "000000";

		if (isUseAcceptance()) {
			initUTMClient();
			// The first getActs runs asynchronously so startup does not wait on the UTM. A failure
			// is only logged, and the expired timer makes the next call retry.
			CoreExecutor.runAsync(() -> {
				try {
					getActs(false);
				} catch (Exception e) {
					log.error("Can't get Rests Acts on start of the EgaisBridge.", e);
				}
			}, getClass());
		}

		// The workers are registered even when acceptance is off; their own conditions decide
		// whether they run.
		TimeManager.getBaseManager().addTimeWorker(excisesRequestWorker);
		TimeManager.getBaseManager().addTimeWorker(form1RequestWorker);

		log.info("EGAISBridgeImpl has started");
    }

    /**
     * The order matters. New requests are sent first, replies already waiting in the UTM are then
     * collected, and stored requests that have expired are pruned last.
     */
    private void form1RequestWorker(){
		requestForm1();
		checkReplyForm1();
		pruneExpireRequests();
	}

	private void requestForm1() {
		// allRequests is kept whole because later checks look across every stored request, not
		// only those needing a request.
		List<Form1RequestEntity> allRequests = wayBillActDAO.getForm1Requests();
		List<Form1RequestEntity> requests = allRequests.stream().filter(Form1RequestEntity::isNeedToRequest).collect(Collectors.toList());

		Iterator<Form1RequestEntity> iterator = requests.iterator();
		while (iterator.hasNext()) {
			Form1RequestEntity request = iterator.next();
			// If another request for the same form-1 number already has reply data, that data is
			// copied and saved, and the request is dropped from this round without querying the
			// UTM.
			allRequests.stream()
					.filter(req -> req.getReplyData() != null && req.getForm1Number().equals(request.getForm1Number()))
					.findFirst()
					.ifPresent(already -> {
						wayBillActDAO.updateForm1Request(request.setReplyData(already.getReplyData()));
						iterator.remove();
					});
		}

		// Nothing is sent while any stored request is waiting for its reply, so only one form-1
		// query is outstanding at a time.
		if (requests.isEmpty() || allRequests.stream().anyMatch(Form1RequestEntity::isNeedToWait)) return;

		// The semaphore waits up to one minute. If it is not acquired the run ends, and finally
		// releases only when acquired.
		boolean hasLocked = tryLockSemaphore(urlQueryFormF1);
		try {
			if (!hasLocked) return;

			// Only the first request without a reply id is sent in a run; the others wait for
			// later runs.
			requests.stream()
					.filter(p -> p.getReplyId() == null)
					.findFirst()
					.ifPresent(request -> {
						ByteArrayOutputStream stream = new ByteArrayOutputStream();
						try {
							String ownRegId = getOwnerId();
							Documents documents = DocumentConverters.generateExciseForm1Request(ownRegId, request.getForm1Number());
							getMarshaller(Documents.class).marshal(documents, stream);
							Answer answer = parseResponse(requestPostToEgais(egaisSettings.getFullServiceURL() + urlQueryFormF1, stream.toString(), httpConfig));
							// An error answer is saved as the request's error message, and no
							// reply id is stored.
							if (isNotBlank(answer.getError())) {
								log.error("Can't send excises rests request by '{}'. Exception: {}", request.getForm1Number(), answer.getError());
								wayBillActDAO.updateForm1Request(request.setErrorMessage(answer.getError()));
								return;
							}

							// The first URL of the answer is the reply id that checkReplyForm1
							// later matches against the reply_id column.
							String replyId = answer.getFirstUrl();
							request.setReplyId(replyId).setRequestTime(toDate(Now.localDateTime()));
							wayBillActDAO.updateForm1Request(request);
							log.debug("Has sent request at {} by '{}'. Has received replyId : '{}'",
									toLocalDateTime(request.getRequestTime()).format(DDMMYYYY_HHmmss_dots_colon.formatter()),
									request.getForm1Number(),
									replyId);
						} catch (JAXBException e) {
							log.warn("Can't marshal form1 request by '{}'. Exception: {}", request.getForm1Number(), e.getMessage());
						} catch (Exception e) {
							log.error("Error on send excises rests request by '{}''. Exception: {}", request.getForm1Number(), e.getMessage());
							wayBillActDAO.updateForm1Request(request.setErrorMessage(e.getMessage()));
						}
					});
		} finally {
			unlockIfLockedSemaphore(urlQueryFormF1, hasLocked);
		}
	}

	/**
	 * Reads the UTM output list only while some stored request is marked requested. It then
	 * handles each ReplyForm1 or Ticket document whose reply id belongs to a stored request.
	 */
	private void checkReplyForm1() {
		try {
			List<Form1RequestEntity> requests = wayBillActDAO.getForm1Requests();
			if (requests.stream().noneMatch(Form1RequestEntity::isRequested)) return;

			String xml = requestGet(egaisSettings.getFullServiceURL() + urlGetDocuments, httpConfig, false);
			parseResponse(xml).getUrl().stream()
					.filter(u -> StringUtils.containsAny(u.getUrl(), "/ReplyForm1/", "/Ticket/"))
					.map(u -> getFromUTM(u.getUrl(), u.getReplyId(), true))
					.filter(Objects::nonNull)
					.forEach(doc -> {
						// Documents whose reply id matches no stored request are skipped and left
						// in the UTM.
						Form1RequestEntity request = wayBillActDAO.getForm1Request("WHERE reply_id = ?", doc.getReplyId());
						if (request == null) return;

						DocWithURL<Documents> document = unmarshal(doc);
						if (document == null) return;

						Documents documents = document.getDoc();
						ReplyForm1 reply = documents.getDocument().getReplyForm1();
						// A reply is stored as JSON written by the shared KabinetMapper. If
						// writing fails, the error is stored instead and the reply data is
						// cleared.
						if (reply != null) {
							try {
								request.setErrorMessage(null).setReplyData(KabinetMapper.INSTANCE.getMapper().writeValueAsString(reply));
							} catch (JsonProcessingException e) {
								log.error("Can't write ReplyForm1 as JSON for Kabinet: {}", e.getMessage());
								request.setErrorMessage(e.getMessage()).setReplyData(null);
							}
						} else {
							// Without a ReplyForm1 the ticket's comments become the error. The
							// fixed message is used only when the document holds neither.
							TicketType ticket = documents.getDocument().getTicket();
							request.setErrorMessage(ticket != null ? ticket.getResult().getComments() : "Ошибка получения справки 1")
									.setReplyData(null);
						}
						// The UTM copy is deleted only after the request is saved, so a failed
						// save leaves the document to be read again.
						wayBillActDAO.updateForm1Request(request);
						requestDelete(doc.getUrl(), httpConfig);
					});
		} catch (Exception e) {
			log.error("Error. Exception: {}", e.getMessage());
		}
	}

	private void pruneExpireRequests() {
		wayBillActDAO.pruneExpireForm1Requests();
	}

	private void excisesRequestWorker() {
		// Takes positions only from cached warehouse write-off acts whose excise-rests status is
		// REQUESTED, so the worker depends on restsActs being loaded.
		List<EgaisRestsActPosition> positions = restsActs.values().stream()
				.filter(act -> act.getActType() == EgaisActType.WRITE_OFF_WAREHOUSE
						&& act.getExcisesRestRequestStatus() == ExcisesRestRequestStatus.REQUESTED)
				.flatMap(act -> act.getPositions().values().stream())
				.collect(Collectors.toList());
		
		// Pauses the worker while any position was queried less than 11 minutes ago. For example,
		// a request sent at 10:00 blocks runs at 10:10 (10 minutes) and allows one at 10:11.
		if (positions.isEmpty() || positions.stream()
				.anyMatch(p -> p.getExcisesRestsTime() != null && ChronoUnit.MINUTES.between(p.getExcisesRestsTime(), Now.localDateTime()) < 11)) {
			return;
		}

		boolean hasLocked = tryLockSemaphore(urlQueryRestBCode);
		try {
			if (!hasLocked) return;

			// One position per run: the first with no reply id that is not yet complete.
			positions.stream()
					.filter(p -> p.getExcisesRestsReplyId() == null &&
							!p.isExcisesRestsComplete()
					)
					.findFirst()
					.ifPresent(position -> {
						ByteArrayOutputStream stream = new ByteArrayOutputStream();
						try {
							// The completion flag and error are reset in memory; they reach the
							// database only with the reply id saved below.
							position.setExcisesRestsComplete(false).setExcisesRestsError(null);

							String ownRegId = getOwnerId();
							Documents request = DocumentConverters.generateExciseRestsRequest(ownRegId, position.getInformF2RegId());

							try {
								getMarshaller(Documents.class).marshal(request, stream);
							} catch (Exception e) {
								log.warn("Can't marshal excises rests request by '{}', alcCode: '{}', form2: '{}'. Exception: {}",
										position.getFullName(),
										position.getAlcCode(),
										position.getInformF2RegId(),
										e.getMessage());
								// A marshalling failure returns without storing anything, so the
								// same position is picked again on a later run.
								return;
							}

							Answer answer = parseResponse(requestPostToEgais(egaisSettings.getFullServiceURL() + urlQueryRestBCode, stream.toString(), httpConfig));
							// On an error answer no reply id or time is stored, so the position
							// stays eligible and the 11-minute pause does not apply to it.
							if (isNotBlank(answer.getError())) {
								log.error("Can't send excises rests request by '{}', alcCode: '{}', form2: '{}'. Exception: {}",
										position.getFullName(),
										position.getAlcCode(),
										position.getInformF2RegId(),
										answer.getError());
								return;
							}

							// The reply id and send time are stored together. The time drives the
							// 11-minute pause, and the reply id takes the position out of the
							// selection above.
							String replyId = answer.getFirstUrl();
							position.setExcisesRestsReplyId(replyId).setExcisesRestsTime(Now.localDateTime());
							restsDAO.updatePosition(position);
							log.debug("Has sent request at {} by '{}', alcCode: '{}', form2: '{}'. Has received replyId : '{}'",
									position.getExcisesRestsTime().format(DDMMYYYY_HHmmss_dots_colon.formatter()),
									position.getFullName(),
									position.getAlcCode(),
									position.getInformF2RegId(),
									replyId);
						} catch (Exception e) {
							log.error("Error on send excises rests request by '{}', alcCode: '{}', form2: '{}'. Exception: {}",
									position.getFullName(),
									position.getAlcCode(),
									position.getInformF2RegId(),
									e.getMessage());
						}
					});
		} finally {
			unlockIfLockedSemaphore(urlQueryRestBCode, hasLocked);
		}
	}

	private void initUTMClient() {
		// Reads the UTM status off the calling thread; the status also fills owner id, test
		// circuit and certificate expiry in EgaisSettings.
		CoreExecutor.runAsync(() -> {
			try {
				utmStatus = getUtmStatusInner();
				log.info("Состояние УТМ: {} (Срок действия сертификата: {})", utmStatus != null ? utmStatus.getUTMVersion() : "null", egaisSettings.getUtmTokenCertificateExpire());
			} catch (Exception e) {
				log.error("Unable init way bills on start {}", e.getMessage());
			}
		}, EgaisBridgeImpl.class, "initUTMClient");
	}

	@Override
	public boolean isExciseBarcode(String barcode) {
		return EgaisUtils.isExciseValid(barcode);
	}

	@Override
	public GostCertificateData getGostCertificateData() {
		try {
			String url = egaisSettings.getFullServiceURL();
			if (StringUtils.isBlank(url)) return null;

			// The text is HTML-unescaped and copied to logs/GOST.txt. If it has no "Validity: ["
			// section, the /api/certificate/GOST page is tried and overwrites the file.
			String gostInfo = StringEscapeUtils.unescapeHtml(getHTML(url + "/info/certificate/GOST"));
			FileUtils.writeStringToFile(Paths.get("logs", "GOST.txt").toFile(), gostInfo, StandardCharsets.UTF_8);
			String validity = StringUtils.substringBetween(gostInfo, "Validity: [", "]");
			if (validity == null) {
				gostInfo = StringEscapeUtils.unescapeHtml(getHTML(url + "/api/certificate/GOST"));
				FileUtils.writeStringToFile(Paths.get("logs", "GOST.txt").toFile(), gostInfo, StandardCharsets.UTF_8);
				validity = StringUtils.substringBetween(gostInfo, "Validity: [", "]");
			}

			// Inside the validity section, "From" runs from "From: " to the next comma and "To" is
			// everything after "To: ". Both are parsed with an English-locale day-and-month-name
			// pattern.
			String from = StringUtils.trimToEmpty(StringUtils.substringBetween(validity, "From: ", ","));
			String to = StringUtils.trimToEmpty(StringUtils.substringAfter(validity, "To: "));

			DateTimeFormatter formatter = EEE_MMM_dd_HHmmss_zzz_yyyy.formatter().withLocale(Locale.ENGLISH);

			// The issuer text between "Issuer:" and "SerialNumber:" is split on commas into
			// properties. Only the O value is kept, with backslashes and one surrounding quote at
			// each end removed; for example \"X\" becomes X.
			String issuer = StringUtils.substringBetween(gostInfo, "Issuer:", "SerialNumber:");
			Properties p = parseProperties(issuer, ",");
			issuer = p.getProperty("O");
			issuer = StringUtils.replace(issuer, "\\", "");
			issuer = StringUtils.removeEnd(issuer, "\"");
			issuer = StringUtils.removeStart(issuer, "\"");

			return new GostCertificateData()
					.setBeginTime(LocalDateTime.parse(from, formatter))
					.setEndTime(LocalDateTime.parse(to, formatter))
					.setIssuer(issuer);
		} catch (Exception e) {
			log.error("Не смогли получить данные ГОСТ сертификата", e);
			return null;
		}
	}

	/**
	 * Fetches four UTM pages and builds UTMStatus from them, then copies the test-circuit flag,
	 * owner id, UTM version and certificate expiry into EgaisSettings. It returns null on a blank
	 * URL or any failure.
	 */
	private UTMStatus getUtmStatusInner() {
		String url = egaisSettings.getFullServiceURL();
		if (StringUtils.isBlank(url)) return null;

		UTMStatus result = null;
		StopTimer processTimer = new StopTimer();
		try {
			// getHTML returns null for any page it cannot open; UTMStatus receives whichever pages
			// loaded.
			String html = getHTML(url);
			String htmlNew = getHTML(url + "/home");
			String rsaInfo = getHTML(url + "/info/certificate/RSA");
			String rsaNew = getHTML(url + "/api/certificate/RSA");
			FileUtils.writeStringToFile(Paths.get("logs", "UTM.html").toFile(), html, StandardCharsets.UTF_8);
			FileUtils.writeStringToFile(Paths.get("logs", "RSA.txt").toFile(), rsaInfo, StandardCharsets.UTF_8);
			// The /home and /api pages overwrite the copies of the older pages in the logs folder
			// when they load.
			if (htmlNew != null)
				FileUtils.writeStringToFile(Paths.get("logs", "UTM.html").toFile(), htmlNew, StandardCharsets.UTF_8);
			if (rsaNew != null)
				FileUtils.writeStringToFile(Paths.get("logs", "RSA.txt").toFile(), rsaNew, StandardCharsets.UTF_8);
			result = new UTMStatus(html, htmlNew, rsaInfo, rsaNew);
			egaisSettings.setTestCircuit(result.isTestCircuit());
			// Owner id, version and expiry are only replaced when the new status has them, so a
			// partial read keeps earlier values. The test-circuit flag is always overwritten.
			if (result.getFsrarId() != null)
				egaisSettings.setOwnerId(result.getFsrarId());
			if (result.getUTMVersion() != null)
				egaisSettings.setLastUsedUTMVersion(result.getUTMVersion());

			ZonedDateTime expire = result.getExpire();
			if (expire != null) egaisSettings.setUtmTokenCertificateExpire(expire);

			log.info("Get UTM status: {} in {}", result, processTimer.getElapsedTimeAsString());
		} catch (Exception e) {
			// Failures are logged with the elapsed time and the method returns null, which callers
			// store as utmStatus.
			log.error("Unable to get UTM status in {}", processTimer.getElapsedTimeAsString(), e);
		}

		return result;
	}

	/**
	 * Reads a page line by line with the platform default charset and joins the lines with CRLF.
	 * Any failure gives null with a warning.
	 */
	private String getHTML(String address) {
		try {
			log.debug("Try to open {}", address);
			URL url = new URL(address);
			URLConnection conn = url.openConnection();
			// Only the connect timeout is set, taken from the socket-timeout setting in seconds;
			// no read timeout is set here.
			conn.setConnectTimeout(egaisSettings.getSocketTimeout() * 1000);
			StringBuilder response = new StringBuilder();
			try (BufferedReader br = new BufferedReader(new InputStreamReader(conn.getInputStream()))) {
				String inputLine;
				while ((inputLine = br.readLine()) != null) {
					response.append(inputLine).append("\r\n");
				}
			}
			return response.toString();
		} catch (Exception e) {
			log.warn("Can't open URL {}", address);
			return null;
		}
	}

	/**
	 * Free heap in whole megabytes, rounded down; for example 268435456 free bytes gives " (free
	 * 256)".
	 */
	private static String logMemory() {
		return " (free " + Runtime.getRuntime().freeMemory()/1024/1024 + ')';
	}

	@Override
	public LocalDateTime getRestsLastSyncTime() {
		try {
			return restsDAO.getRestsLastSyncTime();
		} catch (EgaisException e) {
			log.warn("Can't get last sync time: {}", e.getMessage());
			return null;
		}
	}

	@Override
	public String getRequestRestsReplyId(RestsType restsType) {
		try {
			return restsDAO.getRequestRestsReplyId(restsType);
		} catch (EgaisException e) {
			log.warn("Can't get rests reply id: {}", e.getMessage());
			return null;
		}
	}

	@Override
	public Path excelExportRest(Path path) throws EgaisException {
		try {
			return restsDAO.excelExportRest(path);
		} catch (InvocationTargetException e) {
			throw new EgaisException(e.getTargetException());
		} catch (Exception e) {
			throw new EgaisException(e);
		}
	}

	@Override
	public EgaisRestsDAO getRestsDAO() {
		try {
			return this.restsDAO;
		} catch (EgaisException e) {
			log.warn("getRestsDAO", e);
		}
		return null;
	}

	@Override
	public WayBillActDAO getWaybillDAO() {
		return this.wayBillActDAO;
	}

	@Override
	public void setDocumentFormat(FormatType format) throws EgaisException {
		Documents request = DocumentConverters.toInfoVersionTTN(getOwnerId(), format);
		try {
			Answer answer = sendDocument(urlDocumentFormat, request);
			if (isNotBlank(answer.getError()))
				throw new EgaisException(answer.getError());
		} catch (Exception e) {
			log.error("Error on set document format", e);
			throw new EgaisException(e);
		}
	}

	@Override
	public void requestExcisesRests(EgaisRestsAct restsAct) {
		restsAct.setExcisesRestRequestStatus(ExcisesRestRequestStatus.REQUESTED);

		restsAct.getPositions().values().forEach(pos -> {
			pos.setExcisesRestsComplete(false).setExcisesRestsError(null).setExcisesRestsReplyId(null);
			restsDAO.updatePosition(pos);
		});
		restsDAO.saveAct(new RestsActEntity(restsAct));
		// The act must be in restsActs, because excisesRequestWorker selects positions only from
		// that cache.
		restsActs.put(restsAct.getStringId(), restsAct);

		excisesRequestWorker.expireNow();	
	}

	@Override
	public String sendRequestRests(RestsType restsType) {
		boolean hasLocked = tryLockSemaphore("sendRequestRests");
		try {
			if (!hasLocked)
				throw new EgaisException("Попробуйте повторить позже");

			String ownRegId = getOwnerId();
			Documents request = DocumentConverters.generateRestsRequest(ownRegId, restsType);
			ByteArrayOutputStream stream = new ByteArrayOutputStream();
			getMarshaller(Documents.class).marshal(request, stream);
			Answer answer = parseResponse(requestPostToEgais(egaisSettings.getFullServiceURL() + restsType.getRequestUrl(), stream.toString(), httpConfig));
			if (isNotBlank(answer.getError()))
				throw new EgaisException(answer.getError());

			String replyId = answer.getFirstUrl();
			restsDAO.setRequestRestsReplyId(restsType, replyId);
			log.debug("Has sent request by {}", restsType);
			return replyId;
		} catch (Exception e) {
			log.error("Error on send rests request by {}", restsType, e);
			throw new CompletionException(e);
		} finally {
			unlockIfLockedSemaphore("sendRequestRests", hasLocked);
		}
	}

	@Override
	public void waitRestsReply(String replyIdForWarehouse, String replyIdForSaleRoom) {
		boolean hasLocked = false;
		try {
			// Two counts, one per expected reply. A ticket for either request also counts one
			// down.
			CountDownLatch counter = new CountDownLatch(2);
			AtomicReference<Exception> exception = new AtomicReference<>();

			Timer timer = Timer.of(Duration.ofHours(1));

			while (counter.getCount() > 0) {
				// The timer starts before the first poll, so the one-hour limit includes the
				// sleeps.
				if (timer.isExpired()) throw new EgaisException("Превышено время ожидания остатков ЕГАИС");

				hasLocked = tryLockSemaphore("waitRestsReply");
				if (hasLocked) {
					processRests(replyIdForWarehouse, replyIdForSaleRoom, counter, exception);
				}
				// The permit is released after every poll so other UTM work can run during the
				// sleep. hasLocked is reset so finally does not release a second time.
				unlockIfLockedSemaphore("waitRestsReply", hasLocked);
				hasLocked = false;

				if (counter.getCount() > 0) {
					// Waits 120 seconds between polls, or one second in develop mode.
					ThreadUtils.sleep(TimeUnit.SECONDS.toMillis(DebugUtils.isDevelopMode() ? 1 : 120));
				}
			}
			// An error ticket only ends the wait once both counts reach zero. Its comments are
			// then thrown and handled like the other failures below.
			if (exception.get() != null) {
				throw exception.get();
			}
		} catch (InvocationTargetException e) {
			log.error("Error on wait rests reply", e.getTargetException());
			resetRestsReplyId();
			throw new CompletionException(e.getTargetException());
		} catch (EgaisConnectionException e) {
			log.error("Error on wait rests reply", e);
			resetRestsReplyId();
			// A connection failure is replaced by a fixed message so the caller sees the same text
			// each time.
			throw new CompletionException(new EgaisConnectionException("НЕТ СВЯЗИ С УТМ"));
		} catch (Exception e) {
			log.error("Error on wait rests reply", e);
			resetRestsReplyId();
			throw new CompletionException(e);
		} finally {
			unlockIfLockedSemaphore("waitRestsReply", hasLocked);
		}
	}

	/**
	 * Handles every listed document whose reply id equals one of the two ids. Each processed
	 * document is deleted from the UTM and counts the latch down once.
	 */
	private void processRests(String replyIdForWarehouse, String replyIdForSaleRoom, CountDownLatch counter, AtomicReference<Exception> exception) throws Exception {
		String xml = requestGet(egaisSettings.getFullServiceURL() + urlGetDocuments, httpConfig, false);
		parseResponse(xml).getUrl().stream()
				.filter(url -> StringUtils.equalsAny(url.getReplyId(), replyIdForSaleRoom, replyIdForWarehouse))
				.map(u-> getFromUTM(u.getUrl(), u.getReplyId(), true))
				.filter(Objects::nonNull)
				.forEach(doc -> {
					log.debug("starting unmarshal {}", doc);
					try {
						DocWithURL<Documents> document = unmarshal(doc);
						log.debug("unmarshal {} complete", doc);
						if (document == null) return;

						Documents documents = document.getDoc();

						TicketType ticket = documents.getDocument().getTicket();
						// A ticket counts when its transport id starts with either reply id. Its
						// comments are stored as the pending exception for waitRestsReply.
						if (ticket != null && StringUtils.startsWithAny(ticket.getTransportId(), replyIdForWarehouse, replyIdForSaleRoom)) {
							exception.set(new EgaisException(ticket.getResult().getComments()));
							requestDelete(doc.getUrl(), httpConfig);
							counter.countDown();
						}
						else {
							// The reply type is the URL's second-to-last segment. For example,
							// ".../opt/out/<warehouse reply name>/5" becomes
							// ".../opt/out/<warehouse reply name>", which is matched against each
							// RestsType reply name without regard to case.
							String url = StringUtils.substringBeforeLast(doc.getUrl(), "/");
							if (StringUtils.endsWithIgnoreCase(url, RestsType.WAREHOUSE.getReplyName())) {
								restsDAO.syncRestsWareHouse(documents.getDocument().getReplyRestsV2().getProducts().getStockPosition());
								requestDelete(doc.getUrl(), httpConfig);
								counter.countDown();
							}
							else if (StringUtils.endsWithIgnoreCase(url, RestsType.SALESROOM.getReplyName())) {
								restsDAO.syncRestsSalesRoom(documents.getDocument().getReplyRestsShopV2().getProducts().getShopPosition());
								requestDelete(doc.getUrl(), httpConfig);
								counter.countDown();
							}
						}
					} catch (EgaisConnectionException e) {
						log.error("Cant processed {}", doc.getUrl(), e);
					}
				});
	}

	/**
	 * Clears both stored reply ids so a failed wait does not leave stale ids behind.
	 */
	private void resetRestsReplyId() {
		restsDAO.setRequestRestsReplyId(RestsType.WAREHOUSE, null);
		restsDAO.setRequestRestsReplyId(RestsType.SALESROOM, null);
	}

	@Override
	public Map<String, EgaisWayBill> getWayBills(boolean forceRefresh) throws EgaisException {
		Map<String, EgaisWayBill> docs = getDocs(forceRefresh, "wayBills",
				wayBills, wayBillDocsInUTM,
				lastRefreshWayBillsTimer,
				egaisDAO::getAllDocs, WAYBILL_URLS,
				storedDocs -> new EgaisWayBillsMapper(wayBillActDAO.getAllWayBillActs(), storedDocs, catalog),
				this::deleteWayBillSilently, this::deleteWayBillActSilently);

		// Runs on the cached result too, but needProcessExcises is false once a waybill is marked
		// processed, so each one is handled once.
		docs.values().stream()
				.filter(EgaisWayBill::needProcessExcises)
				.forEach(waybill -> {
					try {
						restsDAO.saveWayBillActExcises(waybill);
						waybill.setExcisesProcessed(true);
						// The processed flag is persisted through the waybill act; a failure here
						// is only logged, and the waybill is tried again on the next call.
						saveWayBillAct(waybill.getWayBillAct());
					} catch (Exception e) {
						log.error("save wayBill excises error", e);
					}
				});

		return docs;
	}

	@Override
	public Map<String, EgaisRestsAct> getActs(boolean forceRefresh) throws EgaisException {
		Map<String, EgaisRestsAct> docs = getDocs(forceRefresh, "restsActs",
				restsActs, restDocsInUTM,
				lastRefreshActsTimer,
				egaisDAO::getAllDocs, RESTS_ACTS_URLS,
				storedDocs -> new EgaisRestsActsMapper(restsDAO.getAllRestsActs(), storedDocs, restsDAO),
				this::deleteRestActSilently, a -> {});

		docs.values().stream()
				.filter(EgaisRestsAct::needProcessExcises)
				.forEach(restsAct -> {
					try {
						restsDAO.saveRestsActExcises(restsAct);
						restsAct.setExcisesProcessed(true);
						restsDAO.saveAct(new RestsActEntity(restsAct));
						restsActs.put(restsAct.getStringId(), restsAct);
					} catch (Exception e) {
						log.error("save restsAct excises error", e);
					}
				});
		
		docs.values().stream()
		.filter(EgaisRestsAct::needToSendConfirmTicket)
		.forEach(act -> {
			try {
				// Sends a WayBillTicket confirmation for acts that need one. returnCompleted is
				// saved afterwards, so needToSendConfirmTicket presumably stops selecting the act;
				// a failure is logged and the act is tried again next time.
				sendDocument(urlWayBillTicket, DocumentConverters.toConfirmTicket(getOwnerId(), act));
				act.setReturnCompleted(true);
				RestsActEntity restsActEntity = new RestsActEntity(act);
				restsDAO.saveAct(restsActEntity);
				act.setId(restsActEntity.getId()).setReplyId(restsActEntity.getReplyId());
				restsActs.put(act.getStringId(), act);
			} catch (Exception e) {
				log.error("send confirmTicket on WayBillAct with differences error", e);
			}
		});

		docs.values().stream()
			.filter(act -> act.getExcisesRestRequestStatus() == ExcisesRestRequestStatus.REQUESTED)
			.forEach(act -> {
				// Status becomes COMPLETED only when every position is complete, and ERROR if any
				// of them also carries an error. Otherwise it stays REQUESTED, and the act is
				// still saved and cached.
				if (act.getPositions().values().stream().allMatch(EgaisRestsActPosition::isExcisesRestsComplete)) {
					act.setExcisesRestRequestStatus(ExcisesRestRequestStatus.COMPLETED);
					if (act.getPositions().values().stream().anyMatch(pos -> pos.getExcisesRestsError() != null))
						act.setExcisesRestRequestStatus(ExcisesRestRequestStatus.ERROR);
				}

				restsDAO.saveAct(new RestsActEntity(act));
				restsActs.put(act.getStringId(), act);
			});

		return docs;
	}

		/**
		 * Shared refresh pass for waybills and rests acts. T is the cached document type and A the
		 * act type the mapper reports as unmapped. The method returns a copy of the cache map.
		 */
		private <A, T extends ExpirableDocument> Map<String, T> getDocs(boolean forceRefresh,
																	String tag,
																	Map<String, T> docs,
																	Set<DocId> docsInUTM,
																	Timer refreshTimer,
																	Supplier<List<RawDocWithURL>> docsSupplier,
																	String[] docUrls,
																	Function<List<DocWithURL<Documents>>, EgaisDocumentMapper<T, A>> mapperSupplier,
																	Consumer<T> documentDeleter,
																	Consumer<A> actDeleter) throws EgaisException {

		// Without a forced refresh and while the timer is running, a copy of the cache is returned
		// with no UTM traffic.
		boolean refresh = forceRefresh || refreshTimer.isExpired();
		log.debug("getDocs {} refresh {}", tag, refresh);
		if (!refresh) return new HashMap<>(docs);

		boolean hasLocked = tryLockSemaphore(tag);
		// A busy semaphore after one minute is reported as EgaisUTMInProgressException, so callers
		// can tell it apart from a connection failure.
		if (!hasLocked) throw new EgaisUTMInProgressException();

		try {
			log.info("Start getting getDocs {}{}", tag, logMemory());
			log.debug("getDocs {} checkEgaisURL()", tag);
			checkEgaisURL();
			StopTimer processTimer = new StopTimer();
			log.debug("getDocs {} getUTMStatusInner()", tag);
			// The UTM status is re-read on each pass, which also refreshes the owner id and
			// circuit flag used when acts are built.
			utmStatus = getUtmStatusInner();
			log.debug("getDocs {} HTTPManager.requestGet()", tag);
			String getAllDocsUrl = egaisSettings.getFullServiceURL() + urlGetDocuments;
			String xml = requestGet(getAllDocsUrl, httpConfig, false);

			log.info("List of all {} docs urls get in {}{}", tag, processTimer.getElapsedTimeAsStringAndRestart(), logMemory());
			documentLogger.info("{}\n{}\n===", getAllDocsUrl, xml);
			// Keeps only URLs of the wanted document types and maps each to its reply id. A
			// missing reply id becomes an empty string.
			Map<String, String> urls = parseResponse(xml).getUrl().stream()
					.filter(url -> StringUtils.startsWithAny(StringUtils.lowerCase(StringUtils.substringAfter(url.getUrl(), "/opt/out/")), docUrls))
					.collect(Collectors.toMap(AnswerURL::getUrl, url -> trimToEmpty(url.getReplyId())));

			log.info("List of all {} docs urls ({} supported found) parsed in {}{}", tag, urls.size(), processTimer.getElapsedTimeAsStringAndRestart(), logMemory());

			// The set is refilled from this listing only, so deleteDoc later sends DELETE requests
			// just for documents the UTM still lists.
			docsInUTM.clear();
			/*
			 * Список документов приходит из УТМ, каждый полученный документ фиксируется в БД егаис
			 * и добавляется в docsInUTM (restDocsInUTM или wayBillDocsInUTM соответственно)
			 * */
			urls.entrySet().stream()
					.map(url -> getFromUTM(url.getKey(), url.getValue(), false))
					.filter(Objects::nonNull)
					.forEach(d -> {
						docsInUTM.add(d.getDocId());
						storeToDB(d);
					});
			/*
			* Вывод в лог состояния после заполнения docsInUTM
			* */
			log.info("All {} docs ({}) get from UTM  and stored in DB in {}{}",
					tag,
					docsInUTM.size(),
					processTimer.getElapsedTimeAsStringAndRestart(),
					logMemory());
			/* Получение всех документов из БД, вывод информации в журнал
			* */
			List<RawDocWithURL> allDocs = docsSupplier.get();
			// Stored documents take their reply id from the current listing, so a document the UTM
			// no longer lists gets null here.
			allDocs.forEach(d -> d.setReplyId(urls.get(d.getUrl())));
			log.info("All {} docs ({}) read from DB in {}{}", tag, allDocs.size(), processTimer.getElapsedTimeAsStringAndRestart(), logMemory());

			List<DocWithURL<Documents>> storedDocs = new ArrayList<>();
			for (RawDocWithURL doc : allDocs) {
				// Documents that fail to parse or have no Document element come back null and are
				// left out of the mapping.
				DocWithURL<Documents> unmarshalled = unmarshal(doc);
				if (unmarshalled != null) {
					storedDocs.add(unmarshalled.setReplyId(doc.getReplyId()));
				}
			}
			log.info("Stored {} docs ({}) unmarshalled in {}{}", tag, storedDocs.size(), processTimer.getElapsedTimeAsStringAndRestart(), logMemory());

			EgaisDocumentMapper<T, A> mapper = mapperSupplier.apply(storedDocs);

			// The cache is cleared and refilled in place, so other references to the same map see
			// the new content.
			docs.clear();
			docs.putAll(mapper.getDocuments());
			log.info("Docs {} mapped and converted in {}{}", tag, processTimer.getElapsedTimeAsStringAndRestart(), logMemory());

			// Deletion order: expired mapped documents, then expired unmapped acts, then expired
			// unmapped raw documents, then replies to excise-rests queries that the mapper has
			// already consumed.
			deleteExpiredDocuments(mapper.getExpiredDocuments(), documentDeleter, "expired " + tag, processTimer);
			deleteExpiredDocuments(mapper.getExpiredUnmappedActs(), actDeleter, "unmapped " + tag + " acts", processTimer);
			deleteExpiredDocuments(mapper.getExpiredUnmappedDocuments(), this::deleteDocSilently, "expired unmapped " + tag + " documents", processTimer);
			deleteExpiredDocuments(mapper.getExcisesRestsDocuments(), this::deleteDocSilently, "replies for excises requests", processTimer);
			
			// Producers found in the documents are saved through restsDAO on each pass.
			mapper.getOrgInfoList().forEach(restsDAO::saveProducer);

			// Documents flagged for hub sending have their products saved through the catalog. The
			// callback saves the updated act and re-caches it. Waybills are handled only when they
			// are real waybills that already have an act.
			docs.values().stream().filter(t -> t instanceof HubSendingDocument).map(t -> (HubSendingDocument)t).filter(HubSendingDocument::needHubSend).forEach(doc -> {
				try {
					if (doc instanceof EgaisRestsAct) {
						EgaisRestsAct restsAct = (EgaisRestsAct)doc;
						catalog.saveProducts(restsAct, act -> {
							restsDAO.saveAct(new RestsActEntity((EgaisRestsAct) act));
							restsActs.put(restsAct.getStringId(), (EgaisRestsAct) act);
						});
					} 
					else if (doc instanceof EgaisWayBill) {
						EgaisWayBill wayBill = (EgaisWayBill)doc;
						if (wayBill.isWaybill() && wayBill.hasAct())
							catalog.saveProducts(wayBill, wb -> {
								wayBillActDAO.updateWayBillAct(new WayBillActEntity(((EgaisWayBill) wb).getWayBillAct()));
								wayBills.put(wayBill.getWBRegId(), (EgaisWayBill) wb);
							});
					}
				} catch (Exception e) {
					log.error("save restsAct excises error", e);
				}
			});

			// Reached only after every step succeeded; earlier failures leave the timer expired so
			// the next call refreshes again.
			refreshTimer.restart();
			return new HashMap<>(docs);

		} catch (EgaisUTMInProgressException | EgaisConnectionException e) {
			log.error("Error on get docs {}", tag, e);
			throw e;
		} catch (Exception e) {
			log.error("Error on get docs {}", tag, e);
			throw new EgaisParsingException(e);
		} finally {
			unlockIfLockedSemaphore(tag, hasLocked);
		}
	}

	/**
	 * Applies the deleter to each item and logs the count and time. An empty set does nothing and
	 * leaves the timer running.
	 */
	private <T> void deleteExpiredDocuments(Set<T> expired, Consumer<T> deleter, String tag, StopTimer processTimer) {
		if (!expired.isEmpty()) {
			log.debug("Starting to delete {} {}", expired.size(), tag);
			expired.forEach(deleter);
			log.info("Expired docs {} ({}) deleted in {} {}", tag, expired.size(), processTimer.getElapsedTimeAsStringAndRestart(), logMemory());
		}
	}

	/**
	 * Waits up to one minute for the single permit. An interrupt counts as not acquired. On
	 * success the idle flag is cleared.
	 */
	private boolean tryLockSemaphore(String tag) {
		log.debug("Trying to acquire semaphore by {}...", tag);
		boolean result;
		try {
			result = semaphore.tryAcquire(1, TimeUnit.MINUTES);
		} catch (InterruptedException e) {
			log.warn("Semaphore not acquired by {} because of {}", tag, e.getMessage());
			return false;
		}
		if (result) idle = false;
		log.debug("Semaphore {} and now is {} by {}", result ? "acquired" : "NOT acquired", idle ? "idle" : "busy", tag);
		return result;
	}

	/**
	 * Releases only when the caller got the permit, so a failed tryLockSemaphore never adds a
	 * permit.
	 */
	private void unlockIfLockedSemaphore(String tag, boolean hasLocked) {
		if (hasLocked) {
			semaphore.release();
			idle = true;
			log.debug("Semaphore released by {}", tag);
		}
	}

	@Override
	public boolean isIdle() {
		return idle;
	}

	/**
	 * Downloads one document body with the XML content types. It returns null instead of throwing,
	 * so callers filter out nulls.
	 */
	private RawDocWithURL getFromUTM(String url, String replyId, boolean saveResponseToFile) {
		try {
			String docXML = requestGet(url, httpConfig, false, expectedXMLTypes);
			if (saveResponseToFile) {
				try {
					// The file name is the URL's second-to-last segment. For example,
					// ".../opt/out/ReplyForm1/77" is saved as logs/ReplyForm1.xml, overwriting the
					// last document of that type.
					Path p = Paths.get("logs", StringUtils.substringAfterLast(substringBeforeLast(url, "/"), "/") + ".xml");
					FileUtils.writeStringToFile(p.toFile(), docXML, Charset.defaultCharset());
				} catch (Exception e) {
					log.warn("Can't save {} to file", url, e);
				}
			}
			return new RawDocWithURL(url, docXML).setReplyId(replyId);
		} catch (Exception e) {
			log.error("Unable to parse {}", url, e);
			return null;
		}
	}

	/**
	 * Saves only documents not yet in the table. A failure is logged, and the document is still
	 * added to the UTM set by the caller.
	 */
	private void storeToDB(RawDocWithURL rawDocWithURL) {
		try {
			egaisDAO.saveIfNotExist(rawDocWithURL);
		} catch (Exception e) {
			log.error("Unable to save {}", rawDocWithURL, e);
		}
	}

	/**
	 * Strips a byte-order mark and parses the body into Documents. It returns null when the body
	 * is empty, the parse fails or there is no Document element.
	 */
	private DocWithURL<Documents> unmarshal(RawDocWithURL doc) {
		try {
			String content = removeBOM(doc.getDoc());
			if (StringUtils.isEmpty(content)) throw new IllegalArgumentException("Can't unmarshall empty doc");

			XMLStreamReader xmlr = null;
			try (StringReader sr = new StringReader(content)) {
				xmlr = xmlInputFactory.createXMLStreamReader(sr);
				// The StAX reader comes from xmlInputFactory, which has DTDs and external entities
				// turned off, before JAXB reads it.
				Documents documents = (Documents) getUnmarshaller(Documents.class).unmarshal(xmlr, Documents.class).getValue();
				return documents.getDocument() == null ? null : new DocWithURL<>(doc.getUrl(), documents, doc.getMd5Hash());
			} finally {
				if (xmlr != null)
					xmlr.close();
			}
		} catch (Exception e) {
			log.error("Unable to parse {}\ncontent:\n{}", doc, doc.getDoc(), e);
			return null;
		}
	}

	@Override
	public void sendWayBillAct(EgaisWayBillAct wayBillAct) throws EgaisException {
		checkEgaisURL();
		try {
			Documents act = DocumentConverters.convertToWayBillAct(wayBillAct);

			ByteArrayOutputStream wba = new ByteArrayOutputStream();
			getMarshaller(Documents.class).marshal(act, wba);
			Answer answer = parseResponse(requestPostToEgais(egaisSettings.getFullServiceURL() + wayBillAct.getPostURL(), wba.toString(), httpConfig));
			if (isNotBlank(answer.getError()))
				throw new EgaisException(answer.getError());

			WayBillActEntity wayBillActEntity = new WayBillActEntity(wayBillAct);
			wayBillActEntity.setReplyId(answer.getFirstUrl());
			wayBillActDAO.insertWayBillAct(wayBillActEntity);
			wayBillAct.setId(wayBillActEntity.getId());
		} catch (EgaisException e) {
			log.error("Error on sending way bill act", e);
			throw e;
		} catch (Exception e) {
			log.error("Error on sending way bill act", e);
			throw new EgaisParsingException(e);
		}
	}

	@Override
	public String repealWayBill(EgaisWayBill wayBill) throws EgaisException {
		checkEgaisURL();
		try {
			Documents act = DocumentConverters.convertToRepealWayBillAct(getOwnerId(), wayBill);
			ByteArrayOutputStream wba = new ByteArrayOutputStream();
			getMarshaller(Documents.class).marshal(act, wba);
			Answer answer = parseResponse(requestPostToEgais(egaisSettings.getFullServiceURL() + wayBill.getRepealUrl(), wba.toString(), httpConfig));
			if (isNotBlank(answer.getError()))
				throw new EgaisException(answer.getError());

			WayBillActEntity wayBillActEntity = new WayBillActEntity(wayBill.getWayBillAct());
			wayBillActEntity.setRepealReplyId(answer.getFirstUrl());
			wayBillActDAO.updateWayBillAct(wayBillActEntity);
			return answer.getFirstUrl();
		} catch (EgaisException e) {
			log.error("Error on sending way bill act", e);
			throw e;
		} catch (Exception e) {
			log.error("Error on sending way bill act", e);
			throw new EgaisParsingException(e);
		}
	}

	@Override
	public void sendMoveToShopAct(EgaisRestsAct restsAct) throws EgaisException {
		// The date is set before conversion so the document carries the time of sending.
		restsAct.setDate(Now.localDateTime());
		sendDocument(restsAct, urlPostMoveToShopAct, DocumentConverters.toMoveToShopAct(getOwnerId(), restsAct));
	}

	@Override
	public void sendMoveFromShopAct(EgaisRestsAct restsAct) throws EgaisException {
		restsAct.setDate(Now.localDateTime());
		sendDocument(restsAct, urlPostMoveFromShopAct, DocumentConverters.toMoveFromShopAct(getOwnerId(), restsAct));
	}

	@Override
	public void sendFixBarcodesAct(EgaisRestsAct restsAct) throws EgaisException {
		restsAct.setDate(Now.localDateTime());
		// FIX_BARCODE posts a fix act; any other type posts an unfix act.
		if (restsAct.getActType() == EgaisActType.FIX_BARCODE) {
			sendDocument(restsAct, urlPostFixBarcodesAct, DocumentConverters.toFixBarcodesAct(getOwnerId(), restsAct));
		} else {
			sendDocument(restsAct, urlPostUnfixBarcodesAct, DocumentConverters.toUnFixBarcodesAct(getOwnerId(), restsAct));
		}
	}

	@Override
	public void sendRequestNotAnswerWayBills() throws EgaisException {
		// The owner id is passed as the cache key, so the placeholder entry for this query is
		// stored under it.
		String ownerId = getOwnerId();
		Documents documents = DocumentConverters.makeNotAnswerWayBillsRequest(ownerId, isTestCircuit());
		String url = egaisSettings.getFullServiceURL() + urlPostQueryNATTN;
		sendRequest(documents, url, ownerId, "QueryNATTN");
	}

	@Override
	public void sendRequestWayBill(String form2RegId) throws EgaisException {
		String ownerId = getOwnerId();
		// Asks the UTM to resend the waybill with this reg id. The cached copy is replaced by a
		// placeholder until the resent document arrives.
		Documents documents = DocumentConverters.makeWayBillRequest(ownerId, isTestCircuit(), form2RegId);
		String url = egaisSettings.getFullServiceURL() + urlPostWayBillRequest;
		sendRequest(documents, url, form2RegId, "QueryResendDoc");
	}

	/**
	 * Posts the query and, if no error comes back, replaces any cached waybill under the key. It
	 * removes that waybill's documents and act, then adds a placeholder act and waybill so the
	 * request shows until the real document arrives.
	 */
	private void sendRequest(Documents documents, String url, String form2RegId, String actType) throws EgaisException {
		checkEgaisURL();
		try {
			ByteArrayOutputStream wba = new ByteArrayOutputStream();
			getMarshaller(Documents.class).marshal(documents, wba);
			Answer answer = parseResponse(requestPostToEgais(url, wba.toString(), httpConfig));
			if (isNotBlank(answer.getError()))
				throw new EgaisException(answer.getError());

			// Drops the cached document under this key together with its UTM and stored records.
			wayBills.computeIfPresent(form2RegId, (f2, wb) -> { // удаляем всю инфу по старому документу
				deleteWayBill(wb);
				wayBills.remove(f2);
				return wb;
			});

			// The placeholder act is marked excises-processed so getWayBills does not try to save
			// excise marks for it.
			EgaisWayBillAct act = new EgaisWayBillAct(1, null);
			act.setActType(actType);
			act.setWayBillRegId(form2RegId);
			act.setReplyId(answer.getFirstUrl());
			act.setDate(Now.localDateTime());
			act.setExcisesProcessed(true);
			act.setOwnerRegId(documents.getOwner().getFSRARID());
			WayBillActEntity wayBillActEntity = new WayBillActEntity(act);
			wayBillActDAO.insertWayBillAct(wayBillActEntity);

			// The placeholder waybill has only its reg id, the send date and the act, enough to
			// list the pending request.
			EgaisWayBill egaisWayBill = new EgaisWayBill(1, null, new FullEgaisHead(new EgaisHead(null, null, act.getDate().toLocalDate(), null, 0, 1), null))
					.setWBRegId(form2RegId)
					.setDate(act.getDate())
					.setWayBillAct(act);
			wayBills.put(form2RegId, egaisWayBill); // добавляем документ с информацией о выставлении

		} catch (EgaisException e) {
			log.error("Error on sending waybill request", e);
			throw e;
		} catch (Exception e) {
			log.error("Error on sending waybill request", e);
			throw new EgaisParsingException(e);
		}
	}

	@Override
	public void sendChargeOnAct(EgaisRestsAct restsAct) throws EgaisException {
		restsAct.setDate(Now.localDateTime());
		sendDocument(restsAct, urlChargeOnAct, DocumentConverters.toChargeOnAct(getOwnerId(), restsAct));
	}

	@Override
	public void sendChargeOnShopAct(EgaisRestsAct restsAct) throws EgaisException {
		restsAct.setDate(Now.localDateTime());
		sendDocument(restsAct, urlChargeOnShopAct, DocumentConverters.toChargeOnShopAct(getOwnerId(), restsAct));
	}

	@Override
	public void sendWaybill(EgaisRestsAct restsAct) throws EgaisException {
		String ownerRegId = getOwnerId();

		EgaisProducer owner = Optional.ofNullable(restsDAO.getProducerByRegId(ownerRegId))
				.orElse(new EgaisProducer()
						.setClientRegId(ownerRegId)
						.setFullName(cashSettings.getShopOrganization())
						.setInn(cashSettings.getShopINN())
						.setKpp(cashSettings.getShopKPP())
						.setAddress(cashSettings.getShopAddress())
						.setShortName("")
						.setCountry("643")
						.setRegionCode(StringUtils.substring(cashSettings.getShopINN(),0, 2)));

		restsAct.setDate(Now.localDateTime());
		sendDocument(restsAct, restsAct.getPostWayBillURL(), DocumentConverters.toWaybill(owner, restsAct));
	}

	/**
	 * Posts a rests act and, on success, saves it with the answer's first URL as reply id. The act
	 * is cached under its string id; other failures become EgaisParsingException.
	 */
	private void sendDocument(EgaisRestsAct restsAct, String url, Documents document) throws EgaisException {
		try {
			checkEgaisURL();
			Answer answer = sendDocument(url, document);
			RestsActEntity restsActEntity = new RestsActEntity(restsAct);
			restsActEntity.setReplyId(answer.getFirstUrl());
			restsDAO.saveAct(restsActEntity);
			// The generated id and reply id are copied back so the caller's object matches the
			// saved row.
			restsAct.setId(restsActEntity.getId()).setReplyId(restsActEntity.getReplyId());
			restsActs.put(restsAct.getStringId(), restsAct);
		} catch (EgaisException e) {
			log.error("Error on sending {}", StringUtils.substringAfterLast(url, "/"), e);
			throw e;
		} catch (Exception e) {
			log.error("Error on sending {}", StringUtils.substringAfterLast(url, "/"), e);
			throw new EgaisParsingException(e);
		}
	}

	/**
	 * Marshals the envelope, rewrites mark-code tags, posts to the service URL plus the path, and
	 * throws EgaisException on an error answer.
	 */
	private Answer sendDocument(String url, Documents document) throws JAXBException, XMLStreamException, EgaisException {
		ByteArrayOutputStream wba = new ByteArrayOutputStream();
		getMarshaller(Documents.class).marshal(document, wba);

		String xml = wba.toString();
		// Each pass rewrites all matching start tags at once; the loop ends when a new search
		// finds none.
		for (boolean cont = true; cont; ) {
			Matcher startMatcher = START_PATTERN.matcher(xml);
			if (startMatcher.find()) {
				xml = startMatcher.replaceAll("<MarkCode xmlns=\"\">");
				cont = true;
			} else cont = false;
		}


		for (boolean cont = true; cont; ) {
			Matcher endMatcher = END_PATTERN.matcher(xml);
			if (endMatcher.find()) {
				xml = endMatcher.replaceAll("</MarkCode>");
				cont = true;
			} else cont = false;
		}

		// In develop mode the XML is validated and, if valid, saved to logs/ЕГАИС under the last
		// URL segment. A validation failure is only logged and the post still goes out.
		if (DebugUtils.isDevelopMode()) {
			Path logPath = Paths.get("logs", "ЕГАИС", StringUtils.substringAfterLast(url, "/") + ".xml");
			try {
				XMLValidator.INSTANCE.validate(xml);
				try {
					FileUtils.writeStringToFile(logPath.toFile(), xml, StandardCharsets.UTF_8);
				} catch (IOException ex) {
					log.warn("Can't save {} to logs/ЕГАИС folder. Error: '{}'", logPath.toString(), ex.getMessage());
				}
			} catch (Exception e) {
				log.warn("Output xml '{}' is invalid.\nError: '{}'", url, e.getMessage());
			}
		}


		Answer answer = parseResponse(requestPostToEgais(egaisSettings.getFullServiceURL() + url, xml, httpConfig));
		if (isNotBlank(answer.getError()))
			throw new EgaisException(answer.getError());
		return answer;
	}

	@Override
	public void updateRestAct(EgaisRestsAct restsAct) {
		if (restsActs.containsKey(restsAct.getStringId())) {
			restsAct = restsActs.get(restsAct.getStringId());
			insertRestAct(restsAct);
		}
	}

	@Override
	public void insertRestAct(EgaisRestsAct restsAct) {
		RestsActEntity restsActEntity = new RestsActEntity(restsAct);
		restsDAO.saveAct(restsActEntity);
		restsAct.setId(restsActEntity.getId()).setReplyId(restsActEntity.getReplyId());

		// For example, a saved position with identity "2" and new id 17 sets id 17 on the act's
		// position under key "2".
		restsActEntity.getPositions().forEach(pos -> restsAct.getPositions().get(pos.getIdentity()).setId(pos.getId()));
		restsActs.put(restsAct.getStringId(), restsAct);
	}

	@Override
	public void sendWriteOffShopAct(EgaisRestsAct restsAct) throws EgaisException {
		restsAct.setDate(Now.localDateTime());
		sendDocument(restsAct, urlPostWriteOffShopAct, DocumentConverters.toWriteOffShopAct(getOwnerId(), restsAct));
	}

	@Override
	public void sendWriteOffAct(EgaisRestsAct restsAct) throws EgaisException {
		restsAct.setDate(Now.localDateTime());
		sendDocument(restsAct, urlPostWriteOffAct, DocumentConverters.toWriteOffAct(getOwnerId(), restsAct));
	}

	@Override
	public void deleteWayBill(EgaisWayBill wayBill) throws EgaisException {
		String docName = wayBill.isRequestWayBill() ? "Request Waybill" : "Waybill";
		try {
			log.info("Deleting {} {}", docName, wayBill);
			for (DocId url : wayBill.getAllUrls())
				deleteDoc(url);
			EgaisWayBillAct act = wayBill.getWayBillAct();
			if (act != null && act.getWayBillRegId() != null) {
				deleteWayBillAct(act.getWayBillRegId());
				wayBills.remove(act.getWayBillRegId());
			}
			log.info("{} deleted {}", docName, wayBill.getWBRegId());
		} catch (EgaisConnectionException e) {
			log.error("Error on connect to deleting {}: ", docName, e);
			throw e;
		} catch (Exception e) {
			log.error("Error on deleting {}: ", docName, e);
			throw new EgaisParsingException(e);
		}
	}

	/**
	 * Used as a deleter inside getDocs, so one failed deletion does not stop the rest of the
	 * expired batch.
	 */
	private void deleteRestActSilently(EgaisRestsAct act) {
		try {
			deleteRestAct(act);
		} catch (Exception ignore) {
		}
	}

	private void deleteWayBillAct(String waybillActWBRegId) {
		log.debug("Deleting WayBillAct by WBRegid {}", waybillActWBRegId);
		wayBillActDAO.deleteWayBillAct(waybillActWBRegId);
	}

	private void deleteWayBillActSilently(WayBillActEntity waybillAct) {
		try {
			deleteWayBillAct(waybillAct.getWayBillRegId());
		} catch (Exception ignore) {
		}
	}

	private void deleteWayBillSilently(EgaisWayBill wayBill) {
		try {
			deleteWayBill(wayBill);
		} catch (Exception ignore) {
		}
	}

	@Override
	public void deleteRestAct(EgaisRestsAct act) throws EgaisException {
		try {
			log.info("Deleting act {}", act);
			for (EgaisTicket ticket : act.getTickets())
				deleteDoc(ticket.getUrl());
			if (act.hasWayBillAct())
				deleteDoc(act.getWayBillAct().getUrl());
			deleteDoc(act.getFormBUrl());
			restsActs.remove(act.getStringId());
			restsDAO.deleteAct(act);
			log.info("Rests act deleted {}", act);
		} catch (EgaisConnectionException e) {
			log.error("Error on connect to deleting rests act", e);
			throw e;
		} catch (Exception e) {
			log.error("Error on deleting rests act", e);
			throw new EgaisParsingException(e);
		}
	}

	@Override
	public void rollbackRestAct(EgaisRestsAct restsAct) throws EgaisException {
		try {
			for (EgaisTicket ticket : restsAct.getTickets())
				deleteDoc(ticket.getUrl());
			if (restsAct.hasWayBillAct())
				deleteDoc(restsAct.getWayBillAct().getUrl());

			// Each position's rest quantity is refreshed from restsDAO for the act type, so the
			// editor sees current stock.
			restsAct.getPositions().values().forEach(pos -> pos.setRestQuantity(restsDAO.getRests(restsAct.getActType(), pos)));
			restsAct.getTickets().clear();

			RestsActEntity restsActEntity =
					new RestsActEntity(restsAct)
					.setReplyId(null)
					.setReturnCompleted(false)
					.setForceInArchive(false);

			restsDAO.saveAct(restsActEntity);
			restsActs.put(restsAct.getStringId(), restsAct);
		} catch (EgaisConnectionException e) {
			log.error("Error on deleting rests act", e);
			throw e;
		} catch (Exception e) {
			log.error("Error on deleting rests act", e);
			throw new EgaisParsingException(e);
		}
	}

	@Override
	public void rollbackWayBill(EgaisWayBill wayBill) throws EgaisException {
		try {
			for (EgaisTicket ticket : wayBill.getTickets())
			{
				log.debug("Deleting {}", ticket.getUrl());
				deleteDoc(ticket.getUrl());
			}

			EgaisWayBillAct act = wayBill.getWayBillAct();
			if (act != null) {
				log.trace("Deleting WayBillAct by WBRegid {}", act.getWayBillRegId());
				wayBillActDAO.deleteWayBillAct(act.getWayBillRegId());
			}
			log.info("Waybill rolled back {}", wayBill);
		} catch (EgaisConnectionException e) {
			log.error("Error on deleting way bill act", e);
			throw e;
		} catch (Exception e) {
			log.error("Error on deleting way bill act", e);
			throw new EgaisParsingException(e);
		}
	}
	
	/**
	 * Updates the stored act from the given object; a null act does nothing.
	 */
	public void saveWayBillAct(EgaisWayBillAct wayBillAct) throws EgaisException {
		if (wayBillAct != null) {
			log.trace("Update WayBillAct {}", wayBillAct);
			WayBillActEntity wayBillActEntity = new WayBillActEntity(wayBillAct);
			wayBillActDAO.updateWayBillAct(wayBillActEntity);
			log.info("WayBillAct updated {}", wayBillAct);
		}
	}


	/**
	 * Only connection failures are caught here; other runtime failures from the DAO still
	 * propagate.
	 */
	private void deleteDocSilently(DocId doc) {
		try {
			deleteDoc(doc);
		} catch (EgaisConnectionException e) {
			log.warn("Unable to delete doc {}", doc, e);
		}
	}

	/**
	 * Always removes the stored copy, but sends a DELETE to the UTM only when the URL appeared in
	 * the last listing. Null ids are ignored.
	 */
	private void deleteDoc(DocId url) throws EgaisConnectionException {

		if (url != null) {
			log.debug("Deleting {}", url);
			if (wayBillDocsInUTM.contains(url) || restDocsInUTM.contains(url))
				requestDelete(url.getUrl(), httpConfig);
			egaisDAO.deleteByDocId(url);
		}
	}

	@Override
	public void sendPurchase(PurchaseEntity purchase, boolean isCancel) throws EgaisSendPurchaseException {
		if (purchase == null || purchase.isTareOpening())
			return;

		log.trace("EGAIS: enter to sendPurchase purchase={}, isCancel={}", purchase, isCancel);
		// A cancel is sent only if the original sale got a sign and URL; otherwise there is
		// nothing to cancel.
		if (isCancel && getAnswerFromPurchase(purchase, false) == null) {
			log.debug("EGAIS: canceled purchase has't sent info to EGAIS service. Exit.");
			return;
		}

		Answer answerExcise = getAnswerFromPurchase(purchase, isCancel);
		boolean needSend = needSendPurchase(purchase);

		// The post happens only when sale registration is on, bottles exist and no answer is
		// stored for this direction.
		if (needSend && answerExcise == null) {
			checkEgaisURL();
			answerExcise = innerSendPurchase(purchase, isCancel);
		}

		// A sale that needs sending gets a slip for its answer; a purchase that needs no sending
		// loses all its slips; a cancel changes no slips.
		if (!isCancel && needSend)
			addSlipIfNotExist(purchase, answerExcise);
		else if (!needSend)
			removeAllEgaisSlipsFromPurchase(purchase);
		log.trace("EGAIS: complete sendPurchase");
	}

	/**
	 * Posts the cheque, requires a sign in the answer, stores the sign and first URL on the
	 * purchase under the sale or cancel keys, and then saves the excise marks.
	 */
	private Answer innerSendPurchase(PurchaseEntity purchase, boolean isCancel) throws EgaisSendPurchaseException {
		try {
			String data = generateRequestData(purchase, isCancel);
			log.debug("EGAIS: Request: {}", data);
			String response = requestPostToEgais(egaisSettings.getFullServiceURL() + urlPostCheck, data, httpConfig);
			log.debug("EGAIS: Response: {}", response);
			Answer answer = parseResponse(response);
			validateAnswer(answer);
			purchase.addExtData(getSignKey(isCancel), answer.getSign());
			purchase.addExtData(getUrlKey(isCancel), answer.getFirstUrl());
			checkService.updatePurchaseExtData(purchase);
			saveExcise(purchase, isCancel);
			return answer;
		} catch (Exception e) {
			// Every failure is turned into EgaisSendPurchaseException carrying only the message.
			throw new EgaisSendPurchaseException(e.getMessage());
		}
	}

	/**
	 * Saves the alcohol code and excise barcode of each spirits position that has both. The flag
	 * is true for a plain sale or a cancelled refund, and false for a refund or a cancelled sale.
	 */
	private void saveExcise(PurchaseEntity purchase, boolean isCancel) {
		purchase.getPositions().stream()
				.filter(PositionSpiritsEntity.class::isInstance)
				.map(PositionSpiritsEntity.class::cast)
				.filter(pos -> pos.getAlcCode() != null && pos.getExciseBarcode() != null)
				.forEach(pos -> {
					ExciseEntity exciseEntity = new ExciseEntity()
							.setAlcCode(pos.getAlcCode())
							.setExcise(pos.getExciseBarcode());

					restsDAO.saveExcise(exciseEntity, isCancel != purchase.isRefund());
				});
	}

	/**
	 * An answer without a sign is a failure even when it has no error text. The error, with
	 * exception class names stripped, or a fixed message is thrown.
	 */
	private void validateAnswer(Answer answer) throws EgaisException {
		if (answer.getSign() == null)
		{
			String message = answer.getError() != null ?
					EXCEPTION_MESSAGE_PATTERN.matcher(answer.getError()).replaceAll("")
					:
					"Не получена подпись";
			throw new EgaisException(message);
		}
	}

	/**
	 * Only a null URL is rejected; a blank URL passes this check.
	 */
	private void checkEgaisURL() throws EgaisException {
		if (egaisSettings.getFullServiceURL() == null)
			throw new EgaisException(VikiLang.getString("EGAIS_URL_ERROR"));
	}

	private void removeAllEgaisSlipsFromPurchase(PurchaseEntity purchase) {
		purchase.getServiceDocs().removeIf(serviceDocument -> serviceDocument instanceof EgaisDocument);
	}

	@Override
	public boolean checkConnectionIfNeed(PurchaseEntity purchase) {
		if (purchase != null && needSendPurchase(purchase)) {
			try {
				checkConnected(new URL(egaisSettings.getFullServiceURL()), egaisServiceCheckConnectionTimeout);
				return true;
			} catch (Exception ignore) {
			}
			return false;
		}
		return true;
	}
	@Override
	public boolean isRequisitesConfigured() {
		return getNotConfiguredRequisites().isEmpty();
	}

	@Override
	public List<String> getNotConfiguredRequisites() {
		List<String> result = new ArrayList<>();
		if (cashSettings.getShopAddress() == null) result.add(VikiLang.getString("Common.Address"));
		if (cashSettings.getShopName() == null) result.add(VikiLang.getString("Settings.ShopInfo.ShopName"));
		if (cashSettings.getShopINN() == null) result.add(VikiLang.getString("Common.Inn"));
		if (cashSettings.getShopKPP() == null && StringUtils.length(cashSettings.getShopINN()) == 10) result.add(VikiLang.getString("Common.Kpp"));
		return result;
	}

	@Override
	public boolean isExciseExistsInPurchase(PurchaseEntity purchase, String excise) {
		// Matches the excise barcode exactly against the purchase's bottles; a null purchase or
		// barcode gives false.
		return purchase != null && excise != null && purchase.getExciseBottles().stream().anyMatch(bottle -> excise.equals(bottle.getExciseBarcode()));
	}

	@Override
	public String extractAlcoCode(String exciseBarcode) {
		// New-format excise marks are looked up in the database; older ones carry the code and are
		// decoded by EgaisUtils.
		return EgaisUtils.isNewExcise(exciseBarcode) ? restsDAO.getAlcoCode(exciseBarcode) : EgaisUtils.extractAlcoCodeFromExcise(exciseBarcode);
	}

	/**
	 * Rebuilds an Answer from the sign and URL stored on the purchase for this direction. It
	 * returns null unless both are present.
	 */
	private Answer getAnswerFromPurchase(PurchaseEntity purchase, boolean isCancel) {
		String egaisSign = purchase.getExtData(getSignKey(isCancel));
		String egaisURL = purchase.getExtData(getUrlKey(isCancel));
		if (egaisSign != null && egaisURL != null) {
			Answer answer = new Answer();
			answer.setSign(egaisSign);
			answer.setUrl(new AnswerURL(egaisURL));
			return answer;
		}
		return null;
	}

	private PurchaseExtDataKey getUrlKey(boolean isCancel) {
		return isCancel ? PurchaseExtDataKey.EGAIS_CANCEL_URL_EXCISE : PurchaseExtDataKey.EGAIS_URL_EXCISE;
	}

	private PurchaseExtDataKey getSignKey(boolean isCancel) {
		return isCancel ? PurchaseExtDataKey.EGAIS_CANCEL_SIGN_EXCISE : PurchaseExtDataKey.EGAIS_SIGN_EXCISE;
	}

	/**
	 * Adds a slip only when the purchase has no EGAIS slip with the same sign, so repeated calls
	 * do not duplicate it.
	 */
	private void addSlipIfNotExist(PurchaseEntity purchase, Answer answer) {
		if (answer != null && !purchaseContainsEgaisDocument(purchase, answer))
			purchase.getServiceDocs().add(new EgaisDocument(
					answer.getFirstUrl(),
					answer.getSign(),
					purchase,
					generateDocumentNumber(purchase, false, fp.getInfo())));
	}

	private boolean purchaseContainsEgaisDocument(PurchaseEntity purchase, Answer answer) {
		return purchase.getServiceDocs().stream()
				.anyMatch(sd -> sd instanceof EgaisDocument && StringUtils.equals(answer.getSign(), ((EgaisDocument) sd).getSign()));
	}

	/**
	 * Parses a UTM reply into Answer through the secured StAX factory and the cached unmarshaller,
	 * closing the reader afterwards.
	 */
	private Answer parseResponse(String response) throws JAXBException, XMLStreamException {
		XMLStreamReader xmlr = null;
		try (StringReader sr = new StringReader(response)) {

			xmlr = xmlInputFactory.createXMLStreamReader(sr);
			return (Answer) getUnmarshaller(Answer.class).unmarshal(xmlr, Answer.class).getValue();
		} finally {
			if (xmlr != null)
				xmlr.close();
		}
	}

	/**
	 * The context is built from the class's package. If creation fails, computeIfAbsent stores
	 * nothing, so the next call tries again. Throwing inside the lambda requires EgaisException to
	 * be unchecked.
	 */
	private Unmarshaller getUnmarshaller(Class<?> clazz) throws EgaisException {
		return unmarshallers.computeIfAbsent(clazz, c -> {
			try {
				log.debug("Create unmarshaller for class '{}'. Try to call JAXBContext.newInstance({}).createUnmarshaller();", clazz.getSimpleName(), c.getPackage().getName());
				return JAXBContext.newInstance(c.getPackage().getName()).createUnmarshaller();
			} catch (Exception e) {
				throw new EgaisException("Can't get unmarshaller for class '" + clazz.getName() + "'", e);
			}
		});
	}

	/**
	 * Same caching and retry-on-failure rule as getUnmarshaller, for marshallers.
	 */
	private Marshaller getMarshaller(Class<?> clazz) throws EgaisException {
		return marshallers.computeIfAbsent(clazz, c -> {
			try {
				log.debug("Create marshaller for class '{}'. Try to call JAXBContext.newInstance({}).createMarshaller();", clazz.getSimpleName(), c.getPackage().getName());
				return JAXBContext.newInstance(c.getPackage().getName()).createMarshaller();
			} catch (Exception e) {
				throw new EgaisException("Can't get marshaller for class '" + clazz.getName() + "'", e);
			}
		});
	}

	@Override
	public boolean needSendPurchase(PurchaseEntity purchase) {
		return isUseSaleRegistration() && !purchase.getExciseBottles().isEmpty();
	}

	/**
	 * Builds the cheque XML: one bottle per excise bottle, a document number, the commit time and
	 * shift, the shop requisites with fixed fallbacks, and a register id.
	 */
	private String generateRequestData(PurchaseEntity purchase, boolean isCancel) throws JAXBException, IOException {
		Cheque cheque = chequeFactory.createCheque();
		for (PurchaseExciseBottleEntity exciseBottle : purchase.getExciseBottles()) {
			Bottle bottle = convertExciseBottle(exciseBottle, isCancel, purchase);
			cheque.getBottle().add(bottle);
		}
		FiscalPrinterInfo fpInfo = fp.getInfo();
		cheque.setNumber(BigInteger.valueOf(generateDocumentNumber(purchase, isCancel, fpInfo)));
		cheque.setDatetime(DDMMYYHHmm.formatter().format(purchase.getLocalDateTimeCommit()));
		// A purchase without a shift is sent with shift 0.
		cheque.setShift(BigInteger.valueOf(purchase.getShift() != null ? purchase.getShift().getNumShift().longValue() : 0L));

		cheque.setAddress(defaultIfBlank(cashSettings.getShopAddress(), "Адрес магазина"));
		cheque.setKpp(cashSettings.getShopKPP());
		cheque.setInn(defaultIfBlank(cashSettings.getShopINN(), "012345678901"));
		cheque.setName(defaultIfBlank(cashSettings.getShopName(), defaultIfBlank(cashSettings.getShopOrganization(), "Наименование магазина")));
		// An emulator sends "EMPTY". Otherwise the FN number is used when the printer uses an FN,
		// and the factory number when it does not.
		cheque.setKassa(fpInfo.isEmulator() ? "EMPTY" : fpInfo.useFN() ? fpInfo.getFnNumber() : fpInfo.getFactoryNumber());

		try (ByteArrayOutputStream result = new ByteArrayOutputStream()) {
			getMarshaller(Cheque.class).marshal(cheque, result);
			return result.toString();
		}
	}

	/**
	 * With an FN the number is the next fiscal document number: last 41 gives 42, or 1000042 for a
	 * cancel. Without one it is the purchase number.
	 */
	private long generateDocumentNumber(PurchaseEntity purchase, boolean isCancel, FiscalPrinterInfo fpInfo) {
		long number = (fpInfo.useFN()) ? (fp.getLastFiscalDocumentNumber() + 1) : purchase.getNumber();
		if (isCancel)
			number += CANCEL_DOC_NUMBER_OFFSET;
		return number;
	}

	/**
	 * Номер вскрытия тары: переданный номер, к которому дописано время создания (HHmmss),
	 * усечённый до первых 10 цифр.
	 */
	static long generateOpenTareNumber(LocalDateTime dateCreate, long number) {
		// For example, number 1234 at 14:05:09 gives "1234140509", which is exactly 10 digits;
		// number 12345 gives "12345140509", which is cut to 1234514050.
		return Long.parseLong(StringUtils.left(number + HHmmss.formatter().format(dateCreate), 10));
	}

	private Bottle convertExciseBottle(PurchaseExciseBottleEntity bottleEntity, boolean isCancel, PurchaseEntity purchase) {
		Bottle bottle = chequeFactory.createBottle();
		bottle.setPrice(makePrice(bottleEntity.getPrice(), isCancel, purchase.isRefund()));
		bottle.setBarcode(bottleEntity.getExciseBarcode());
		bottle.setEan(getValidBarcode(bottleEntity.getBarcode()));
		// Four decimals with a dot, padding removed; for example a volume of 0.5 gives "0.5000".
		bottle.setVolume(String.format(Locale.US, "%10.4f", bottleEntity.getVolume()).trim());
		return bottle;
	}

	/**
	 * A zero price is sent as 1 before conversion. The sign is negative when exactly one of cancel
	 * and refund holds: a sale or a cancelled refund is positive, a refund or a cancelled sale is
	 * negative.
	 */
	private String makePrice(Long endPrice, boolean isCancel, boolean isReturn) {
		BigDecimal price = CurrencyUtil.convertMoney(endPrice==0?1:endPrice);
		if (isCancel != isReturn)
			price = price.negate();
		// Two decimals with a dot and padding removed.
		return String.format(Locale.US, "%10.2f", price).trim();
	}

	private String getValidBarcode(String barcode) {
		return isNotEmpty(barcode) && EgaisUtils.isProductBarcodeValid(barcode) ? barcode : DEFAULT_EAN;
	}

	@Override
	public boolean isUseSaleRegistration() {
		return egaisSettings.isUseSaleRegistration();
	}

	@Override
	public boolean isUTMConfigured() {
		return egaisSettings.isUTMConfigured();
	}

	@Override
	public boolean isUseAcceptance() {
		// Acceptance counts as on only when it is enabled and the UTM is configured; this also
		// gates the excise-rests worker.
		return egaisSettings.isUseAcceptance() && egaisSettings.isUTMConfigured();
	}

	@Override
	public String getOwnerId() throws EgaisException {
		String result = egaisSettings.getOwnerId();
		if (result == null)
			throw new EgaisException("Невозможно получить собственный идентификатор ФСРАР. Проверьте состояние УТМ");
		return result;
	}

	/**
	 * Like getOwnerId, this depends on a previous UTM status read having set the flag.
	 */
	private boolean isTestCircuit() throws EgaisException {
		Boolean result = egaisSettings.isTestCircuit();
		if (result == null)
			throw new EgaisException("Невозможно определить контур. Проверьте состояние УТМ");
		return result;
	}

	@Override
	public EgaisWayBillAct makeWayBillAct(EgaisWayBill wayBill, Conclusion conclusion) {
		EgaisWayBillAct wayBillAct = new EgaisWayBillAct(wayBill.getVersion(), null);
		wayBillAct.setOwnerRegId(wayBill.getConsignee().getClientRegId());
		wayBillAct.setDate(Now.localDateTime());
		// The act number is the waybill number plus "-1", keeping the last 50 characters; for
		// example "A123" gives "A123-1".
		wayBillAct.setNumber(StringUtils.right(wayBill.getNumber() + "-1", 50));
		wayBillAct.setWayBillNumber(wayBill.getNumber());
		wayBillAct.setWayBillRegId(wayBill.getWBRegId());
		wayBillAct.setConclusion(conclusion);
		boolean actWithDiff = wayBill.hasChangedPositions();
		for (EgaisWayBillPosition wbPos : wayBill.getPositions().values()) {
			EgaisWayBillActPosition pos = new EgaisWayBillActPosition();
			pos.setIdentity(wbPos.getIdentity());
			pos.setInformBRegId(wbPos.getInformBRegId());
			pos.setProductVCode(wbPos.getProductVCode());

			if (actWithDiff) {
				if (wbPos.hasDifferences()) pos.setRealQuantity(wbPos.getRealQuantity());
				else pos.setRealQuantity(wbPos.getQuantity());
			}

			// Scanned marks and the marks listed in the waybill are both copied, so the act
			// carries what was found and what was expected.
			pos.getExciseBarcodes().addAll(wbPos.getScannedExciseBarcodes());
			pos.getTTNExciseBarcodes().addAll(wbPos.getExciseBarcodes());
			pos.setBarcode(wbPos.getBarcode());
			wayBillAct.getPositions().put(pos.getIdentity(), pos);
		}
		// The note comes from the conclusion, choosing its with-difference text when quantities
		// were changed.
		wayBillAct.setNote(actWithDiff ? conclusion.getNotesWithDifference() : conclusion.getNotes());
		return wayBillAct;
	}

	@Override
	public EgaisRestsAct makeMoveToShopAct(EgaisWayBill wayBill, Collection<EgaisWayBillPosition> positions) {
		return makeRestsAct(positions, null, EgaisActType.MOVE_TO_SALEROOM, "Перемещение по накладной " + wayBill.getNumber());
	}

	/**
	 * Creates an empty act of the given type with a new number and no note.
	 */
	public EgaisRestsAct makeRestsAct(EgaisActType actType) {
		return makeRestsAct(Collections.emptyList(), null, actType, null);
	}

	/**
	 * Moves the original act's positions into a new act. The same position objects are re-pointed
	 * to the new act and their ids cleared, so they are saved as new rows.
	 */
	public EgaisRestsAct makeRestsAct(EgaisActType actType, EgaisRestsAct originalAct) {
		EgaisRestsAct act = makeRestsAct(Collections.emptyList(), null, actType, null);

		if (originalAct != null) {
			act
			.getPositions().putAll(originalAct.getPositions().entrySet().stream()
						.peek(e -> e.getValue().setAct(act).setId(null))
						.collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue)));
		}

		return act;
	}

	@Override
	public EgaisRestsAct makeRestsAct(EgaisWayBill wayBill, Collection<EgaisWayBillPosition> writeOffPositions, String reason) {
		return makeRestsAct(writeOffPositions, reason, EgaisActType.WRITE_OFF_WAREHOUSE, "Списание по накладной " + wayBill.getNumber());
	}

	@Override
	public List<EgaisRestsAct> makeWriteOffShopAct(String note, List<SaleAlcoholReportPosition> positions) {
		List<EgaisRestsAct> result = new ArrayList<>();
		EgaisRestsAct actShop = new EgaisRestsAct()
				.setDate(Now.localDateTime())
				.setActType(EgaisActType.WRITE_OFF_SALEROOM)
				.setNumber(restsDAO.getNextActNumber(EgaisActType.WRITE_OFF_SALEROOM.getTypeForNumber(), actNumberSuffix))
				.setReason(TypeWriteOff.РЕАЛИЗАЦИЯ.value())
				.setNote(note);

		EgaisRestsAct actWarehouse = new EgaisRestsAct()
				.setDate(Now.localDateTime())
				.setActType(EgaisActType.WRITE_OFF_WAREHOUSE)
				.setNumber(restsDAO.getNextActNumber(EgaisActType.WRITE_OFF_WAREHOUSE.getTypeForNumber(), actNumberSuffix))
				.setReason(TypeWriteOff.РЕАЛИЗАЦИЯ.value())
				.setNote(note);

		int shopIdentity = 1;
		int warehouseIdentity = 1;

		for (SaleAlcoholReportPosition position : positions) {
			boolean newExcise = EgaisUtils.isNewExcise(position.getExciseBarcode());

			if (newExcise) {
				warehouseIdentity = mergePositions(actWarehouse, warehouseIdentity, position);
			}
			else {
				// A blank alcohol code is taken from an older-format excise mark before merging.
				if (StringUtils.isBlank(position.getAlcCode()) && StringUtils.isNotBlank(position.getExciseBarcode())) {
					position.setAlcCode(EgaisUtils.extractAlcoCodeFromExcise(position.getExciseBarcode()));
				}

				shopIdentity = mergePositions(actShop, shopIdentity, position);
			}
		}

		if (!actShop.getPositions().isEmpty()) result.add(actShop);
		if (!actWarehouse.getPositions().isEmpty()) result.add(actWarehouse);

		return result;
	}

	/**
	 * Builds a position from rests and merges it into an equal existing position, adding its
	 * quantity and marks. The counter still advances on a merge: with A, A, B the positions are
	 * "1" and "3".
	 */
	private int mergePositions(EgaisRestsAct act, int identity, SaleAlcoholReportPosition position) {
		EgaisRestsActPosition newPosition = restsDAO.mapFromRests(act, position).setIdentity(String.valueOf(identity++));
		EgaisRestsActPosition foundPosition = act.getPositions().values().stream().filter(p -> p.equals(newPosition)).findFirst().orElse(null);

		if (foundPosition != null) {
			foundPosition.setQuantity(foundPosition.getQuantity().add(newPosition.getQuantity()));
			foundPosition.getExciseBarcodes().addAll(newPosition.getExciseBarcodes());
		} else {
			act.getPositions().put(newPosition.getIdentity(), newPosition);
		}

		return identity;
	}

	/**
	 * Creates an act with a new number. Only waybill positions with a positive real quantity are
	 * added, each keyed by its waybill identity.
	 */
	private EgaisRestsAct makeRestsAct(Collection<EgaisWayBillPosition> writeOffPositions, String reason, EgaisActType actType, String note) {
		EgaisRestsAct result = new EgaisRestsAct()
				.setDate(Now.localDateTime())
				.setActType(actType)
				.setNumber(restsDAO.getNextActNumber(actType.getTypeForNumber(), actNumberSuffix))
				.setNote(note);

		// Invoice act types are created as version 3.
		if (actType.isInvoice())
			result.setVersion(3);
		if (isNotEmpty(reason))
			result.setReason(reason);

		for (EgaisWayBillPosition wbPos : writeOffPositions) {
			if (wbPos.getRealQuantity() != null && wbPos.getRealQuantity().longValue() > 0) {
				EgaisRestsActPosition actPos = new EgaisRestsActPosition(result)
						.setIdentity(wbPos.getIdentity())
						.setUnitType(wbPos.isKeg() ? EgaisUnitType.UNPACKED : EgaisUnitType.PACKED)
						.setProductType(ProductType2.АП.value())
						.setFullName(wbPos.getProductFullName())
						.setShortName(wbPos.getProductShortName())
						.setAlcVolume(wbPos.getAlcVolume())
						.setAlcCode(wbPos.getProductAlcCode())
						.setCapacity(wbPos.getCapacity())
						.setProductVCode(wbPos.getProductVCode())
						.setInformF1RegId("")
						.setInformF2RegId(wbPos.getInformBRegId())
						.setQuantity(wbPos.getRealQuantity())
						.setPrice(wbPos.getPrice());

				EgaisProducer wbProducer = wbPos.getProducer();
				// The producer is copied field by field, so later changes to the act do not touch
				// the waybill position's producer.
				if (wbProducer != null) {
				    EgaisProducer actProducer = new EgaisProducer()
						.setType(wbProducer.getType())
						.setClientRegId(wbProducer.getClientRegId())
						.setInn(wbProducer.getInn())
						.setKpp(wbProducer.getKpp())
						.setFullName(wbProducer.getFullName())
						.setShortName(wbProducer.getShortName())
						.setCountry(wbProducer.getCountry())
						.setRegionCode(wbProducer.getRegionCode())
						.setAddress(wbProducer.getAddress());
				        actPos.setProducer(actProducer);
				}
				result.getPositions().put(actPos.getIdentity(), actPos);
			}
		}

		return result;
	}

	@Override
	public void updateBarcode(EgaisWayBill wayBill, EgaisWayBillPosition position) {
		wayBillActDAO.updateBarcode(wayBill, position);
	}

	@Override
	public UTMStatus updateAndGetUtmStatus() {
		utmStatus = getUtmStatusInner();
		return utmStatus;
	}

	@Override
	public void deleteAllDataInDB() {
		egaisDAO.deleteAllDocs();
	}

	@Override
	public void resetLastRestsRequest() {
		egaisDAO.resetLastRestsRequest();
	}

}
