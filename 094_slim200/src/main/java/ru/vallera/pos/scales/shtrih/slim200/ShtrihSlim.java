/*
 * Drives a serial-connected scale behind the ScalesPlugin interface: it configures and opens a
 * port, probes it with a one-byte handshake and reads weight readings. Every device request first
 * calls validateStatus, which writes ENQ and expects a NAK back. It then writes a fixed command
 * frame, sleeps readTimeout ms and hands all bytes read to Parser. On the first getWeight, the
 * current channel's settings are fetched and cached, and an effective minimum weight is derived
 * from them and the configured value. For /dev/ ports, an observable wrapper reports availability
 * changes through update, which drops the cached settings so they are fetched again.
 */
package ru.vallera.pos.scales.shtrih.slim200;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Observable;
import java.util.Observer;
import java.util.function.Consumer;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.vallera.pos.CashException;
import ru.vallera.pos.scales.ScalesPlugin;
import ru.vallera.pos.scales.WeightInfo;
import ru.vallera.pos.scales.exception.ScalesErrorException;
import ru.vallera.pos.scales.exception.ScalesException;
import ru.vallera.pos.utils.PortAdapter;
import ru.vallera.pos.utils.SerialPortAdapter;
import ru.vallera.pos.utils.SerialPortAdapterObservable;
import ru.cynelin.utils.concurrent.ThreadUtils;

public class ShtrihSlim implements ScalesPlugin, Observer {

    private static final Logger LOG = LoggerFactory.getLogger(ShtrihSlim.class);

    /**
     * Receives every port parameter setter; once serialPortAdapterObservable exists, reads and
     * writes go through that wrapper instead (see getAvailableAdapter).
     */
    private SerialPortAdapter serialPortAdapter = new SerialPortAdapter();
    private SerialPortAdapterObservable serialPortAdapterObservable;

    private static final int STX = 0x02;
    private static final int ENQ = 0x05;
    private static final int NAK = 0x15;
    private static final byte[] GET_WEIGHT = new byte[]{STX, ENQ, 0x3a, 0x30, 0x30, 0x33, 0x30, 0x3c};
    private static final byte[] GET_CONFIG = new byte[]{STX, 0x02, (byte) 0xE8, 0x00, (byte) 0xEA};
    private static final byte[] GET_CHANNEL = new byte[]{STX, 0x01, (byte) 0xEA, (byte) 0xEB};

    /**
     * Pause in milliseconds between writing a command and reading its reply; it is static, so
     * setReadTimeout on any instance changes it for all of them.
     */
    private static int readTimeout = 100;

    /**
     * A negative value means not configured, in which case getWeight uses the minimum reported by
     * the scale.
     */
    private int minimalWeight = -1;
    private int totalMinimalWeight = -1;

    /**
     * Set by update from wrapper notifications; while false, validateStatus throws instead of
     * touching the port.
     */
    private boolean isDeviceAvailable = true;

    /**
     * Null means the settings must be fetched from the scale on the next getWeight.
     */
    private ChannelSettingsData channelSettingsData;

    @Override
    public void start() throws CashException {
        try {
            getAvailableAdapter().openPort();
        } catch (Exception e) {
            LOG.error("", e);
            throw new CashException(e);
        }
    }

    @Override
    public void stop() {
        getAvailableAdapter().close();
    }

    @Override
    public boolean search(Consumer<String> spinnerConsumer, List<String> availablePorts) {
        List<String> ports = new ArrayList<>(availablePorts);
        // Ports are tried in order and the first whose open and handshake raise no exception wins;
        // validateStatus's boolean result is not checked here, so only an exception rules a port
        // out.
        for (String port : ports) {
            try {
                spinnerConsumer.accept("Поиск весов на " + port);
                LOG.debug("Try to set port {}", port);
                setPort(port);
                LOG.debug("Port has set. Try to open port {}", port);
                getAvailableAdapter().openPort();
                LOG.debug(port + " has opened. Try to execute validateStatus();");
                validateStatus();
                LOG.info("Shtrih Slim scales found on {}", port);
                return true;
            } catch (Exception e) {
                LOG.info("Shtrih Slim {}: {}", port, e.getMessage());
            } finally {
                // Runs on success too, so after search returns true the port is closed and start
                // must open it again.
                serialPortAdapter.close();
            }
        }
        return false;
    }

