/*
 * Drives Massa-K scales over one shared serial port at 4800 baud with even parity, as a
 * ScalesPlugin. Weighing, zeroing, tare and parameter calls each pass a Request and a Response
 * constructor to sendRequest. sendRequest is synchronized and repeats a request once after a
 * MassaKException, reopening the port first when that exception asks for it. innerSendRequest
 * writes the bytes, then polls every 10 ms for up to 300 ms and parses the first non-empty read.
 * search opens and closes the port for each candidate, so start must open it again before use.
 */
package ru.vallera.pos.scales.massak.protocol100;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.time.Duration;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Function;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.vallera.pos.CashException;
import ru.vallera.pos.scales.ScalesParameters;
import ru.vallera.pos.scales.ScalesPlugin;
import ru.vallera.pos.scales.WeightInfo;
import ru.vallera.pos.scales.WeightMode;
import ru.vallera.pos.scales.exception.ScalesException;
import ru.vallera.pos.scales.massak.protocol100.commands.exceptions.CommandNotSupportedException;
import ru.vallera.pos.scales.massak.protocol100.commands.exceptions.MassaKException;
import ru.vallera.pos.scales.massak.protocol100.commands.request.Request;
import ru.vallera.pos.scales.massak.protocol100.commands.response.GetNameResponse;
import ru.vallera.pos.scales.massak.protocol100.commands.response.GetParametersResponse;
import ru.vallera.pos.scales.massak.protocol100.commands.response.GetWeightResponse;
import ru.vallera.pos.scales.massak.protocol100.commands.response.Response;
import ru.vallera.pos.scales.massak.protocol100.commands.response.SetTareResponse;
import ru.vallera.pos.scales.massak.protocol100.commands.response.SetZeroResponse;
import ru.vallera.pos.serial.StartModuleConfig;
import ru.vallera.pos.utils.PortAdapterException;
import ru.vallera.pos.utils.SerialPortAdapter;
import ru.cynelin.start.configuration.Constants;
import ru.cynelin.utils.concurrent.ThreadUtils;
import ru.cynelin.utils.time.Timer;

public class MassaKProtocol100 implements ScalesPlugin {
    private static final Logger LOG = LoggerFactory.getLogger(MassaKProtocol100.class);
    private static final String PARITY_EVEN = "EVEN";
    private static final int BAUD_RATE = 4800;
    /**
     * This is the whole wait for a reply to one request; when no byte arrives in time,
     * innerSendRequest throws the timeout ScalesException.
     */
    private static final Duration READ_TIMEOUT = Duration.ofMillis(300L);

    /**
     * Every call uses this one adapter; search and setPort change its port, and
     * setSerialPortAdapter replaces it.
     */
    private SerialPortAdapter serialPortAdapter = new SerialPortAdapter().setBaudRate(BAUD_RATE).setParity(PARITY_EVEN);

    /**
     * Assigned only in start; before that, getInterval(WEIGHT) returns null.
     */
    private Duration weightInterval;

    @Override
    public boolean search(Consumer<String> spinnerConsumer, List<String> availablePorts) {
        // Ports are tried in list order, and the first one that yields non-null parameters ends
        // the search.
        for (String port : availablePorts) {
            try {
                spinnerConsumer.accept("Поиск весов на " + port);
                serialPortAdapter.setPort(port).openPort();
                ScalesParameters params = getParameters();
                // isRightScales returns true by default, so any port whose scales answer the name
                // request counts as found.
                if (params != null && isRightScales(params)) {
                    getLog().info("Весы {} {} найдены на {}", getReadableName(), params.getScalesName(), port);
                    return true;
                } else {
                    // Thrown so that a port with no parameters is logged by the same catch as a
                    // port that failed to open.
                    throw new Exception("Не получены параметры весов");
                }
            } catch (Exception e) {
                getLog().info("Весы {} на {} не найдены: {}", getReadableName(), port, e.getMessage());
            } finally {
                // This also runs after a successful find, so the port is closed when search
                // returns.
                serialPortAdapter.close();
            }
        }
        return false;
    }

    /**
     * Whether the scales found on the port are of this plugin's kind; any scales that answer are.
     */
    protected boolean isRightScales(ScalesParameters params) {
        return true;
    }

    protected Logger getLog(){
        return LOG;
    }

    /**
     * Closes and reopens the port currently set; sendRequest calls it when a MassaKException asks
     * for a reconnect.
     */
    private void restart() throws IOException, PortAdapterException {
        serialPortAdapter.close();
        serialPortAdapter.openPort();
    }

    @Override
    public void start() throws CashException {
        try {
            serialPortAdapter.openPort();
            // Reads WeightInterval for this provider, defaulting to WeightMode.WEIGHT's
            // milliseconds, then stores it back with a label. A non-numeric value fails
            // Long.parseLong, and start then throws CashException.
            this.weightInterval = Duration.ofMillis(Long.parseLong(
                    StartModuleConfig.getPluginKeyValue(Constants.SCALES, getProvider(), "WeightInterval",
                            WeightMode.WEIGHT.getMillisAsString())));
            StartModuleConfig.setPluginKeyValue(Constants.SCALES, getProvider(), "WeightInterval",
                    "Интервал взвешивания (мсек.)", String.valueOf(weightInterval.toMillis()));
        } catch (Exception e) {
            getLog().error("Failed to open port", e);
            throw new CashException(e);
        }
    }

    @Override
    public void stop() throws CashException {
        serialPortAdapter.close();
    }

