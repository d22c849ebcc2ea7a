package ru.vallera.pos.fiscalprinter.pirit;

import java.time.Duration;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import org.apache.commons.lang3.BooleanUtils;
import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import ru.vallera.pos.InventoryOperationType;
import ru.vallera.pos.fiscalprinter.CheckDesign;
import ru.vallera.pos.fiscalprinter.FiscalPrinterPlugin;
import ru.vallera.pos.fiscalprinter.Font;
import ru.vallera.pos.fiscalprinter.Report;
import ru.vallera.pos.fiscalprinter.StartPrinterDevice;
import ru.vallera.pos.fiscalprinter.datastruct.documents.BankNote;
import ru.vallera.pos.fiscalprinter.datastruct.documents.BarCode;
import ru.vallera.pos.fiscalprinter.datastruct.documents.BarCodeType;
import ru.vallera.pos.fiscalprinter.datastruct.documents.Money;
import ru.vallera.pos.fiscalprinter.datastruct.documents.Text;
import ru.vallera.pos.fiscalprinter.exception.FiscalPrinterException;
import ru.vallera.pos.fiscalprinter.pirit.connector.IPiritConnector;
import ru.vallera.pos.fiscalprinter.pirit.connector.PiritDiscoverer;
import ru.vallera.pos.fiscalprinter.pirit.connector.packets.InDataPacket;
import ru.vallera.pos.fiscalprinter.pirit.connector.packets.OutDataPacket;
import ru.vallera.pos.fiscalprinter.pirit.models.AbstractStartPirit;
import ru.vallera.pos.fiscalprinter.pirit.models.EnvdDeviceWithFP;
import ru.vallera.pos.fiscalprinter.pirit.models.EnvdDeviceWithoutFP;
import ru.vallera.pos.fiscalprinter.pirit.models.FiscalDeviceWithFN;
import ru.vallera.pos.fiscalprinter.pirit.models.NonActivatedEnvdDeviceWithFP;
import ru.vallera.pos.fiscalprinter.pirit.models.StartNonFiscalizedPiritK;
import ru.vallera.pos.fiscalprinter.pirit.models.StartPiritK;
import ru.vallera.pos.fiscalprinter.pirit.models.VikiPrintTrainingMode;
import ru.vallera.pos.serial.StartModuleConfig;
import ru.vallera.pos.settings.CashSettings;
import ru.vallera.pos.settings.OfdSettings;
import ru.vallera.pos.settings.SettingsManager;
import ru.vallera.pos.start.VikiFiscalModel;
import ru.vallera.utils.BytesUtils;
import ru.vallera.viki.lang.V;
import ru.cynelin.start.configuration.Constants;

@SuppressWarnings("squid:S1192")
public class StartPirit implements FiscalPrinterPlugin {
    private static final Logger log = LoggerFactory.getLogger(StartPirit.class);

    private final static Double PRICE_FACTOR = 100.00;

    private final CashSettings cashSettings = SettingsManager.getSettings(CashSettings.class);
    private final OfdSettings ofdSettings = SettingsManager.getSettings(OfdSettings.class);

    private final Map<Font, Integer> fontMetrics = new HashMap<>();
    private AbstractStartPirit pirit;
    private PiritInfo piritInfo;

    private String port = "COM1";

    @Nullable
    private IPiritConnector pcUnsafe;
    private PiritAgent pa;
    private PiritConfig piritConfig;

    public boolean startIfConfigured(long detectTimeout) throws FiscalPrinterException {
        return new PiritDiscoverer(this).startPirit(getPort());
    }

    @Override
    public void startDevice(StartPrinterDevice startPrinterDevice) throws FiscalPrinterException {
        startDevice(startPrinterDevice, false);
    }

    /**
     * Соединяется с кассой и инициализирует ее
     *
     * @param resetIfError - если true- пробуем перезагрузить кассу при возникновении ошибки
     */
    public void startDevice(StartPrinterDevice startPrinterDevice, boolean resetIfError) throws FiscalPrinterException {
        try {
            if (startPrinterDevice.isNotSupportedFirmware()) {
                throw new FiscalPrinterException("Неподдерживаемая модель ККТ");
            }
            setPort(startPrinterDevice.getPort());
            connectToPirit(getPort(), startPrinterDevice.isDisablePing(), startPrinterDevice.getBaudRate());
            restartPirit(getPiritConnectorSafe(), startPrinterDevice.isOnFactoryStart(), resetIfError);
        } catch (FiscalPrinterException fpe) {
            // Device exceptions pass through unchanged, and anything else is wrapped so callers
            // see only FiscalPrinterException.
            throw fpe;
        } catch (Exception e) {
            throw new FiscalPrinterException(e);
        }
    }

