/*
 * Connects the till to the marking system's server: it gets signed access tokens, picks the
 * fastest CDN host, checks marking codes for sale, sends tap-connection and write-off documents
 * and waits for their status, and records EGAIS write-off acts for keg remainders. Each public
 * operation builds a request object, runs it through withRefreshToken, which retries once after
 * renewing the long or short token, and sends it via the shared helper. The helper also collects
 * report data, which initReportData resets at the start of an operation and which is attached to
 * any CRPTException raised. Tokens, the CDN list with measured latencies and per-host skip times
 * all live in the CRPTSettings object, so every method sees the others' updates. start() must run
 * first: it schedules the periodic CDN refresh and picks up the fiscal printer.
 */
package ru.cynelin.start.server.crpt;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.time.Duration;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.LongStream;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.time.DurationFormatUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.vallera.pos.CashException;
import ru.vallera.pos.catalog.ProductSpiritsEntity;
import ru.vallera.pos.catalog.VikiCatalogService;
import ru.vallera.pos.check.PurchaseEntity;
import ru.vallera.pos.datasource.jdbc.TransactionHandler;
import ru.vallera.pos.egais.RestsType;
import ru.vallera.pos.egais.TareData;
import ru.vallera.pos.egais.db.rests.EgaisRestsDAOImpl;
import ru.vallera.pos.egais.documents.ProductType2;
import ru.vallera.pos.egais.documents.TypeWriteOff;
import ru.vallera.pos.egais.documents.WbChangeOwnershipType;
import ru.vallera.pos.egais.rests.EgaisActType;
import ru.vallera.pos.egais.rests.EgaisRestsAct;
import ru.vallera.pos.egais.rests.EgaisRestsActPosition;
import ru.vallera.pos.egais.rests.EgaisRestsDAO;
import ru.vallera.pos.egais.rests.EgaisUnitType;
import ru.vallera.pos.egais.rests.RestsActEntity;
import ru.vallera.pos.egais.rests.WriteOffMeasureType;
import ru.vallera.pos.fiscalprinter.FiscalPrinter;
import ru.vallera.pos.fiscalprinter.FiscalPrinterInfo;
import ru.vallera.pos.settings.CashSettings;
import ru.vallera.pos.settings.EgaisSettings;
import ru.vallera.pos.settings.LicenseSettings;
import ru.vallera.pos.settings.SettingsManager;
import ru.vallera.pos.settings.edo.EdoSettings;
import ru.vallera.pos.start.CRPTProductGroup;
import ru.vallera.utils.BigDecimalConverter;
import ru.vallera.viki.dependencies.VikiBundleManager;
import ru.vallera.viki.lang.V;
import ru.cynelin.edo.EdoUtils;
import ru.cynelin.edo.cis.Status;
import ru.cynelin.localcrpt.CRPTLocalModule;
import ru.cynelin.rutoken.Rutoken;
import ru.cynelin.rutoken.RutokenException;
import ru.cynelin.server.exceptions.BaseServerException;
import ru.cynelin.server.exceptions.CRPTException;
import ru.cynelin.server.exceptions.NeedShortTokenException;
import ru.cynelin.server.exceptions.RefreshTokenException;
import ru.cynelin.start.catalog.TapData;
import ru.cynelin.start.server.DefaultServerMapper;
import ru.cynelin.start.server.crpt.domain.AuthKeyRequest;
import ru.cynelin.start.server.crpt.domain.AuthKeyResponse;
import ru.cynelin.start.server.crpt.domain.AuthSimpleSignInRequest;
import ru.cynelin.start.server.crpt.domain.AuthSimpleSignInResponse;
import ru.cynelin.start.server.crpt.domain.CdnInfoRequest;
import ru.cynelin.start.server.crpt.domain.CdnInfoResponse;
import ru.cynelin.start.server.crpt.domain.CheckHealthRequest;
import ru.cynelin.start.server.crpt.domain.CheckHealthResponse;
import ru.cynelin.start.server.crpt.domain.CisesInfoRequest;
import ru.cynelin.start.server.crpt.domain.CisesInfoResponse;
import ru.cynelin.start.server.crpt.domain.CodesCheckRequest;
import ru.cynelin.start.server.crpt.domain.CodesCheckResponse;
import ru.cynelin.start.server.crpt.domain.DocumentCreateRequest;
import ru.cynelin.start.server.crpt.domain.DocumentInfoRequest;
import ru.cynelin.start.server.crpt.domain.DocumentInfoResponse;
import ru.cynelin.start.server.crpt.domain.FullInfoRequest;
import ru.cynelin.start.server.crpt.domain.FullInfoResponse;
import ru.cynelin.start.server.crpt.domain.MOD;
import ru.cynelin.start.server.crpt.domain.MODListRequest;
import ru.cynelin.start.server.crpt.domain.MODListResponse;
import ru.cynelin.start.server.crpt.domain.PermissiveAccessRequest;
import ru.cynelin.start.server.crpt.domain.PermissiveAccessResponse;
import ru.cynelin.start.server.crpt.objects.CdnInfo;
import ru.cynelin.start.server.crpt.objects.CisInfoData;
import ru.cynelin.start.server.crpt.objects.CisInfoItem;
import ru.cynelin.start.server.crpt.objects.DocumentStatus;
import ru.cynelin.start.server.crpt.objects.OpenTareDocument;
import ru.cynelin.start.server.crpt.objects.UniversalDocumentType;
import ru.cynelin.start.server.crpt.objects.WithdrawalDocument;
import ru.cynelin.start.server.crpt.settings.CRPTSettings;
import ru.cynelin.start.server.dadata.DaDataBridge;
import ru.cynelin.start.server.dadata.domain.Suggestion;
import ru.cynelin.start.server.erp.ErpConnector;
import ru.cynelin.start.server.esm.ESMConnector;
import ru.cynelin.start.server.hub.HubServerBridge;
import ru.cynelin.start.server.hub.domain.CISInfo;
import ru.cynelin.start.services.db.DBService;
import ru.cynelin.utils.concurrent.ThreadUtils;
import ru.cynelin.utils.time.Now;
import ru.cynelin.utils.time.StopTimer;
import ru.cynelin.utils.time.Timer;
import ru.cynelin.utils.validators.InnValidator;

/**
 * One instance holds one scheduler thread for CDN refreshes and one mapper/helper pair used by
 * every request. Because a single helper holds the report data, operations running at the same
 * time write to the same report.
 */
