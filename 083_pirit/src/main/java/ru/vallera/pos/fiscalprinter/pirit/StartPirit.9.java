package ru.vallera.pos.fiscalprinter.pirit;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

import javax.imageio.ImageIO;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.vallera.pos.CashErrorType;
import ru.vallera.pos.CashException;
import ru.vallera.pos.fiscalprinter.FiscalPrinterInfo;
import ru.vallera.pos.fiscalprinter.FiscalPrinterPlugin;
import ru.vallera.pos.fiscalprinter.Font;
import ru.vallera.pos.fiscalprinter.NotificationsStatus;
import ru.vallera.pos.fiscalprinter.OISMMemoryStatus;
import ru.vallera.pos.fiscalprinter.OISMStatus;
import ru.vallera.pos.fiscalprinter.ValidateInOISMMode;
import ru.vallera.pos.fiscalprinter.exception.FiscalPrinterException;
import ru.vallera.pos.fiscalprinter.exception.MarkCodeValidationException;
import ru.vallera.pos.fiscalprinter.marked.CheckReason;
import ru.vallera.pos.fiscalprinter.marked.CheckResult;
import ru.vallera.pos.fiscalprinter.pirit.connector.IPiritConnector;
import ru.vallera.pos.fiscalprinter.pirit.connector.packets.InDataPacket;
import ru.vallera.pos.fiscalprinter.pirit.connector.packets.OutDataPacket;
import ru.vallera.pos.fiscalprinter.pirit.models.AbstractStartPirit;
import ru.vallera.pos.start.StartConstants;
import ru.vallera.utils.BytesUtils;
import ru.vallera.viki.lang.V;
import ru.cynelin.semver.Version;
import ru.cynelin.start.configuration.DebugUtils;
import ru.cynelin.start.services.comproxy.ServiceState;
import ru.cynelin.utils.time.StopTimer;

public class StartPirit implements FiscalPrinterPlugin {

    private static final Logger log = LoggerFactory.getLogger(StartPirit.class);

    private final Map<Font, Integer> fontMetrics = new HashMap<>();

    private AbstractStartPirit pirit;
    private PiritInfo piritInfo;
    private PiritConfig piritConfig;
    private ServiceState state = getServiceState();

    @Override
    public BufferedImage putLogo(byte[] image) {
        try {
            // ImageIO.read returns null for an unreadable format. The size check then fails, and
            // the error is wrapped into FiscalPrinterException below.
            BufferedImage bmp = ImageIO.read(new ByteArrayInputStream(image));
            int imageWidth = getLogoWidth();
            int imageHeight = getLogoHeight();
            // The image must match the printer size exactly: width from the model capabilities,
            // height fixed at 88. It is never scaled.
            if (bmp.getWidth() != imageWidth || bmp.getHeight() != imageHeight) {
                throw new FiscalPrinterException(V.L("Settings.SaleRules.PutLogo.Error",
                        imageWidth, imageHeight, bmp.getWidth(), bmp.getHeight()));
            }

            // Писать в файл нужно только из режима отладки
            if (DebugUtils.isDevelopMode()) {
                ImageIO.write(bmp, "BMP", StartConstants.LOG.resolve("image_original.bmp").toAbsolutePath().toFile());
            }

            BufferedImage result = bitmapImage(bmp);

            // Писать в файл нужно только из режима отладки
            try (ByteArrayOutputStream stream = new ByteArrayOutputStream()) {
                ImageIO.write(result, "BMP", stream);
                byte[] imgData = stream.toByteArray();
                if (DebugUtils.isDevelopMode()) {
                    FileUtils.writeByteArrayToFile(StartConstants.LOG.resolve("image_result.bmp").toAbsolutePath().toFile(), imgData);
                }

                // Добавляем в начале 1 байт (27)
                byte[] data = ByteBuffer.allocate(imgData.length + 1).put((byte) 27).put(imgData).array();

                IPiritConnector pc = getPiritConnectorSafe();
                // The old logo is removed before the new one is sent.
                pc.sendRequest(Command.REMOVE_LOGO);
                pc.sendBinaryRequest(Command.SET_LOGO, new OutDataPacket(data.length), data);
            }

            return result;
        } catch (CashException e) {
            throw e;
        } catch (Exception e) {
            throw new FiscalPrinterException(e);
        }
    }

    private BufferedImage bitmapImage(BufferedImage image) {
        // TYPE_BYTE_BINARY is one bit per pixel, so drawing into it reduces every colour to black
        // or white.
        BufferedImage bufferedImage = new BufferedImage(image.getWidth(), image.getHeight(), BufferedImage.TYPE_BYTE_BINARY);
        Graphics2D graphics = bufferedImage.createGraphics();
        graphics.drawImage(image, 0, 0, null);
        return bufferedImage;
    }