    @Override
    public WeightInfo getWeight() throws ScalesException {
        // Если настройки весов не получены
        try {
            if (channelSettingsData == null) {
                channelSettingsData = getSettingsCurrentChannel();
                // Worked example of the threshold below: with minimalWeight -1 and a scale minimum
                // of 20 it becomes 20; with minimalWeight 50 it stays 50 whatever the scale
                // reports.
                int minimalWeightFromScale = channelSettingsData.getMinWeight();

                LOG.debug("minimalWeight from CONFIG : {}", minimalWeight);
                LOG.debug("minimalWeight from SCALES : {}", minimalWeightFromScale);

                // Если минимальный вес в конфигурационном файле не задан (отрицательный), используем минимальный вес, выставленный на самих весах
                totalMinimalWeight = minimalWeight < 0 ? minimalWeightFromScale : minimalWeight;
                LOG.debug("TOTAL minimalWeight       : {}", totalMinimalWeight);
            }

            WeightData weightData = getWeightData();
            LOG.info("getWeight {}", weightData);

            // parseWeightData either throws or returns a non-negative weight, so a WeightInfo is
            // built only from a reading without error flags.
            return new WeightInfo(parseWeightData(weightData, totalMinimalWeight), weightData.isScalesIsStable());
        } catch (ScalesException e) {
            throw e;
        } catch (Exception e) {
            throw new ScalesException(e);
        }
    }

    /**
     * Returns true only when the single byte read back equals NAK; any other byte gives false.
     */
    private boolean validateStatus() throws Exception {
        if (isDeviceAvailable) {
            getAvailableAdapter().write(ENQ);
            return getAvailableAdapter().read(1)[0] == NAK;
        } else
            throw new Exception("Device is not connected!");
    }

    /**
     * Synchronized so that on one instance the write, sleep and read of one command are not
     * interleaved with another; returns null when the handshake fails, which parseWeightData turns
     * into a ScalesException.
     */
    private synchronized WeightData getWeightData() throws Exception {
        WeightData weightData = null;
        if (validateStatus()) {
            getAvailableAdapter().write(GET_WEIGHT);
            // The reply is read once after a fixed pause rather than by waiting for a terminator.
            ThreadUtils.sleep(readTimeout);
            int[] buffer = getAvailableAdapter().readAll();
            LOG.debug("Read bytes: {}", Parser.intArray2String(buffer));
            weightData = Parser.parseWeight(buffer, channelSettingsData);
        }
        return weightData;
    }

    /**
     * Error flags are checked in order and the first one that is set decides the exception.
     */
    private synchronized int parseWeightData(WeightData weightData, int totalMinimalWeight) {
        if (weightData == null || weightData.isZeroOnStartError() || weightData.isNoAnswerADP()) {
            throw new ScalesException("Ошибка получение веса");
        } else if (weightData.isLittleWeight()) {
            throw new ScalesErrorException("Слишком маленький вес");
        } else if (weightData.isOverloadScales()) {
            throw new ScalesErrorException("Нагрузка на весах превышает допустимую");
        } else if (weightData.isMeasureError()) {
            throw new ScalesErrorException("Некорректная единица веса");
        } else if (weightData.getErrorCode() != 0) {
            throw new ScalesErrorException("Ошибка получение веса: " + weightData.getErrorCode());
        } else {
            int weight = 0;
            // The threshold applies to tare plus net weight. With tare 0, weight 15 and a
            // threshold of 20, the sum is below it and 0 is returned. With tare 30, weight -5 and
            // the same threshold, the sum of 25 passes, and Math.max then turns -5 into 0.
            if ((weightData.getTaraWeight() + weightData.getWeight()) >= totalMinimalWeight) {
                weight = weightData.getWeight();
            } else if (weightData.isTarePresent() &&
                    (weightData.getTaraWeight() + weightData.getWeight()) >= totalMinimalWeight) {
                weight = weightData.getWeight();
            }
            return Math.max(weight, 0);
        }
    }