    @Override
    public StartPrinterDevice getAvailableDevice(List<String> availablePorts, boolean disablePing, int baudRate) {
        log.info("Search device on available ports {}", availablePorts);
        // Null ports are skipped. The first port that yields a device wins, and null means no port
        // did.
        for (String port : availablePorts) {
            if (port == null) {
                continue;
            }
            StartPrinterDevice device = getDeviceForPort(port, disablePing, baudRate);
            if (device != null) {
                return device;
            }
        }
        return null;
    }

    /**
     * Повторно считывает информацию о кассе и закрывает незавершенные документы
     */
    private void restart(IPiritConnector pc) throws FiscalPrinterException {
        // This only rereads info and settles the open document. The agent, config and model object
        // from the last full start are kept.
        piritInfo = getPiritInfo(pc);
        startWorkIfRequired(pc);
        closeOrAnnulDocumentIfRequired(pc, false);
    }

    /**
     * Процедуры инициализации кассы
     */
    private void restartPirit(IPiritConnector pc) throws FiscalPrinterException {
        restartPirit(pc, false, false);
    }

    /**
     * The order matters: pa needs piritInfo, getPiritInstance hands pa to the model, and
     * setKktParameters reads pirit for font widths, so pirit must be assigned before it.
     */
    private void restartPirit(IPiritConnector pc, boolean onFactoryStart, boolean resetIfError) throws FiscalPrinterException {
        piritInfo = getPiritInfo(pc);
        pa = new PiritAgent(pc, piritInfo);

        startWorkIfRequired(pc);

        piritConfig = new PiritConfig(pc, piritInfo);

        pirit = getPiritInstance();

        log.debug("Pirit model on restart: {}", pirit.getClass().getCanonicalName());

        // The firmware upgrade check is skipped on factory start. Otherwise it aborts before any
        // open document is touched or parameters are written.
        if (!onFactoryStart
                && piritInfo.getFirmware().isNeedUpgrade()) {
            throw new FiscalPrinterException(V.L("Status.NeedUpdateKKT"));
        }

        closeOrAnnulDocumentIfRequired(pc, resetIfError);

        setKktParameters();

        pirit.initFpCounters();

        //При выполнении команды на заводе, настроечные параметры не устанавливаются
        if (!onFactoryStart) {
            checkShopSettings();
        }

        // таймаут на выполнение Команды 0x79
        if (piritInfo.useFN() && piritInfo.useFfd12()) {
            // The 5 s default is only used in the log message. If reading the table setting fails,
            // the MARKED_CODE read timeout is left as it was. A setting of 10 gives a 12 s read
            // timeout.
            Duration timeout = Duration.ofSeconds(5);
            try {
                timeout = Duration.ofSeconds(piritConfig.getIntValueTableSettings(PiritConfigParameter.OISM_TIMEOUT));
                // повышаем на 2 секунды
                Command.MARKED_CODE.setReadTimeOut(timeout.plusSeconds(2));
            } catch (Exception e) {
                log.warn("Can't set ReadTimeOut {} for Command.MARKED_CODE(0x79). Exception is «{}»", timeout, e.getMessage());
            }
        }
    }

    //Реквизиты магазина берутся из настроек ККТ
    private void checkShopSettings() {
        // The INN is taken from the device only when none is set, but organization and address are
        // always overwritten from the device config.
        if (cashSettings.getShopINN() == null) {
            cashSettings.setShopINN(piritInfo.getINN());
        }
        cashSettings.setShopOrganization(piritConfig.getShopOrganization());
        cashSettings.setShopAddress(piritConfig.getShopAddress());
        // The payment place is filled only if it is unset, and only in FN or training mode.
        if ((piritInfo.useFN() || piritInfo.isTrainingMode()) && cashSettings.getPaymentPlace() == null)
            cashSettings.setPaymentPlace(piritConfig.getPaymentPlace());
    }