public class CRPTConnectorModule implements CRPTConnector {
    /**
     * A separate logger that gets one tab-separated line per marking-code check attempt, with its
     * duration, apart from the class logger.
     */
    private static final Logger statisticLog = LoggerFactory.getLogger("STATISTICS");
    /**
     * Number of health probes sent to each CDN host. The stored latency is their sum divided by
     * this count.
     */
    private static final int CHECK_HEALTH_COUNT = 3;
    /**
     * Six hours and one minute. It is the period of the scheduled refresh, and start() adds the
     * same offset to the last refresh time when it works out the first delay.
     */
    private static final Duration REFRESH_CDN_INTERVAL = Duration.ofHours(6).plusMinutes(1);
    private final Logger log = LoggerFactory.getLogger(getClass());
    protected final DefaultServerMapper mapper;
    protected CRPTServerHelper helper;
    protected final CashSettings cashSettings;
    private final EgaisSettings egaisSettings;
    private final EdoSettings edoSettings;
    private final CRPTSettings settings;
    private final HubServerBridge hub;
    private final ErpConnector erp;
    protected final DaDataBridge dadata;
    private final ESMConnector esmConnector;
    private final EgaisRestsDAO restsDAO;
    private final VikiCatalogService catalog;
    /**
     * Assigned asynchronously once the bundle manager supplies a printer, so it can still be null
     * after start() returns. Readers check it for null.
     */
    private FiscalPrinter fiscalPrinter;
    /**
     * Not final because start() replaces it when it has been shut down.
     */
    private ScheduledExecutorService refreshCdnList = Executors.newSingleThreadScheduledExecutor();
    private ScheduledFuture<?> cdnListRefresher;
    private final CRPTLocalModule crptLocalModule;

    public CRPTConnectorModule(HubServerBridge hub, ErpConnector erp, DaDataBridge dadata, VikiCatalogService catalog,
	    DBService dbService, CRPTLocalModule crptLocalModule, ESMConnector esmConnector) {
	this.hub = hub;
	this.erp = erp;
	this.dadata = dadata;
	this.mapper = new CRPTServerMapper();
	this.helper = new CRPTServerHelper(mapper);
	this.catalog = catalog;
	// The DAO is used through the object TransactionHandler builds for the EgaisRestsDAO
	// interface, not through the JDBC implementation directly.
	this.restsDAO = (EgaisRestsDAO) TransactionHandler.buildTransactionHandler(new EgaisRestsDAOImpl(dbService),
		EgaisRestsDAO.class);
	this.crptLocalModule = crptLocalModule;
	this.esmConnector = esmConnector;
	// Settings objects are fetched once. Tokens, the CDN list and skip times written later go back
	// into these same instances.
	this.settings = SettingsManager.getSettings(CRPTSettings.class);
	this.cashSettings = SettingsManager.getSettings(CashSettings.class);
	this.egaisSettings = SettingsManager.getSettings(EgaisSettings.class);
	this.edoSettings = SettingsManager.getSettings(EdoSettings.class);
    }

    /**
     * Can be called again: it cancels the previous refresher, recreates the executor if it was
     * shut down, and schedules a new refresher. Example: last refresh 10:00, now 14:00, next due
     * 16:01, so the first run comes after 121 minutes.
     */
    public void start() throws CashException {
	// The callback fills the fiscalPrinter field when the bean appears, so the field may still be
	// null when this method returns.
	VikiBundleManager.getBeanWhenAvailable(FiscalPrinter.class, obj -> fiscalPrinter = obj);
	if (cdnListRefresher != null && (!cdnListRefresher.isDone() || !cdnListRefresher.isCancelled())) {
	    cdnListRefresher.cancel(true);
	}
	if (refreshCdnList.isShutdown()) {
	    log.warn("ThreadScheduledExecutor for docSender has shutdown - recreate!");
	    refreshCdnList = Executors.newSingleThreadScheduledExecutor();
	    log.info("ThreadScheduledExecutor for docSender has recreated completely");
	}
	// A missing last-refresh time, or a due time already in the past (negative or zero duration),
	// leaves a zero delay, so the refresh runs at once.
	Duration initialDelay = Optional.ofNullable(settings.getLastCdnInfoTime())
		.map(t -> Duration.between(Now.localDateTime(), t.plusHours(6).plusMinutes(1)))
		.filter(t -> t.toMillis() > 0).orElse(Duration.ofMinutes(0));
	// With no stored hosts there is nothing to choose from, so the first refresh runs immediately
	// whatever the last refresh time.
	if (settings.getCdnInfoList().isEmpty()) {
	    initialDelay = Duration.ofMinutes(0);
	}
	// toMinutes truncates, so a delay of 59.9 seconds becomes 0 and the refresh starts at once.
	cdnListRefresher = refreshCdnList.scheduleAtFixedRate(this::refreshCdnListSilent, initialDelay.toMinutes(),
		REFRESH_CDN_INTERVAL.toMinutes(), TimeUnit.MINUTES);
	Collection<CdnInfo> cdnInfoList = settings.getCdnInfoList().values();
	if (!cdnInfoList.isEmpty()) {
	    log.debug("CDN List:\n{}\nNext refresh after {}", getCdnInfoListToString(cdnInfoList),
		    DurationFormatUtils.formatDurationHMS(initialDelay.toMillis()));
	}
    }

    /**
     * Read from the certificate on the Rutoken device each time; nothing is cached here.
     */
    protected String getCertificateINN() {
	return Rutoken.INSTANCE.getCertificate().getInfo().getOwnINN();
    }

    protected String getCertificateORGNIP() {
	return Rutoken.INSTANCE.getCertificate().getInfo().getOwnORGNIP();
    }

    /**
     * The detached flag selects a signature without the signed data (used for documents) or one
     * that embeds it (used for token requests). Callers cut the result down to the text between
     * the CMS BEGIN/END markers.
     */
    protected byte[] sign(byte[] data, boolean detached) {
	return Rutoken.INSTANCE.sign(data, detached, true, false);
    }

    /**
     * Used as the scheduled task. An exception escaping a scheduleAtFixedRate task would stop all
     * later runs, so failures are swallowed here after refreshCdnList has logged them.
     */
    private void refreshCdnListSilent() {
	try {
	    refreshCdnList();
	} catch (Exception ignore) {
	    // already logged by refreshCdnList
	}
    }