    /**
     * @return номер последнего активного канала от весов
     */
    private synchronized int getNumberCurrentChannel() throws Exception {
        // A failed handshake yields channel 0 instead of an exception.
        if (!validateStatus())
            return 0;

        getAvailableAdapter().write(GET_CHANNEL);
        ThreadUtils.sleep(readTimeout);
        int[] buffer = getAvailableAdapter().readAll();
        LOG.debug("getNumberCurrentChannel Read bytes: {}", Parser.intArray2String(buffer));
        return Parser.parseChannel(buffer);
    }

    /**
     * @return настройки текущего канала, полученные от весов
     */
    private synchronized ChannelSettingsData getSettingsCurrentChannel() throws Exception {
        // A failed handshake returns default settings, which getWeight caches until update clears
        // them.
        if (!validateStatus())
            return new ChannelSettingsData();

        // The shared static frame is modified in place. The channel byte must be written before
        // the checksum, because calcCRC covers it: it is passed start 1 and GET_CONFIG[1] + 1,
        // which is 3 here.
        GET_CONFIG[3] = (byte) getNumberCurrentChannel();

        GET_CONFIG[4] = (byte) Parser.calcCRC(GET_CONFIG, 1, GET_CONFIG[1] + 1);

        getAvailableAdapter().write(GET_CONFIG);
        ThreadUtils.sleep(readTimeout);
        int[] buffer = getAvailableAdapter().readAll();
        LOG.debug("getSettingsCurrentChannel Read bytes: {}", Parser.intArray2String(buffer));
        return Parser.parseChannelSettings(buffer);
    }

    @Override
    public void setPort(String port) {
        setPort(port, true);
    }

    /**
     * With a /dev/ path and verifyObservable, the raw adapter gets the canonical target of the
     * path while the wrapper keeps the original path. If resolving it throws, the original path is
     * used and no new wrapper is made.
     */
    protected void setPort(String port, boolean verifyObservable) {
        String resultPort = port;
        if (StringUtils.startsWith(port, "/dev/") && verifyObservable) {
            try {
                resultPort = new File(port).getCanonicalPath();
                // Each such call creates a new wrapper and registers this instance as its
                // observer.
                serialPortAdapterObservable = new SerialPortAdapterObservable(serialPortAdapter);
                serialPortAdapterObservable.addObserver(this);
                serialPortAdapterObservable.setSettingsPortID(port);
            } catch (IOException e) {
                LOG.warn("Unable to get real port by symlink {}", port, e);
            }
        }
        serialPortAdapter.setPort(resultPort);
    }

    @Override
    public void setBaudRate(int baudRate) {
        serialPortAdapter.setBaudRate(baudRate);
    }

    @Override
    public void setDataBits(int dataBits) {
        serialPortAdapter.setDataBits(dataBits);
    }

    @Override
    public void setStopBits(int stopBits) {
        serialPortAdapter.setStopBits(stopBits);
    }

    @Override
    public void setParity(int parity) {
        serialPortAdapter.setParity(parity);
    }

    public void setSerialPortAdapter(SerialPortAdapter adapter) {
        this.serialPortAdapter = adapter;
    }

    public int getMinimalWeight() {
        return minimalWeight;
    }

    public void setMinimalWeight(int minimalWeight) {
        this.minimalWeight = minimalWeight;
    }

    @Override
    public void update(Observable o, Object arg) {
        // The argument is cast to boolean, so the wrapper must notify with a Boolean.
        isDeviceAvailable = ((boolean) arg);
        // При смене статуса - сбрасываем настройки канала, считаем, что могли поменяться весы
        channelSettingsData = null;
        // Restores the configured value; getWeight recomputes the effective minimum because
        // channelSettingsData is now null.
        totalMinimalWeight = minimalWeight;
    }

    public void setReadTimeout(int timeout) {
        readTimeout = timeout;
    }

    /**
     * Once the observable wrapper exists it is always preferred over the raw adapter.
     */
    private PortAdapter getAvailableAdapter() {
        return serialPortAdapterObservable == null
                ? serialPortAdapter : serialPortAdapterObservable;
    }

    @Override
    public String getPort() {
        return getAvailableAdapter().getPort();
    }

    @Override
    public String getProvider() {
        return "shtrih_slim200";
    }

    @Override
    public String getReadableName() {
        return "Штрих Слим";
    }
}