    @Override
    public void removeLogo() {
        IPiritConnector pc = getPiritConnectorSafe();
        pc.sendRequest(Command.REMOVE_LOGO);
    }

    @Override
    public boolean allowLogo() {
        // A direct connection always allows a logo. Through ComProxy it needs version 2.4 or later
        // and a non-TCP port, and an unknown version means no.
        if (!getInfo().isUseComProxy()) {
            return true;
        }

        final boolean comProxySupport = Optional.ofNullable(getInfo().getComProxyVersion())
                .map(v -> v.compareTo(Version.of(2, 4)) >= 0)
                .orElse(false);
        return !StringUtils.startsWithIgnoreCase(getPort(), "TCP") && comProxySupport;
    }

    @Override
    public int getLogoWidth() {
        try {
            return pirit.getPiritModel().getCapabilities().getImageWidth();
        } catch (Exception e) {
            throw new FiscalPrinterException(e);
        }
    }

    @Override
    public int getLogoHeight() {
        return 88;
    }

    @Override
    public String validateMarkCode(
            String markCode, int tag_2003, long quantity, int partialContent,
            ValidateInOISMMode validateInOISMMode, int measureTag
    ) {
        // A missing OISM status counts as below 50 percent, so only an explicit OVERLOAD stops the
        // check.
        if (Optional.ofNullable(getOISMStatus()).map(OISMStatus::getMemoryStatus).orElse(OISMMemoryStatus.LESS_THEN_50) == OISMMemoryStatus.OVERLOAD) {
            throw new FiscalPrinterException(OISMMemoryStatus.OVERLOAD.getDialogMessage(), CashErrorType.NOT_CRITICAL_ERROR_WITHOUT_REPEAT);
        }

        FiscalPrinterInfo info = getInfo();
        // The ComProxy version is enforced only while the service state read at construction is
        // RUNNING. An unknown version does not block the check.
        if (state == ServiceState.RUNNING && Optional.ofNullable(info.getComProxyVersion()).map(v -> v.lt(Version.of(2, 4, 15))).orElse(false)) {
            throw new FiscalPrinterException(V.L("ComProxy.WrongVersion"), CashErrorType.NOT_CRITICAL_ERROR);
        }

        IPiritConnector pc = getPiritConnectorSafe();
        // Subcommand 1 of MARKED_CODE checks a code. Subcommands 2, 3 and 11 below accept a code,
        // clear saved codes and read notification counters.
        OutDataPacket outDataPacket = new OutDataPacket(1)
                .putStringValueAndMask(markCode)
                .putIntValue(0)
                .putIntValue(tag_2003);
        // A fractional quantity is sent as a text "quantity/partialContent" only for measure tag
        // 0. Every other case sends the scaled quantity as a number.
        if (measureTag == 0 && partialContent > 0) {
            outDataPacket.putStringValue(quantity / COUNT_FACTOR.doubleValue() + "/" + partialContent);
        } else {
            outDataPacket.putDoubleValue(quantity / COUNT_FACTOR);
        }

        outDataPacket.putIntValue(measureTag).putIntValue(validateInOISMMode.getMode());

        StopTimer t = new StopTimer();
        InDataPacket inDataPacket = pc.sendRequest(Command.MARKED_CODE, outDataPacket);

        Integer result = inDataPacket.getIntValueNull(1);
        Integer reason = inDataPacket.getIntValueNull(2);

        if (result == null || reason == null) {
            log.error("Wrong response: result={}, reason={}", result, reason);
            throw new CashException("Некорректный ответ принтера");
        }

        // Bit 4 of the result marks an offline check; in that case the OISM fields 3 to 5 are
        // never read and the FN result is returned as is.
        boolean autonomic = BytesUtils.hasBit(result, 4);
        CheckReason checkReason = CheckReason.of(reason);
        log.info("Результат проверки КМ в ФН (тэг {}): {} за {} {}", "2106", result, t.getElapsedTimeAsString(), CheckResult.getCheckResultMessage(result, checkReason, false));
        log.info("Причина того, что КМ не проверен в ФН: {} «{}»", reason, checkReason.getMessage());

        // Reasons 0 and 1 let validation continue; any higher reason fails before the OISM result
        // is looked at.
        if (reason > 1) {
            throw new MarkCodeValidationException(checkReason.getMessage(), false);
        }

        String validateResult = CheckResult.getCheckResultMessage(result, checkReason, true);
        // With NOT_CHECK the FN result is returned even when the OISM reply carries fields 3 to 5.
        if (validateInOISMMode == ValidateInOISMMode.NOT_CHECK) {
            // Результаты проверки в ОИСМ не учитываются - возвращаем результат проверки в ФН
            return validateResult;
        }

        if (!autonomic) {
            Integer tag_2005 = inDataPacket.getIntValueNull(3);
            Integer tag_2105 = inDataPacket.getIntValueNull(4);
            Integer tag_2109 = inDataPacket.getIntValueNull(5);

            // The message from the OISM tags replaces the FN message only when all three tags are
            // present.
            if (tag_2005 != null && tag_2105 != null && tag_2109 != null) {
                log.info("Результаты обработки запроса (тэг 2005): {} {}", tag_2005, CheckResult.getRequestResultMessage(tag_2005, tag_2109, true));
                log.info("Код обработки запроса (тэг 2105): {} «{}»", tag_2105, CheckResult.getRequestCodeMessage(tag_2105));
                log.info("Сведения о статусе товара (тэг 2109): {} «{}»", tag_2109, CheckResult.getStatusMessage(tag_2109));
                validateResult = CheckResult.getRequestResultMessage(tag_2005, tag_2109, false);
            }

            // The order matters: a cleared bit 2 fails first, then bit 3 is checked with the OISM
            // tags, then a non-zero 2105 code. Only the first matching rule throws.
            if (!BytesUtils.hasBit(result, 2)) {
                throw new MarkCodeValidationException(CheckResult.getCheckResultMessage(result, checkReason, true), true);
            }

            if (tag_2005 != null && tag_2109 != null && BytesUtils.hasBit(result, 2) && !BytesUtils.hasBit(result, 3)) {
                throw new MarkCodeValidationException(CheckResult.getRequestResultWarnMessage(tag_2005, tag_2109), false);
            }

            if (tag_2105 != null && tag_2105 > 0) {
                throw new CashException(CheckResult.getRequestCodeMessage(tag_2105));
            }
        }

        return validateResult;
    }

