/*
 * Builds the OpenSession command that names the serial port and the fixed model 185F. In debug
 * mode it also adds a debug flag and the absolute path of a logs/Mercury directory, resolved
 * against the working directory.
 */
package ru.vallera.pos.fiscalprinter.mercury.commands.sessions;

import java.nio.file.Path;
import java.nio.file.Paths;

import org.jetbrains.annotations.Nullable;

import ru.vallera.pos.fiscalprinter.mercury.commands.Request;
import ru.vallera.pos.fiscalprinter.mercury.commands.Response;

/**
 * Открыть сессию на ФР.
 */
public class OpenSessionRequest extends Request<Response> {
    private final String portName;
    private final String model = "185F";
    @Nullable
    private final Boolean debug;
    @Nullable
    private final Path logPath;

    /**
     * Конструктор.
     * @param portName имя com-порта
     * @param debug флаг включения отладки
     */
    public OpenSessionRequest(String portName, boolean debug) {
        super(Response.class, "OpenSession");
        this.portName = portName;
        // Debug is stored as true or null, never false, so when debugging is off both optional
        // fields are null.
        this.debug = debug ? true : null;
        this.logPath = debug ? Paths.get("logs").resolve("Mercury").toAbsolutePath() : null;
    }
}