    /**
     * Firmware with new registration is asked for the width. If that request fails, the fixed
     * table below is used instead. On wide paper SMALL gives 55, and on narrow paper it gives 40.
     */
    private int computeFontWidth(@NotNull Font font) {
        if (piritInfo.getFirmware().isNewRegistration()) {
            try {
                return getPiritConnectorSafe().sendRequest(Command.GET_INFO, new OutDataPacket(18).putIntValue(font.getAttribute())).getIntValue(1);
            } catch (Exception e) {
                log.warn("Can't detect width for Font {}. Exception is {}", font, e.getMessage());
            }
        }
        // DEFAULT maps to the model's slip font only for the table lookup. The device query above
        // sends the font's own attribute.
        Font fnt = font == Font.DEFAULT ? pirit.getPiritModel().getCapabilities().getSlipFont() : font;

        final int MAX_CHAR_ROW = 42;
        final int MAX_CHAR_ROW_DOUBLE_WIDTH = 20;
        final int MAX_CHAR_ROW_NARROW = 30;
        final int MAX_CHAR_ROW_DOUBLE_WIDTH_NARROW = 15;
        final int MAX_CHAR_ROW_SMALL = 55;
        final int MAX_CHAR_ROW_SMALL_NARROW = 40;

        switch (fnt) {
            case SMALL:
                return piritInfo.isWidePaper() ? MAX_CHAR_ROW_SMALL : MAX_CHAR_ROW_SMALL_NARROW;
            case DOUBLEWIDTH:
            case DOUBLE:
                return piritInfo.isWidePaper() ? MAX_CHAR_ROW_DOUBLE_WIDTH : MAX_CHAR_ROW_DOUBLE_WIDTH_NARROW;
            default:
                return piritInfo.isWidePaper() ? MAX_CHAR_ROW : MAX_CHAR_ROW_NARROW;
        }
    }