    /**
     * Fetches the host list with the short token, then probes each host CHECK_HEALTH_COUNT times
     * and stores the average latency. The whole list is written to settings only after every host
     * has been probed.
     */
    private void refreshCdnList() {
	StopTimer totalTimer = new StopTimer();
	try {
	    CdnInfoResponse cdnInfoResponse = withRefreshToken(
		    () -> helper.getRequestForObject(
			    new CdnInfoRequest(settings.getCDNBaseURL(), getShortToken())), this::refreshShortToken);
	    StopTimer timer = new StopTimer();
	    for (CdnInfo cdnInfo : cdnInfoResponse.getCdnInfoList()) {
		// Slots left unfilled after an early break stay 0 but are still counted in the average.
		long[] latency = new long[CHECK_HEALTH_COUNT];
		for (int i = 0; i < CHECK_HEALTH_COUNT; i++) {
		    try {
			// Restarted per probe so each slot holds only that probe's round trip.
			timer.restart();
			CheckHealthResponse response = withRefreshToken(() -> helper.getRequestForObject(
				new CheckHealthRequest(cdnInfo.getHost() + "/api", getShortToken())),
				this::refreshShortToken);
		    } catch (Exception e) {
			// The sleep runs before the finally block, so the failed probe's recorded time
			// includes this second. Example: probes of 120 ms, then a failure after 50 ms give
			// (120 + 1050 + 0) / 3 = 390 ms.
			ThreadUtils.sleep(Duration.ofSeconds(1));
			log.warn("CDN {} checked with {}: '{}'", cdnInfo.getHost(), e.getClass().getSimpleName(),
				e.getMessage());
			break;
		    } finally {
			latency[i] = timer.getElapsed().toMillis();
		    }
		    log.debug("CDN {} checked. Latency is {} milliseconds", cdnInfo.getHost(), latency[i]);
		}
		// Integer millisecond average over all three slots.
		cdnInfo.setLatency(Duration
			.ofMillis(LongStream.of(latency).sum() / latency.length));
	    }
	    settings.setCdnInfoList(cdnInfoResponse.getCdnInfoList());
	    log.debug("CDN List:\n{}\nCompleted in {}\nNext refresh after {}",
		    getCdnInfoListToString(cdnInfoResponse.getCdnInfoList()), totalTimer.getElapsedTimeAsString(),
		    DurationFormatUtils.formatDurationHMS(REFRESH_CDN_INTERVAL.toMillis()));
	} catch (Exception e) {
	    log.warn("Can't detect optimal CDN in {}.\n{}.Message is '{}'", totalTimer.getElapsedTimeAsString(),
		    e.getClass().getSimpleName(), e.getMessage(), e);
	    // Rethrown so that getOptimalCDN, which calls this directly when the list is empty, sees
	    // the failure.
	    throw e;
	}
    }

    /**
     * Sorted by latency; a host without a latency counts as 5 seconds, so it appears after faster
     * probed hosts.
     */
    private String getCdnInfoListToString(Collection<CdnInfo> cdnInfoList) {
	return "[\n\t" + cdnInfoList.stream()
		.sorted(Comparator.comparing(cdn -> Optional.ofNullable(cdn.getLatency()).orElse(Duration.ofSeconds(5))))
		.map(CdnInfo::toString).collect(Collectors.joining("\n\t")) + "\n]";
    }

    /**
     * First step of getting a long token: the server returns a uuid and a challenge, which
     * refreshLongToken signs.
     */
    private AuthKeyResponse auth() {
	try {
	    return helper.getRequestForObject(new AuthKeyRequest());
	} catch (BaseServerException e) {
	    log.error("Can't execute auth {}.message is «{}»", e.getClass().getSimpleName(), e.getMessage());
	    throw e;
	}
    }

    /**
     * The long token is cached in settings. It is renewed only on request or when none is stored.
     */
    public String getLongToken(boolean fullRefresh) {
	if (fullRefresh || settings.getLongToken() == null) {
	    refreshLongToken();
	}
	return settings.getLongToken();
    }

    /**
     * The challenge is signed with the data embedded, stripped of the CMS markers, and sent with
     * the uuid. An INN is sent only when the shop INN differs from the certificate INN or the shop
     * INN is an individual's. Example: certificate A and shop B send B; A and A for a company send
     * null.
     */
    private void refreshLongToken() {
	try {
	    AuthKeyResponse auth = auth();
	    String signedData = new String(sign(auth.getData().getBytes(), false));
	    // substringBetween returns null when either marker is missing.
	    signedData = StringUtils.substringBetween(signedData, "-----BEGIN CMS-----\n", "\n-----END CMS-----");
	    String inn = null;
	    String ownINN = getCertificateINN();
	    String shopINN = cashSettings.getShopINN();
	    if (!StringUtils.equals(shopINN, ownINN) || InnValidator.validateIndividual(shopINN)) {
		inn = shopINN;
		log.info("Using a certificate by proxy with INN {}. Will be use an organization INN {}", ownINN,
			shopINN);
	    }
	    AuthSimpleSignInRequest request = new AuthSimpleSignInRequest(auth.getUuid(), signedData, inn);
	    settings.setLongToken(((AuthSimpleSignInResponse) helper.postRequestForObject(request)).getToken());
	} catch (CRPTException e) {
	    log.error("Can't refresh Token {}.message is «{}»", e.getClass().getSimpleName(), e.getMessage());
	    throw e;
	}
    }

    /**
     * Fetched lazily and then reused until a RefreshTokenException makes withRefreshToken renew
     * it.
     */
    private String getShortToken() {
	if (settings.getShortToken() == null) {
	    refreshShortToken();
	}
	return settings.getShortToken();
    }

    /**
     * Signs the shop INN rather than a server challenge. The mrd flag is true only when the
     * certificate INN is an individual's and the certificate has no ORGNIP. Token-device failures
     * become NeedShortTokenException without being logged; other failures are logged and rethrown.
     */
    public void refreshShortToken() {
	try {
	    String signedData = new String(sign(cashSettings.getShopINN().getBytes(), false));
	    signedData = StringUtils.substringBetween(signedData, "-----BEGIN CMS-----\n", "\n-----END CMS-----");
	    boolean mrdToken = InnValidator.validateIndividual(getCertificateINN()) && getCertificateORGNIP() == null;
	    PermissiveAccessRequest request = new PermissiveAccessRequest(settings.getCDNBaseURL(), signedData,
		    mrdToken);
	    settings.setShortToken(((PermissiveAccessResponse) helper.postRequestForObject(request)).getAccessToken());
	} catch (RutokenException e) {
	    throw new NeedShortTokenException();
	} catch (Exception e) {
	    log.error("Can't refresh Permissive Access Token {}.message is «{}»", e.getClass().getSimpleName(),
		    e.getMessage());
	    throw e;
	}
    }