    @Override
    public int acceptMarkCode() {
        OutDataPacket outDataPacket = new OutDataPacket(2)
                .putIntValue(1);
        InDataPacket inDataPacket = getPiritConnectorSafe().sendRequest(Command.MARKED_CODE, outDataPacket);
        return inDataPacket.getIntValue(1);
    }

    @Override
    public void clearMarkCodes() {
        try {
            // A failure here is only logged, so saved codes may remain after this call.
            getPiritConnectorSafe().sendRequest(Command.MARKED_CODE, 3);
        } catch (Exception e) {
            // Ошибка не критична, только логируем
            log.warn("Can't clear saved mark codes. Exception is «{}»", e.getMessage());
        }
    }

    @Override
    public void setOismHost(String hostAddress) {
        if (getInfo().useFfd12()) {
            try {
                // The host name is resolved once and stored as an IP literal, so a later change in
                // DNS has no effect. Without FFD 1.2 this does nothing.
                piritConfig.setStrValueTableSettings(PiritConfigParameter.OISM_HOST, InetAddress.getByName(hostAddress).getHostAddress());
            } catch (UnknownHostException e) {
                throw new FiscalPrinterException(V.L("Settings.Printer.OISM.WrongAddress", hostAddress));
            }
        }
    }

    @Override
    public String getOismHost() {
        try {
            return StringUtils.trimToNull(getInfo().useFfd12() ? piritConfig.getStrValueTableSettings(PiritConfigParameter.OISM_HOST) : null);
        } catch (Exception ignored) {
            return null;
        }
    }

    @Override
    public void setOismPort(int port) {
        if (getInfo().useFfd12()) {
            piritConfig.setIntValueTableSettings(PiritConfigParameter.OISM_PORT, port);
        }
    }

    @Override
    public Integer getOismPort() {
        try {
            // An unset port (0) or a format other than FFD 1.2 gives null, while a read failure
            // gives 0.
            int value = getInfo().useFfd12() ? piritConfig.getIntValueTableSettings(PiritConfigParameter.OISM_PORT) : 0;
            return value != 0 ? value : null;
        } catch (Exception ignored) {
            return 0;
        }
    }

    @Override
    public void setOkpHost(String hostAddress) {
        if (getInfo().useFfd12()) {
            try {
                piritConfig.setStrValueTableSettings(PiritConfigParameter.OKP_HOST, InetAddress.getByName(hostAddress).getHostAddress());
            } catch (UnknownHostException e) {
                throw new FiscalPrinterException(V.L("Settings.Printer.OKP.WrongAddress", hostAddress));
            }
        }
    }

