/*
 * Probes a Pirit device through the given connector during construction and keeps the result: the
 * firmware descriptor, the model and whether a fiscal storage (FN) is used. The firmware id from
 * the first GET_INFO reply decides which further requests are sent and how the model and the
 * upgrade flag are set. The getters only read the fields filled in there.
 */
package ru.vallera.pos.fiscalprinter.pirit;

import org.apache.commons.lang3.ObjectUtils;
import org.jetbrains.annotations.NotNull;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.vallera.pos.fiscalprinter.exception.FiscalPrinterException;
import ru.vallera.pos.fiscalprinter.firmware.FiscalPrinterFirmware;
import ru.vallera.pos.fiscalprinter.pirit.connector.IPiritConnector;
import ru.vallera.pos.fiscalprinter.pirit.connector.PiritConnectorCom;
import ru.vallera.pos.fiscalprinter.pirit.connector.packets.InDataPacket;
import ru.vallera.pos.fiscalprinter.pirit.models.EnvdDeviceWithoutFP;
import ru.cynelin.semver.Version;

public class LitePiritInfo {

    private static final Logger log = LoggerFactory.getLogger(LitePiritInfo.class);

    /**
     * Firmware id thresholds compared with the first field of the GET_INFO reply; the ranges
     * between them select the branch taken in the constructor.
     */
    private static final int TOO_OLD_PIRIT = 204;
    private static final int PIRIT_1_00_VER = 550;
    private static final int PIRIT_1_05_VER = 563;
    private static final int PIRIT_1_05_TCP_FIRMWARE = 570;
    private static final int FM15_VER = 600;
    private static final int FM16_1_05 = 665;
    /**
     * Full version 665.2.25; FN devices other than KASSA_F below it are upgrade candidates.
     */
    private static final Version FM16_1_05_VER = Version.of(FM16_1_05, 2, 25);
    private static final int FM16_1_05_TCP_FIRMWARE = 670;

    private final FiscalPrinterFirmware firmware;
    protected boolean useFN;
    protected boolean trainingMode;
    private PiritModel model = PiritModel.UNKNOWN;

    /**
     * Failures of the BIOS-version and string-version requests are only logged; any other failure
     * aborts construction, with FiscalPrinterException rethrown unchanged and anything else
     * wrapped.
     */
    LitePiritInfo(IPiritConnector pc) throws FiscalPrinterException {
        try {
            InDataPacket packet = pc.sendRequest(Command.GET_INFO, 2);
            int firmwareId = packet.getIntValue(1);
            Integer minor = packet.getIntValueNull(2);
            Integer patch = packet.getIntValueNull(3);
            // A version triple is built only when both minor and patch are present, e.g. 665, 2,
            // 25; otherwise only the id is passed on.
            if (ObjectUtils.allNotNull(minor, patch)) {
                firmware = new FiscalPrinterFirmware(Version.of(firmwareId, minor, patch));
            } else {
                firmware = new FiscalPrinterFirmware(firmwareId);
            }
            try {
                firmware.setPrinterBIOSVersion(pc.sendRequest(Command.GET_SERVICE_INFO, 11).getStringValueNull(1));
            } catch (Exception e) {
                log.warn("Can't detect PrinterBIOSVersion. Exception is {}", e.getMessage());
            }
            // Ids 563–599 and 665 upward also read a string version via GET_INFO 70, which is then
            // set on the firmware; e.g. 580 and 700 query it, 600 does not.
            if (firmwareId >= PIRIT_1_05_VER && firmwareId < FM15_VER || firmwareId >= FM16_1_05) {
                try {
                    firmware.setVersion(Version.of(pc.sendRequest(Command.GET_INFO, 70).getStringValue(1)));
                } catch (Exception e) {
                    log.warn("Error on getting version {}", e.getMessage());
                }
            }

            // kassaF needs major 570 and at least KASSA_F_MIN_VERSION; it lets a 570 device reach
            // the device-query branch that 570 is otherwise kept out of.
            boolean kassaF = firmware.getVersion().getMajor() == PIRIT_1_05_TCP_FIRMWARE
                && firmware.getVersion().ge(FiscalPrinterFirmware.KASSA_F_MIN_VERSION);

            // Below 204 is unsupported; 204–549 keeps model UNKNOWN and no FN; 550–562 and 570
            // without kassaF fall to the last branch as PIRIT_2F needing an upgrade, e.g. 556 ends
            // there.
            if (firmwareId < TOO_OLD_PIRIT) {
                firmware.setNotSupported(true);
            } else if (firmwareId < PIRIT_1_00_VER) {
                log.debug("\u0415\u041d\u0412\u0414 \u0438 \u042d\u041a\u041b\u0417 \u041f\u0438\u0440\u0438\u0442\u044b");
            } else if (firmwareId >= PIRIT_1_05_VER && firmwareId != PIRIT_1_05_TCP_FIRMWARE || kassaF) {
                // Ids 563–599 are taken as PIRIT_2F with FN without asking the device; 600 upward,
                // or kassaF, ask it.
                if (firmwareId < FM15_VER && !kassaF) {
                    useFN = true;
                    model = PiritModel.PIRIT_2F;
                } else {
                    // наличие ФН и модель запрашиваются у самого устройства
                    useFN = !"************".equals(pc.sendRequest(Command.GET_FN_INFO, 1).getStringValue(1));
                    model = PiritModel.getModelByIndex(pc.sendRequest(Command.GET_INFO, 21).getLongValue(1));
                    if (useFN && model != PiritModel.KASSA_F) {
                        // Only a COM connector marks the upgrade as needed, e.g. version 665.2.24
                        // over COM gives true and over any other connector false.
                        if (firmware.getVersion().lt(FM16_1_05_VER) || firmwareId == FM16_1_05_TCP_FIRMWARE) {
                            boolean needUpgrade = pc instanceof PiritConnectorCom;
                            firmware.setNeedUpgrade(needUpgrade);
                        }
                    }
                }
            } else {
                model = PiritModel.PIRIT_2F;
                firmware.setNeedUpgrade(true);
            }

            // Runs after every branch, so a device that stays UNKNOWN gets the firmware type of
            // the UNKNOWN model.
            firmware.setType(model.getFiscalModel().getFirmwareType());
        } catch (FiscalPrinterException e) {
            throw e;
        } catch (Exception e) {
            throw new FiscalPrinterException("Unable to get lite pirit info", e);
        }

    }

    /**
     * An UNKNOWN model counts as fiscal unless its firmware id is an ENVD firmware; a known model
     * defers to its capabilities.
     */
    public boolean isFiscalDevice() {
        return (model == PiritModel.UNKNOWN && !EnvdDeviceWithoutFP.isEnvdFirmware(firmware.getId()))
               || model.getCapabilities().isFiscalDevice();
    }

    public PiritModel getModel() {
        return model;
    }

    @NotNull
    public FiscalPrinterFirmware getFirmware() {
        return firmware;
    }

    public boolean useFN() {
        return useFN;
    }

    public boolean isTrainingMode() {
        return trainingMode;
    }

    @Override
    public String toString() {
        return "LitePiritInfo{" + '\n' +
               "\tmodel=" + model + ',' + '\n' +
               "\tfirmware=" + firmware + ',' + '\n' +
               '}';
    }
}