    /**
     * Runs the call once; on RefreshTokenException it runs the refresher and tries exactly once
     * more. On the retry, CRPTException passes through and anything else, RutokenException
     * included, is wrapped in CRPTException. An exception thrown by the refresher itself leaves
     * this method as it is, because the sibling catch clauses do not apply to it.
     */
    private <T> T withRefreshToken(Callable<T> callable, Runnable refreshToken) throws CRPTException {
	try {
	    return callable.call();
	} catch (RefreshTokenException e) {
	    refreshToken.run();
	    try {
		return callable.call();
	    } catch (CRPTException ex) {
		throw ex;
	    } catch (Exception ex) {
		throw new CRPTException(ex.getMessage());
	    }
	} catch (CRPTException | RutokenException e) {
	    throw e;
	} catch (Exception e) {
	    throw new CRPTException(e.getMessage());
	}
    }

    /**
     * Serialises the document to JSON, signs exactly those bytes as a detached signature, creates
     * the document with the long token and then waits in validateDocumentStatus until it is
     * processed.
     */
    private void sendUniversalDocument(Object document, UniversalDocumentType documentType, CRPTProductGroup group,
	    BiConsumer<String, Double> progress) {
	try {
	    byte[] data = mapper.getMapper().writeValueAsBytes(document);
	    // Newlines are removed, so the signature is sent as one base64 line.
	    String signature = StringUtils.replace(
		    StringUtils.substringBetween(new String(sign(data, true)), "-----BEGIN CMS-----\n", "\n-----END CMS-----"),
		    "\n", "");
	    String docId = withRefreshToken(
		    () -> helper.postRequestForObject(new DocumentCreateRequest(getLongToken(false), group, data,
			    documentType, signature)),
		    this::refreshLongToken);
	    validateDocumentStatus(docId, group, progress);
	} catch (RutokenException e) {
	    log.error("Can't send Universal Document. {}.message is «{}»", e.getClass().getSimpleName(),
		    e.getMessage());
	    // Device errors become CRPTException with the flag true, the same constructor position
	    // where validateDocumentStatus passes response.canSkip().
	    throw new CRPTException(e.getMessage(), true);
	} catch (CRPTException e) {
	    log.error("Can't send Universal Document. {}.message is «{}»", e.getClass().getSimpleName(),
		    e.getMessage());
	    throw e;
	} catch (Exception e) {
	    log.error("Can't send Universal Document. {}.message is «{}»", e.getClass().getSimpleName(),
		    e.getMessage());
	    throw new CRPTException(e.getMessage());
	}
    }

    /**
     * Polls the document once a second until it leaves IN_PROGRESS or the configured timeout
     * passes. CHECKED_OK returns; a wrong status throws with the server's error text; any other
     * status ends the loop and the method returns normally. Every exception leaves as
     * CRPTException carrying the docId, except after a wrong status, where the docId is null.
     */
    public void validateDocumentStatus(String docId, CRPTProductGroup group, BiConsumer<String, Double> progress)
	    throws CRPTException {
	Duration statusTimeout = settings.getDocumentStatusTimeout();
	Timer timer = Timer.of(statusTimeout);
	long timeout = statusTimeout.getSeconds();
	String type = "UNKNOWN";
	DocumentStatus status = DocumentStatus.IN_PROGRESS;
	try {
	    // The first progress call shows the full timeout at 100 percent before any request is
	    // made.
	    progress.accept(V.L("Purchase.OpenTare.SendTareOpenDocument.Spinner.Check", timeout, timeout), 100.0);
	    do {
		try {
		    DocumentInfoResponse response = withRefreshToken(
			    () -> helper.getRequestForObject(new DocumentInfoRequest(getLongToken(false), docId, group)),
			    this::refreshLongToken);
		    status = response.getStatus();
		    type = response.getType();
		    if (status == DocumentStatus.CHECKED_OK) {
			return;
		    }
		    if (status.isWrong()) {
			throw new CRPTException(response.getErrorsDescription(), response.canSkip());
		    }
		} catch (CRPTException e) {
		    // A 404 means the document is not known yet. The status keeps its previous value,
		    // IN_PROGRESS at first, so polling continues.
		    if (e.getHttpStatus() != 404) {
			throw e;
		    }
		}
		if (timer.isExpired()) {
		    // Timeout is reported as HTTP 408 with the skip flag set. The outer catch rebuilds it
		    // with the docId kept, because the status is not a wrong one.
		    throw new CRPTException(
			    "Превышено ожидание изменения статуса документа в\u00a0«Честном\u00a0Знаке»",
			    408, true, docId);
		}
		// Elapsed time is read before the one-second sleep, so the progress shown lags about a
		// second behind.
		long elapsed = timer.getElapsed().getSeconds();
		ThreadUtils.sleep(Duration.ofSeconds(1));
		// Share of the timeout still left. Example: timeout 60 s, 15 s elapsed gives 75 percent
		// and shows 45 remaining seconds. Math.max keeps it from going below 0 after the timeout.
		double percent = Math.max(0, 100 - (double) (long) elapsed / (double) (long) timeout * 100);
		progress.accept(V.L("Purchase.OpenTare.SendTareOpenDocument.Spinner.Check", timeout - elapsed,
			timeout), percent);
	    } while (status == DocumentStatus.IN_PROGRESS);
	} catch (CRPTException e) {
	    throw new CRPTException(e.getMessage(), e.getHttpStatus(), e.canSkip(),
		    status.isWrong() ? null : docId);
	} catch (Exception e) {
	    throw new CRPTException(e.getMessage(), 400, false, docId);
	} finally {
	    log.debug("Document '{}' info has got in {}. Status is {}", type, timer.getElapsedTimeAsString(),
		    status);
	}
    }