    @Override
    public String getOkpHost() {
        try {
            return StringUtils.trimToNull(getInfo().useFfd12() ? piritConfig.getStrValueTableSettings(PiritConfigParameter.OKP_HOST) : null);
        } catch (Exception ignored) {
            return null;
        }
    }

    @Override
    public void setOkpPort(int port) {
        if (getInfo().useFfd12()) {
            piritConfig.setIntValueTableSettings(PiritConfigParameter.OKP_PORT, port);
        }
    }

    @Override
    public Integer getOkpPort() {
        try {
            // An unset port (0) or a format other than FFD 1.2 gives null, while a read failure
            // gives 0.
            int value = getInfo().useFfd12() ? piritConfig.getIntValueTableSettings(PiritConfigParameter.OKP_PORT) : 0;
            return value != 0 ? value : null;
        } catch (Exception ignored) {
            return 0;
        }
    }

    @Override
    public Integer getBatteryVoltage() {
        try {
            // Any failure, including no connection, gives null rather than an error.
            return getPiritConnectorSafe().sendRequest(Command.GET_SERVICE_INFO, 7).getIntValue(1);
        } catch (Exception ignored) {
            return null;
        }
    }

    @Override
    public Integer getMinimumBatteryVoltage() {
        return 2600;
    }

    @Override
    public boolean isPrintKMResult() {
        if (getInfo().useFfd12() && getInfo().getFirmware().isDisablePrintKMResultSupported()) {
            // The stored bit is inverted: when set, check results are not printed. Without FFD 1.2
            // and firmware support, printing is always on.
            return !piritConfig.getBitParameter(PiritConfigParameter.PRINT_KM_RESULT);
        }
        return true;
    }

    @Override
    public void setPrintKMResult(boolean value) {
        if (getInfo().useFfd12() && getInfo().getFirmware().isDisablePrintKMResultSupported()) {
            // Written inverted to match the reading in isPrintKMResult.
            piritConfig.setParameter(PiritConfigParameter.PRINT_KM_RESULT, !value);
        }
    }

    @Override
    public NotificationsStatus getNotificationsStatus() {
        if (!getInfo().useFfd12()) {
            return new NotificationsStatus();
        }
        try {
            // Without FFD 1.2, or on any error, an empty status is returned instead of an
            // exception.
            InDataPacket response = getPiritConnectorSafe().sendRequest(Command.MARKED_CODE,
                    new OutDataPacket(11).putIntValue(Integer.valueOf(0)));
            return new NotificationsStatus(
                    response.getLongValue(1),
                    response.getLongValue(2),
                    response.getLongValue(3),
                    response.getLongValue(4));
        } catch (Exception e) {
            log.error("Can't get notifications status", e);
            return new NotificationsStatus();
        }
    }

    @Override
    public void setUseNarrowPaper(boolean useNarrowPaper) {
        piritConfig.setUseNarrowPaper(useNarrowPaper);
        // Cached per-font values are dropped so they are computed again for the new paper width.
        fontMetrics.clear();
    }

    @Override
    public boolean isUseNarrowPaper() {
        // Called only for its effect before piritConfig is read; the returned count is discarded.
        getMaxCharRow(Font.NORMAL);
        if (piritConfig != null) {
            return piritConfig.isUseNarrowPaper();
        } else {
            return false;
        }
    }

    @Override
    public boolean isExtraCompactDesignWithNarrowPaperSupported() {
        if (!getInfo().getFirmware().isExtraCompactDesignWithNarrowPaperSupported()) {
            return false;
        }

        try {
            String isSupported = getPiritConnectorSafe()
                    .sendRequest(Command.GET_SERVICE_INFO, 15)
                    .getStringValue(1);
            // Only the exact reply "_Supported" counts as support.
            return "_Supported".equals(isSupported);
        } catch (FiscalPrinterException ignored) {
            log.warn("Error on getting info about if extra compact design with narrow paper is supported");
        }

        return false;
    }

    @Override
    public void switchToFirmwareState() {
        try {
            getPiritConnectorSafe().sendRequest(Command.SWITCH_TO_FLASH_PRINTER_FIRMWARE, null, true);
        } catch (Exception e) {
            // Only the message is kept; the original cause is not attached.
            throw new FiscalPrinterException(e.getMessage());
        }
    }

    @Override
    public boolean isESMCompatible() {
        // KASSA_F is never compatible. Other models need firmware at or above a version threshold
        // specific to the model.
        switch (piritInfo.getModel()) {
            case KASSA_F:
                return false;
            case PIRIT_2F:
                return piritInfo.getFirmware().getVersion().ge(Version.of(565, 3, 40));
            default:
                return piritInfo.getFirmware().getVersion().ge(Version.of(665, 4, 42));
        }
    }
}