    private void setKktParameters() throws FiscalPrinterException {
        piritConfig.setCheckNumerationByCash(true); // сплошная нумерация
        piritConfig.setRoundTaxesAfterAllPositionsAndDiscounts(true);

        piritConfig.setAutoWithdrawal(false);

        piritConfig.setUseCashDrawerMoneyControl(false);
        piritConfig.setOpenCashDrawerByCash();
        piritConfig.setAutoPrintControlTape(false);
        piritConfig.setTakeIntoAccountDocumentsCancelledOnRestart(false);
        piritConfig.setUseSmallerLineHeightPrintMode(true);
        piritConfig.setPrintIncrementalResults(true);
        piritConfig.setPrintDeferResults(getInfo().getFirmware().isDeferSupported());
        piritConfig.setPrintPurchaseOnZReport(piritInfo.useFN() || piritInfo.isTrainingMode());
        piritConfig.setNotPrintDocumentsOnCheckRibbon(false);
        piritConfig.setFontSubstitution(0);
        piritConfig.setTimeZone(cashSettings.getFFDTimeZone());

        // This runs before widths are measured, so the measurements follow any design reset it
        // makes.
        fixFonts();
        // putIfAbsent keeps widths already cached. This map is never cleared, so widths computed
        // on an earlier start survive a restart.
        Arrays.stream(Font.values())
                .forEach(font -> fontMetrics.putIfAbsent(font, computeFontWidth(font)));


        if (piritInfo.useFN() || piritInfo.isTrainingMode()) {//режим ОФД
            if (piritInfo.getFirmware().isWiFiSupported() && piritInfo.hasWiFiHardware()) {
                // Documents are sent over Wi-Fi only when the port name starts with "WIFI",
                // ignoring case.
                piritConfig.setSendDocumentsWiFi(StringUtils.startsWithIgnoreCase(getPort(), "WIFI"));//если касса подключена через Wi-Fi
            }
            piritConfig.setOfdPrintQRCode(true); // печатаем QR код ОФД
            // на зарегистрированном устройстве с пустым адресом ОФД берем адрес и порт из настроек
            if (piritInfo.getFirmware().isNewDocumentsFormat() && piritInfo.isFNRegistered()) {
                try {
                    // The OFD address is filled only when the device has none. The host is set
                    // only if it is non-null, and the port only if it is positive. Failures are
                    // logged and startup goes on.
                    if (StringUtils.isBlank(piritConfig.getOfdHost())) {
                        String providerHost = ofdSettings.getProviderHost();
                        int providerPort = ofdSettings.getProviderPort();
                        log.warn("Ofd host is empty on registered device, will set {}:{}", providerHost, providerPort);
                        if (providerHost != null) piritConfig.setOfdHost(providerHost);
                        if (providerPort > 0) piritConfig.setOfdPort(providerPort);
                    }
                } catch (Exception e) {
                    log.warn("Unable to set ofd host and port", e);
                }
            }
            try {
                // The OKP address depends on whether the FN is a test one. Failures here are only
                // logged.
                if (!piritInfo.isTestFN()) {
                    setOkpHost("prod01.okp-fn.ru");
                    setOkpPort(26101);
                } else {
                    setOkpHost("test.okp.atlas-kard.ru");
                    setOkpPort(31101);
                }
            } catch (Exception e) {
                log.warn("Can't set OKP address on start. Exception is {}", e.getMessage());
            }
            int TIMER_FN = Integer.parseInt(StartModuleConfig.getPluginKeyValue(Constants.FISCAL_PRINTER, Constants.VIKI_PRINT, "TIMER_FN", "3"));
            // Out-of-range values are clamped, so 1 becomes 3 and 100 becomes 60. A non-numeric
            // value makes parseInt throw, which aborts startup.
            TIMER_FN = Math.min(Math.max(TIMER_FN, 3), 60);
            int TIMER_C = Integer.parseInt(StartModuleConfig.getPluginKeyValue(Constants.FISCAL_PRINTER, Constants.VIKI_PRINT, "TIMER_C", "12"));
            // The same clamping applies here to the range 12..3600.
            TIMER_C = Math.min(Math.max(TIMER_C, 12), 3600);

            piritConfig.setTimers(TIMER_FN, TIMER_C);
            // toBooleanObject returns null for text it does not recognise as true or false, so
            // this argument can be null.
            piritConfig.setUsePacketMode(
                    BooleanUtils.toBooleanObject(
                            StartModuleConfig.getPluginKeyValue(Constants.FISCAL_PRINTER, Constants.VIKI_PRINT, "PACKET_MODE", "True")
                    )
            );

            // The clamped values are written back so the stored plugin settings match what the
            // device received.
            StartModuleConfig.setPluginKeyValue(Constants.FISCAL_PRINTER, Constants.VIKI_PRINT, "TIMER_FN", String.valueOf(TIMER_FN));
            StartModuleConfig.setPluginKeyValue(Constants.FISCAL_PRINTER, Constants.VIKI_PRINT, "TIMER_C", String.valueOf(TIMER_C));

            setCheckDesign();
            // This writes only when result printing is off, so an enabled setting is not
            // rewritten.
            if (!isPrintKMResult()) {
                setPrintKMResult(true);
            }
        }
    }

    private void fixFonts() {
        boolean isSupported = false;
        try {
            InDataPacket response = getPiritConnectorSafe().sendRequest(Command.GET_SERVICE_INFO, 17);
            // Support counts only if the text after "= " in field 7 equals "Yes", ignoring case. A
            // missing field or a failed request counts as unsupported, and the design is forced to
            // STANDARD.
            isSupported = Optional.ofNullable(response.getStringValueNull(7))
                    .map(s -> StringUtils.substringAfter(s, "= "))
                    .map(s -> StringUtils.equalsIgnoreCase(s, "Yes"))
                    .orElse(false);
        } catch (Exception e) {
            log.warn("Can't detect support of  8x19 & 9x19 font. {}.Message is '{}'", e.getClass().getSimpleName(), e.getMessage());
        }

        if (!isSupported && piritConfig.getDesignNumber() != CheckDesign.STANDARD.getNumber()) {
            piritConfig.setDesignNumber(CheckDesign.STANDARD.getNumber());
        }
    }

    private void setCheckDesign() {
        // Only EXTRA_COMPACT is ever downgraded, and any other design is left as configured.
        if (getCheckDesign() == CheckDesign.EXTRA_COMPACT) {
            final VikiFiscalModel model = getInfo().getFiscalModel();
            if (model.isVikiPrint80()) {// модель для ленты 80 мм., но используется узкая лента
                if (isUseNarrowPaper() && !isExtraCompactDesignWithNarrowPaperSupported()) {
                    setCheckDesign(CheckDesign.STANDARD);
                }
            } else if (model.isVikiPrint57()) {
                if (!isExtraCompactDesignWithNarrowPaperSupported()) {
                    setCheckDesign(CheckDesign.STANDARD);
                }
            } else {//остальные не умеют ужатый, только стандартный
                setCheckDesign(CheckDesign.STANDARD);
            }
        }
    }