    /**
     * Returns the KPP from settings when set. Otherwise it looks the KPP up by shop INN through
     * DaData and saves it in settings, so later calls need no request. Any failure other than
     * CRPTException is replaced by a generic CRPTException.
     */
    private String requestKPP(BiConsumer<String, Double> progress) {
	String kpp = cashSettings.getShopKPP();
	if (StringUtils.isNotEmpty(kpp)) {
	    return kpp;
	}
	try {
	    progress.accept(V.L("Purchase.OpenTare.SendTareOpenDocument.Spinner.RequestKPP"), -1.0);
	    Suggestion suggestion = dadata.requestSuggestionByInn(cashSettings.getShopINN());
	    if (suggestion == null || StringUtils.isEmpty(suggestion.getKpp())) {
		throw new CRPTException(
			"Невозможно получить КПП\nУкажите КПП в настройках кассы");
	    }
	    if (!StringUtils.equals(kpp, suggestion.getKpp())) {
		cashSettings.setShopKPP(kpp = suggestion.getKpp());
	    }
	    return kpp;
	} catch (CRPTException e) {
	    throw e;
	} catch (Exception e) {
	    throw new CRPTException("Невозможно определить КПП\nУкажите КПП в настройках кассы");
	}
    }

    /**
     * An INN is required. An individual's INN also needs a FIAS id, while a company's INN gets a
     * KPP, looked up if needed. An INN that passes neither validator goes on with both values
     * null. These checks throw before the report data is reset, so their exceptions carry no
     * report data.
     */
    public void sendOpenTareDocument(PurchaseEntity purchase, BiConsumer<String, Double> progress)
	    throws CRPTException {
	String inn = cashSettings.getShopINN();
	String kpp = null, fiasId = null;
	if (inn == null) {
	    throw new CRPTException("Не указан ИНН организации");
	}
	if (InnValidator.validateIndividual(inn)) {
	    fiasId = settings.getFiasId();
	    if (fiasId == null) {
		log.warn("Skip send OpenTare Document because FIAS ID not assigned for individual with INN {}", inn);
		throw new CRPTException(
				   "Не указан идентификатор ФИАС физического лица\n"
				+ "Настроить можно в меню «Настройка» → «Реквизиты\u00a0магазина» → «Идентификатор\u00a0ФИАС»");
	    }
	} else if (InnValidator.validateCompany(inn)) {
	    kpp = requestKPP(progress);
	}
	helper.initReportData("Запрос на подключения кеги к крану");
	try {
	    progress.accept(V.L("Purchase.OpenTare.SendTareOpenDocument.Spinner.Send.TareOpen"), -1.0);
	    WithdrawalDocument withdrawal = new WithdrawalDocument(inn, fiasId, purchase);
	    // A withdrawal built from the purchase takes precedence. The tap-connection document is
	    // sent only when there is nothing to withdraw, and nothing is sent when both are empty.
	    if (withdrawal.isNotEmpty()) {
		sendUniversalDocument(withdrawal, UniversalDocumentType.LK_RECEIPT, withdrawal.getGroup(), progress);
	    } else {
		OpenTareDocument document = new OpenTareDocument(inn, kpp, fiasId, purchase);
		if (document.isNotEmpty()) {
		    sendUniversalDocument(document, UniversalDocumentType.CONNECT_TAP, document.getGroup(), progress);
		}
	    }
	} catch (CRPTException e) {
	    throw e.setReportData(helper.getReportData());
	} catch (Exception e) {
	    throw new CRPTException(e.getMessage())
		    .setReportData(helper.getReportData());
	}
    }

    /**
     * Sends one document per beer product group and skips other groups. Failures are logged or
     * given report data but do not leave the method. The finally block always tries to record an
     * EGAIS write-off act for the same list, whatever happened with the marking server.
     */
    public void sendWithdrawalDocument(List<TareData> tareDataList, BiConsumer<String, Double> progress) {
	try {
	    if (tareDataList == null || tareDataList.isEmpty()) {
		log.warn("Skip send Withdrawal Document because tareDataList is empty");
		return;
	    }
	    String inn = cashSettings.getShopINN(), kpp = cashSettings.getShopKPP(), fiasId = null;
	    if (inn == null) {
		throw new CRPTException("Не указан ИНН организации");
	    }
	    if (InnValidator.validateIndividual(inn)) {
		fiasId = settings.getFiasId();
		if (fiasId == null) {
		    log.warn("Skip send Withdrawal Document because FIAS ID not assigned for individual with INN {}", inn);
		    throw new CRPTException(
			       "Не указан идентификатор ФИАС физического лица\n"
			    + "Настроить можно в меню «Настройка» → «Реквизиты\u00a0магазина» → «Идентификатор\u00a0ФИАС»");
		}
	    } else if (kpp == null) {
		throw new CRPTException("Не указан КПП юридического лица\n"
			+ "Настроить можно в меню «Настройка» → «Реквизиты\u00a0магазина» → «КПП»");
	    }
	    helper.initReportData("Запрос на списание остатков кеги");
	    progress.accept(V.L("Purchase.OpenTare.SendTareOpenDocument.Spinner.Send.WriteOff"), -1.0);
	    Map<CRPTProductGroup, List<TareData>> groups = tareDataList.stream().collect(Collectors.groupingBy(TareData::getGroup));
	    for (CRPTProductGroup group : groups.keySet()) {
		if (group.isBeer()) {
		    sendUniversalDocument(new WithdrawalDocument(inn, kpp, fiasId, groups.get(group)),
			    UniversalDocumentType.LK_RECEIPT, group, progress);
		}
	    }
	} catch (CRPTException e) {
	    e.setReportData(helper.getReportData());
	} catch (Exception e) {
	    CRPTException exception = new CRPTException(e.getMessage())
		    .setReportData(helper.getReportData());
	    log.warn("Can't send Withdrawal Document. {}.message is «{}»", exception.getClass().getSimpleName(),
		    exception.getMessage());
	} finally {
	    // This runs also after a validation exception or an early return. The callee returns at
	    // once for a null or empty list.
	    createEgaisWriteOffAct(tareDataList);
	}
    }