    @Override
    public ScalesParameters getParameters() {
        // Declared outside the try so the catch can still build parameters from the name reply
        // when only the parameters request fails.
        GetNameResponse response = null;
        try {
            response = sendRequest(Request.GET_NAME, GetNameResponse::new);
            GetParametersResponse parametersResponse = sendRequest(Request.GET_PARAMETERS, GetParametersResponse::new);
            // The id and name from the first reply are merged into the parameters object built
            // from the second reply.
            return parametersResponse.getParameters().setScalesId(response.getScalesId()).setScalesName(response.getName());
        } catch (ScalesException e) {
            // Null means the name request itself failed; search treats that as no scales on the
            // port.
            return response == null ? null : new ScalesParameters(response.getScalesId(), response.getName());
        }
    }

    @Override
    public Duration getInterval(WeightMode weightMode) {
        if (weightMode == WeightMode.WEIGHT) {
            return weightInterval;
        }
        return ScalesPlugin.super.getInterval(weightMode);
    }

    @Override
    public WeightInfo getWeight() throws ScalesException {
        GetWeightResponse response = sendRequest(Request.GET_WEIGHT, GetWeightResponse::new);
        // The third flag is passed as false for every reading; the other fields come straight from
        // the parsed reply.
        return new WeightInfo(response.getWeight(), response.isStable(), false, response.isZero(), response.isTare(),
                response.getTareWeight());
    }

    @Override
    public void setZero() {
        // An unsupported zero command becomes a MassaKException telling the operator to press the
        // zero key on the scales, and sendRequest repeats the request once like any other
        // MassaKException.
        sendRequest(Request.SET_ZERO, s -> {
            try {
                return new SetZeroResponse(s);
            } catch (CommandNotSupportedException e) {
                throw new MassaKException("Команда не поддерживается\nНажмите кнопку →0← на весах");
            }
        });
    }

    @Override
    public void setTare(int tareWeight) {
        // The tare is sent as 4 little-endian bytes; for example, 1500 (0x05DC) becomes 0xDC,
        // 0x05, 0x00, 0x00.
        byte[] addData = ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(tareWeight).array();
        sendRequest(Request.TARE.setAdditionalBytes(addData), SetTareResponse::new);
    }

    @Override
    public boolean isInteractive() {
        return true;
    }

    @Override
    public String getProvider() {
        return "massaK_protocol100";
    }

    @Override
    public String getReadableName() {
        return "Масса-К (протокол 100)";
    }

    /**
     * Synchronized so that only one write-and-read exchange uses the port at a time. A
     * MassaKException earns exactly one retry, with a restart first when isNeedToReconnect is
     * true. A failed reconnect, or any non-scales exception, becomes a no-connection
     * ScalesException.
     */
    protected synchronized <R extends Response> R sendRequest(Request request, Function<byte[], R> response) {
        try {
            return innerSendRequest(request, response);
        } catch (MassaKException e) {
            try {
                if (e.isNeedToReconnect()) {
                    getLog().warn("Scales error {}. Try to reconnect", e.getMessage());
                    restart();
                    getLog().debug("Scales found. Try to request {} again", request);
                } else {
                    getLog().warn("Scales error «{}». Try to repeat request {} again", e.getMessage(), request);
                }
                // This is the only retry; a failure here other than IOException or
                // PortAdapterException leaves sendRequest as it was thrown.
                return innerSendRequest(request, response);
            } catch (IOException | PortAdapterException ex) {
                getLog().warn("Scales lost. Reconnect failed");
                throw new ScalesException("Нет связи с весами");
            }
        } catch (ScalesException e) {
            throw e;
        } catch (Exception e) {
            throw new ScalesException("Нет связи с весами");
        }
    }

    private <R extends Response> R innerSendRequest(Request request, Function<byte[], R> response) throws IOException, PortAdapterException {
        try {
            // Opens the port on demand, for example after stop has closed it.
            if (!serialPortAdapter.isConnected()) {
                serialPortAdapter.openPort();
            }
            serialPortAdapter.write(request.getBytes());
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            // The timer bounds the whole wait; with 10 ms sleeps, that allows about 30 polls.
            Timer t = Timer.of(READ_TIMEOUT);
            while (t.isNotExpired()) {
                // A negative buffer size is read as a lost connection, and the true flag makes
                // sendRequest restart the port before retrying.
                if (serialPortAdapter.getInputStreamBufferSize() < 0) {
                    throw new MassaKException("Connection lost. Need reconnect", true);
                }
                if (serialPortAdapter.getInputStreamBufferSize() != 0) {
                    // The first non-empty read is handed to the parser as the whole reply; no
                    // further bytes are awaited.
                    bytes.write(serialPortAdapter.readBytes());
                    return response.apply(bytes.toByteArray());
                }
                ThreadUtils.sleep(10L);
            }
            throw new ScalesException("Превышен таймаут ожидания");
        } catch (ScalesException e) {
            // Logged here with the request, then rethrown, so sendRequest still decides on
            // wrapping or retrying.
            getLog().error("Ошибка выполнения команды {}: {}", request, e.getMessage());
            throw e;
        }
    }

    @Override
    public String getPort() {
        return serialPortAdapter.getPort();
    }

    @Override
    public void setPort(String port) {
        serialPortAdapter.setPort(port);
    }

    /**
     * The given adapter is used as is, so its own baud rate and parity apply instead of those set
     * on the field.
     */
    public void setSerialPortAdapter(SerialPortAdapter portAdapter) {
        this.serialPortAdapter = portAdapter;
    }
}