    /**
     * Before the first connection there is no config, so STANDARD is reported.
     */
    public CheckDesign getCheckDesign() throws FiscalPrinterException {
        return piritConfig != null
                ? CheckDesign.ofNumber(piritConfig.getDesignNumber())
                : CheckDesign.STANDARD;
    }

    /**
     * Before the first connection this does nothing.
     */
    public void setCheckDesign(@NotNull CheckDesign fontDesign) throws FiscalPrinterException {
        if (piritConfig != null) {
            piritConfig.setDesignNumber(fontDesign.getNumber());
        }
    }

    /**
     * This throws instead of returning null, so callers never get a missing connector.
     */
    private IPiritConnector getPiritConnectorSafe() throws FiscalPrinterException {
        if (pcUnsafe != null) {
            return this.pcUnsafe;
        }
        throw new FiscalPrinterException(ResBundleFiscalPrinterPirit.getString("FR_NOT_CONNECTED"));
    }

    private void closeOrAnnulDocument(IPiritConnector pc) throws FiscalPrinterException {
        InDataPacket dp = pc.sendStatusRequest();

        // When bit 0 of the first status value is set, work is started first, so the close or
        // annul below runs on a started device.
        if (BytesUtils.hasBit(dp.getIntValue(1), 0)) {
            pa.startWork(getDate(pc));
        }

        // флаги состояния текущего документа
        long stateDocument = dp.getLongValue(2);
        // Bit 0x80 is tested before the low five bits, so a flagged document is closed rather than
        // annulled: 0x81 closes, 0x01 annuls, 0x00 leaves the device untouched.
        if ((stateDocument & 0x80L) != 0) {
            closeDocument(pc, true);
        } else if ((stateDocument & 0x1fL) != 0) {
            annulCheck(pc);
        }
    }

    @Override
    public void stop() {
        try {
            // The field is cleared only after close succeeds. If close throws, the connector stays
            // set.
            if (pcUnsafe != null) {
                pcUnsafe.close();
                pcUnsafe = null;
            }
        } catch (Exception e) {
            log.error("Unable to stop Pirit", e);
        }
    }

    /**
     * Принудительно завершает обмен с кассой и освобождает коммуникационный канал
     */
    public void forceStop() {
        try {
            if (pcUnsafe != null) {
                pcUnsafe.forceStop();
                pcUnsafe = null;
            }
        } catch (Exception e) {
            log.error("Unable to stop Pirit", e);
        }
    }

    @SuppressWarnings("unused")
    public void postProcessNegativeScript() throws FiscalPrinterException {
        restart(getPiritConnectorSafe());
    }

    public void printMoneyDocument(Money money, Long lastDBKpk) throws FiscalPrinterException {
        IPiritConnector pc = getPiritConnectorSafe();

        try {
            // Ribbon printing is turned off only for this document, and the finally block turns it
            // back on even when printing fails.
            if (money.notPrintDocument()) {
                piritConfig.setNotPrintDocumentsOnCheckRibbon(true);
            }

            openMoneyDocument(pc, money);

            if (money.getOperationType() == InventoryOperationType.CASH_IN) {
                long totalSum = 0;
                StringBuilder row = new StringBuilder();
                Text text = new Text();
                for (BankNote bankNote : money.getBankNotes()) {
                    row.setLength(0);
                    // Values are in kopecks: 12345 prints as "123.45", right-aligned in 15
                    // characters, with "RUB" right-aligned in 10 characters. Longer text is cut to
                    // those widths.
                    row.append(String.format("%10.10s", "RUB"))
                            .append(String.format("%15.15s", bankNote.getValue() / PRICE_FACTOR.longValue() + "." + String.format("%02d", bankNote.getValue() % PRICE_FACTOR.longValue())));
                    text.setValue(row.toString());
                    putRequisite(pc, text);
                    totalSum += bankNote.getValue();
                }
                // The total is also in kopecks, so 12345 is sent as 123.45.
                OutDataPacket dp = new OutDataPacket(ResBundleFiscalPrinterPirit.getString("PD_SUM_CASH_IN_OUT") + "RUB").putDoubleValue(totalSum / PRICE_FACTOR);
                pc.sendRequest(Command.ADD_MONEY_IN_OUT, dp, isUsePacketMode());
            } else {
                fiscalMoneyDocument(pc, money);
            }

            closeDocument(pc, true);
        } catch (FiscalPrinterException fpe) {
            throw fpe;
        } catch (Exception e) {
            throw new FiscalPrinterException(e);
        } finally {
            if (money.notPrintDocument()) {
                piritConfig.setNotPrintDocumentsOnCheckRibbon(false);
            }
        }
    }