    /**
     * Single-item variant. It skips a null or non-beer item, rethrows failures, and, unlike the
     * list variant, records no EGAIS act.
     */
    public void sendWithdrawalDocument(TareData tareData, BiConsumer<String, Double> progress) {
	try {
	    if (tareData == null) {
		log.warn("Skip send Withdrawal Document because tareData not assigned");
		return;
	    }
	    if (tareData.getGroup().isNotBeer()) {
		log.warn("Skip send Withdrawal Document because tareData UnWithdrawable");
		return;
	    }
	    String inn = cashSettings.getShopINN(), kpp = cashSettings.getShopKPP(), fiasId = null;
	    if (inn == null) {
		throw new CRPTException("Не указан ИНН организации");
	    }
	    if (InnValidator.validateIndividual(inn)) {
		fiasId = settings.getFiasId();
		if (fiasId == null) {
		    log.warn("Skip send Withdrawal Document because FIAS ID not assigned for individual with INN {}", inn);
		    throw new CRPTException(
			       "Не указан идентификатор ФИАС физического лица\n"
			    + "Настроить можно в меню «Настройка» → «Реквизиты\u00a0магазина» → «Идентификатор\u00a0ФИАС»");
		}
	    } else if (kpp == null) {
		throw new CRPTException("Не указан КПП юридического лица\n"
				      + "Настроить можно в меню «Настройка» → «Реквизиты\u00a0магазина» → «КПП»");
	    }
	    helper.initReportData("Запрос на списание остатков кеги");
	    progress.accept(V.L("Purchase.OpenTare.SendTareOpenDocument.Spinner.Send.WriteOff"), -1.0);
	    sendUniversalDocument(new WithdrawalDocument(inn, kpp, fiasId, Collections.singletonList(tareData)),
		    UniversalDocumentType.LK_RECEIPT, tareData.getGroup(), progress);
	} catch (CRPTException e) {
	    e.setReportData(helper.getReportData());
	    throw e;
	} catch (Exception e) {
	    CRPTException exception = new CRPTException(e.getMessage())
		    .setReportData(helper.getReportData());
	    log.warn("Can't send Withdrawal Document. {}.message is «{}»", exception.getClass().getSimpleName(),
		    exception.getMessage());
	    throw e;
	}
    }

    /**
     * Wraps the tap data as one TareData and records the write-off act without contacting the
     * marking server.
     */
    public void createEgaisWriteOffAct(TapData tapData) {
	createEgaisWriteOffAct(Collections.singletonList(new TareData(tapData)));
    }

    /**
     * Builds a warehouse write-off act with one position for each item whose catalog product is a
     * ProductSpiritsEntity. It saves the act and hands it to the hub and ERP. Items not found in
     * the catalog or of another product type are dropped, and an act with no positions is not
     * saved.
     */
    private void createEgaisWriteOffAct(List<TareData> tareDataList) {
	if (tareDataList == null || tareDataList.isEmpty()) {
	    return;
	}
	UUID uuid = SettingsManager.getSettings(LicenseSettings.class).getUUID();
	// The act number ends with the last six characters of the license UUID, or six zeros when
	// there is none.
	String actNumberSuffix = uuid != null ? StringUtils.right(uuid.toString(), 6) : "000000";
	EgaisRestsAct act = new EgaisRestsAct();
	act.setActType(EgaisActType.WRITE_OFF_WAREHOUSE);
	act.setNumber(restsDAO.getNextActNumber(act.getActType().getType(), actNumberSuffix));
	act.setNote("Списание остатков кеги");
	act.setReplyId(UUID.randomUUID().toString());
	act.setDate(Now.localDateTime());
	act.setForceInArchive(true);
	act.setReason(TypeWriteOff.ПРОИЗВОДСТВЕННЫЕ_ПОТЕРИ.value());
	act.setChangeOwnerShip(WbChangeOwnershipType.NOT_CHANGE);
	// Position identities count from 1 and advance only for included products, so they are unique
	// keys for the toMap collector below.
	AtomicLong identity = new AtomicLong();
	act.getPositions().putAll(tareDataList.stream().map(tareData -> Optional.ofNullable(
		catalog.getGoodsByItem(tareData.getProductItem()))
		.filter(product -> product instanceof ProductSpiritsEntity)
		.map(product -> (ProductSpiritsEntity) product)
		.map(product -> {
		    EgaisRestsActPosition position = new EgaisRestsActPosition(act)
			    .setUnitType(EgaisUnitType.UNPACKED)
			    .setWriteOffMeasureType(WriteOffMeasureType.DECILITRES)
			    .setProductType(ProductType2.АП.value())
			    .setIdentity(String.valueOf(identity.incrementAndGet()))
			    .setFullName(product.getName())
			    .setShortName(product.getName())
			    .setAlcVolume(BigDecimal.valueOf(product.getVolume()))
			    .setCapacity(BigDecimal.valueOf(product.getAlcoholicContent().doubleValue()))
			    .setProductVCode(product.getAlcTypeCode().getAlcTypeCode())
			    .setQuantity(BigDecimalConverter.convertQuantity(tareData.getLeftAmount())
					    .divide(BigDecimal.TEN, RoundingMode.HALF_UP))
			    .setPrice(product.getFirstPriceBigDecimal());
		    // Only the first alcohol code is used. A failed EGAIS rests lookup is only logged, and
		    // the position is kept without form registration ids or producer.
		    product.getAlcCodes().stream().findFirst().ifPresent(alcCode -> {
			position.setAlcCode(alcCode);
			try {
			    restsDAO.searchByAlcCode(Collections.singleton(RestsType.WAREHOUSE), alcCode).stream()
				    .findFirst()
				    .ifPresent(egaisProduct -> position
					    .setInformF1RegId(egaisProduct.getForm1())
					    .setInformF2RegId(egaisProduct.getForm2())
					    .setProducer(egaisProduct.getProducer()));
			} catch (Exception searchEx) {
			    log.warn("Can't find product in EGAIS Rests on WAREHOUSE. {}.Message is '{}'",
				    searchEx.getClass().getSimpleName(), searchEx.getMessage());
			}
		    });
		    return position;
		}).orElse(null))
		.filter(Objects::nonNull)
		.collect(Collectors.toMap(EgaisRestsActPosition::getIdentity, Function.identity())));
	try {
	    if (act.getPositions().isEmpty()) {
		log.info("Writeoff act is empty. Highly likely tareDataList have non alcohol data only. Returning");
		return;
	    }
	    // Saved first so the act gets its database id before being handed to the hub and ERP.
	    RestsActEntity actEntity = new RestsActEntity(act);
	    restsDAO.saveAct(actEntity);
	    act.setId(actEntity.getId());
	    if (!act.isHubSent()) {
		// Each callback saves the act again with its own sent flag set, so hub and ERP delivery
		// are recorded independently.
		hub.sendInvoice(act, savedAct -> restsDAO.saveAct(new RestsActEntity((EgaisRestsAct) savedAct.setHubSent(true))));
	    }
	    if (!act.isErpSent()) {
		erp.sendInvoice(act, savedAct -> restsDAO.saveAct(new RestsActEntity((EgaisRestsAct) savedAct.setErpSent(true))));
	    }
	} catch (Exception e) {
	    log.warn("Can't save Writeoff act. {}.Message is '{}'", e.getClass().getSimpleName(), e.getMessage());
	}
    }

    /**
     * Uses the ESM connector when the fiscal printer is ESM-compatible and the connector is
     * available and checks codes; otherwise it queries the marking server. In both cases a
     * non-null result gets expiration data when requestExpireDuration is true. The debug log
     * covers only the marking-server path.
     */
    public CISInfo cisInfo(String inn, String exciseBarcode, boolean requestExpireDuration,
		    CRPTProductGroup crptProductGroup) throws CRPTException {
	boolean useCRPT = true;
	CISInfo result;
	if (fiscalPrinter != null && fiscalPrinter.isESMCompatible()
		&& esmConnector != null && esmConnector.isAvailable() && esmConnector.isCheckMarkCodes()) {
	    useCRPT = false;
            result = esmConnector.cisInfo(exciseBarcode, crptProductGroup);
	    if (result != null) {
            helper.initReportData(result.getReportData());
        }
        } else {
	    helper.initReportData("Запрос информации по коду маркировки"
		+ (requestExpireDuration ? " (подключение к крану)" : ""));
	    result = crptCisInfo(inn, exciseBarcode, crptProductGroup, true);
        }
	if (result != null && requestExpireDuration) {
        requestExpireDuration(result);
        }
	if (useCRPT) log.debug("Complete cis info for sale:\n{}", result);
	return result;
    }

    /**
     * Posts the code check to the lowest-latency CDN with the short token and the FN number of a
     * connected printer. A response without codes gives null. On a repeatable CRPTException it may
     * mark the host skipped for 15 minutes and retries once with canRepeat false, so getOptimalCDN
     * can choose another host. Otherwise a skippable error falls back to the local database and
     * any other error is rethrown.
     */
    private CISInfo crptCisInfo(String inn, String exciseBarcode, CRPTProductGroup crptProductGroup, boolean canRepeat)
		    throws CRPTException {
        StopTimer t = new StopTimer();
        CISInfo result = null;
	String cdn = null;
	CodesCheckResponse checkResult = null;
        try {
	    cdn = getOptimalCDN();
	    if (cdn != null) {
		String fnNumber = Optional.ofNullable(fiscalPrinter)
			.map(FiscalPrinter::getInfo)
			.filter(info -> info != FiscalPrinterInfo.NOT_CONNECTED)
			.map(FiscalPrinterInfo::getFnNumber)
			.orElse(null);
		String checkURL = cdn + "/api";
		checkResult = withRefreshToken(() -> helper.postRequestForObject(new CodesCheckRequest(
			checkURL, getShortToken(), inn, fnNumber, exciseBarcode)), this::refreshShortToken);
	    }
	    if (checkResult != null && !checkResult.getCodes().isEmpty()) {
		result = new CISInfo(checkResult, crptProductGroup);
            }
        } catch (CRPTException e) {
            log.warn("Can't validate CIS for sale. HTTP Status is {}. {}.message is «{}»", e.getHttpStatus(),
                    e.getClass().getSimpleName(), e.getMessage());
            if (canRepeat && e.isCanRepeat()) {
                if (e.needSkipFifteenMinutes()) {
                    LocalDateTime skipTillTime = Now.localDateTime().plusMinutes(15);
                    log.warn("For CDN {} set skip till {}", cdn, skipTillTime.format(CRPTSettings.TIME_FORMATTER));
                    settings.setCDNSkipTime(cdn, skipTillTime);
                }
                // Without the 15-minute mark, the retry may go to the same host again.
                result = crptCisInfo(inn, exciseBarcode, crptProductGroup, false);
            } else {
                e.setReportData(helper.getReportData());
                if (e.canSkip()) {
                    result = crptLocalModule.checkCisInLocalCRPTDatabase(exciseBarcode, crptProductGroup, e);
                } else {
                    throw e;
                }
            }
        } catch (Exception e) {
            log.warn("Can't validate CIS for sale. {}.message is «{}»", e.getClass().getSimpleName(),
                    e.getMessage(), e);
            throw new CRPTException(e.getMessage()).setReportData(helper.getReportData());
        } finally {
            // Written in finally, so every attempt is recorded, including the nested retry,
            // failures and null results.
            statisticLog.info("{}\t{}", CISInfo.toStatistic(exciseBarcode, result), DurationFormatUtils.formatDuration(t.getElapsed().toMillis(),
                    "HH:mm:ss,SSS"));
        }
        if (result == null) {
            return null;
        }
        return result.setReportData(helper.getReportData());
    }

    /**
     * Fills product name and expiration duration from the product card, found by GTIN with the
     * long token, only when sending documents to CRPT is enabled. Beer without an expiration
     * duration is treated as an error. All errors are logged only, leaving cisInfo unchanged.
     */
    private void requestExpireDuration(CISInfo cisInfo) {
        try {
	    if (egaisSettings.isSendDocsToCRPT()) {
            String gtin = cisInfo.getGtin();
		FullInfoResponse fullInfo = withRefreshToken(() -> helper.getRequestForObject(new FullInfoRequest(getLongToken(false), gtin)),
				this::refreshLongToken);
            Integer expirationDuration = fullInfo.getExpirationDuration();
            if (cisInfo.getProductGroup() == CRPTProductGroup.beer && expirationDuration == null) {
                throw new CRPTException("Не получена информация о сроке годности\nкеги после вскрытия");
            }
            cisInfo.setProductName(fullInfo.getGoodsName());
            cisInfo.setExpirationDuration(expirationDuration);
            }
        } catch (RutokenException e) {
		log.warn("Can't get tare after open expire fot CIS for sale. {}.message is «{}». Will return with empty expirationDuration",
                    e.getClass().getSimpleName(), e.getMessage());
        } catch (CRPTException e) {
            log.warn("Can't get tare after open expire fot CIS for sale. {}.message is «{}»",
                    e.getClass().getSimpleName(), e.getMessage());
        } catch (Exception e) {
            log.warn("Can't get tare after open expire fot CIS for sale. {}.message is «{}»",
                    e.getClass().getSimpleName(), e.getMessage(), e);
        }
    }