    public void printZReport(Report report, boolean printDocument) throws FiscalPrinterException {
        printZReport(getPiritConnectorSafe(), report, printDocument);
    }

    private void printZReport(IPiritConnector pc, Report report, boolean printDocument) throws FiscalPrinterException {
        try {
            // When the report should not be printed, ribbon printing is off only for this call,
            // and finally restores it.
            if (!printDocument) {
                piritConfig.setNotPrintDocumentsOnCheckRibbon(true);
            }

            pc.sendRequest(Command.PRINT_Z_REPORT, new OutDataPacket(pa.getCashierName(report.getShiftOpener())));

            pirit.afterZReport();
        } catch (FiscalPrinterException fpe) {
            // On a device error the shift is force-closed if it is still open, afterZReport still
            // runs, and the error is not rethrown to the caller.
            if (isShiftOpen()) {
                pc.sendRequest(Command.FORCE_CLOSE_SHIFT);
            }
            pirit.afterZReport();
            return;
        } catch (Exception e) {
            throw new FiscalPrinterException(e);
        } finally {
            if (!printDocument) {
                piritConfig.setNotPrintDocumentsOnCheckRibbon(false);
            }
        }
    }

    private String tailorBarcodeValueToMaxLength(BarCode barCode) {
        // Only QR codes are cut to the model's maximum length, and other barcode types pass
        // unchanged.
        return (barCode.getType() == BarCodeType.QR)
                ? StringUtils.left(barCode.getValue(), pirit.getPiritModel().getCapabilities().getMaxQRCodeLength())
                : barCode.getValue();
    }

    public int getMaxCharRow() {
        return pirit.getPiritModel().getCapabilities().getMaxWidth();
    }

    /**
     * Widths are computed once per font and then served from the map.
     */
    public int getMaxCharRow(Font font) {
        return fontMetrics.computeIfAbsent(font, this::computeFontWidth);
    }

    public Font getSlipFont() {
        return pirit.getPiritModel().getCapabilities().getSlipFont();
    }

    /**
     * Информация о Pirit
     */
    private PiritInfo getPiritInfo(IPiritConnector pc) throws FiscalPrinterException {
        PiritInfo piritInfo = new PiritInfo(pc);
        log.info("{}", piritInfo);
        return piritInfo;
    }

    private AbstractStartPirit getPiritInstance() throws FiscalPrinterException {
        AbstractStartPirit result;
        // The model class depends on device type, FN use and mode, checked in this order. pa must
        // already be set because it is handed to the chosen model.
        if (getCurrentPiritInfo().isFiscalDevice()) {
            if (getCurrentPiritInfo().useFN()) {
                result = new FiscalDeviceWithFN();
            } else if (getCurrentPiritInfo().isFiscalMode()) {
                result = new StartPiritK();
            } else if (getCurrentPiritInfo().isTrainingMode()) {
                result = new VikiPrintTrainingMode();
            } else {
                result = new StartNonFiscalizedPiritK();
            }
        } else {
            if (getCurrentPiritInfo().getModel().getCapabilities().isEnvdDeviceWithFP()) {
                if (getCurrentPiritInfo().isFiscalMode()) {
                    result = new EnvdDeviceWithFP();
                } else {
                    result = new NonActivatedEnvdDeviceWithFP();
                }
            } else {
                result = new EnvdDeviceWithoutFP();
            }
        }

        result.setPiritAgent(pa);
        result.setModel(getCurrentPiritInfo().getModel());
        return result;
    }

}