    /**
     * Clears skip times older than now and writes the list back. It then chooses the
     * lowest-latency host that is not skipped, then the lowest latency among all probed hosts, and
     * finally the base URL. Example: A 80 ms skipped and B 200 ms gives B; if both are skipped it
     * gives A; if none was probed it gives the base URL.
     */
    private String getOptimalCDN() {
        if (settings.getCdnInfoList().isEmpty()) {
            // A failed refresh here throws to crptCisInfo, where it is handled like any other
            // check failure.
            refreshCdnList();
        }
	final Collection<CdnInfo> cdnInfoList = settings.getCdnInfoList().values().stream().peek(cdn -> {
            if (cdn.getSkipTillTime() != null && Now.localDateTime().isAfter(cdn.getSkipTillTime())) {
                log.warn("For CDN {} clear till {} because more then 15 minutes have passed",
                        cdn.getHost(), cdn.getSkipTillTime().format(CRPTSettings.TIME_FORMATTER));
                cdn.setSkipTillTime(null);
            }
        }).collect(Collectors.toList());
	settings.setCdnInfoList(cdnInfoList);
	return cdnInfoList.stream()
		.filter(cdn -> cdn.getSkipTillTime() == null && cdn.getLatency() != null)
		.min(Comparator.comparing(CdnInfo::getLatency)).map(CdnInfo::getHost)
		.orElse(cdnInfoList.stream().filter(cdn -> cdn.getLatency() != null)
			.min(Comparator.comparing(CdnInfo::getLatency)).map(CdnInfo::getHost)
			.orElse(settings.getBaseURL()));
    }

    /**
     * Requests pages starting at 0 until the server reports no next page. The AtomicInteger gives
     * the lambda a counter it is allowed to change.
     */
    public List<MOD> requestFiasId() throws CRPTException {
        try {
	    List<MOD> result = new ArrayList<>();
            AtomicInteger page = new AtomicInteger();
            helper.initReportData("Запрос списка МОД");
            boolean hasNextPage;
            do {
		MODListResponse response = withRefreshToken(() -> helper.getRequestForObject(
			new MODListRequest(getLongToken(false), page.getAndIncrement())),
			this::refreshLongToken);
                result.addAll(response.getActualResult());
                hasNextPage = response.hasNextPage();
            } while (hasNextPage);
            return result;
        } catch (CRPTException e) {
            throw e.setReportData(helper.getReportData());
        } catch (Exception e) {
            throw new CRPTException(e.getMessage())
                    .setReportData(helper.getReportData());
        }
    }

    /**
     * Any failure of the direct request, not only CRPTException, switches to the hub, which
     * repeats the whole list.
     */
    public List<CISInfo> cisDisaggregation(String inn, List<String> barcodes, Consumer<Double> progress)
		    throws CRPTException {
        try {
	    return crptCisDisaggregation(inn, barcodes, progress);
        } catch (Exception e) {
	    return hub.cisDisaggregation(inn, barcodes, progress);
        }
    }

    /**
     * Returns info for each code followed by its nested codes, resolved recursively with the same
     * request. An empty list is the recursion's base case. Progress is reported only as 0 and 100,
     * and nested calls get a no-op progress consumer.
     */
    public List<CISInfo> crptCisDisaggregation(String inn, List<String> barcodes, Consumer<Double> progress)
		    throws CRPTException {
        progress.accept(0.0);
	List<CISInfo> result = new ArrayList<>();
        if (barcodes.isEmpty()) {
            progress.accept(100.0);
            return result;
        }
		CisesInfoResponse response = withRefreshToken(() -> helper.postRequestForObject(
			new CisesInfoRequest(getLongToken(false), barcodes)), this::refreshLongToken);
	List<CisInfoItem> wrongCisInfoList = Collections.emptyList();
	// Codes the server answered with an error are normalised by EdoUtils.checkBarcode and
	// requested once more in a single batch.
	List<String> wrongCisList = response.getCisInfo().stream()
		.filter(item -> item.getErrorCode() != null)
		.map(item -> EdoUtils.checkBarcode(item.getCisInfo().getRequestedCis()))
		.collect(Collectors.toList());
	if (!wrongCisList.isEmpty()) {
	    wrongCisInfoList = ((CisesInfoResponse) withRefreshToken(() -> helper.postRequestForObject(
		    new CisesInfoRequest(getLongToken(false), wrongCisList)), this::refreshLongToken)).getCisInfo();
	}
	for (CisInfoItem cisInfoItem : response.getCisInfo()) {
	    result.add(new CISInfo(inn, cisInfoItem));
	    result.addAll(crptCisDisaggregation(inn,
		    Optional.ofNullable(cisInfoItem.getCisInfo()).map(CisInfoData::getChild).orElse(Collections.emptyList()),
		    d -> {}));
	}
	// A second-round answer without an error replaces a DK_NOT_FOUND entry whose normalised code
	// equals the requested code, and adds its nested codes. If no such entry exists, removeIf is
	// false and the answer is ignored.
	for (CisInfoItem cisInfoItem : wrongCisInfoList) {
	    if (cisInfoItem.getErrorCode() == null && cisInfoItem.getCisInfo() != null &&
		    result.removeIf(item -> item.getStatus() == Status.DK_NOT_FOUND
			    && StringUtils.equals(EdoUtils.checkBarcode(item.getCis()), cisInfoItem.getCisInfo().getRequestedCis()))) {
		result.add(new CISInfo(inn, cisInfoItem));
		result.addAll(crptCisDisaggregation(inn,
			Optional.ofNullable(cisInfoItem.getCisInfo()).map(CisInfoData::getChild).orElse(Collections.emptyList()),
			d -> {}));
	}
        }
        progress.accept(100.0);
	return result;
    }

    /**
     * True when either the EDO setting or the ESM connector asks for mark-code checks on sale.
     */
    public boolean isCheckMarkCodeOnSale() {
        return edoSettings.isCheckMarkCodeOnSale() || esmConnector.isCheckMarkCodes();
    }
}
