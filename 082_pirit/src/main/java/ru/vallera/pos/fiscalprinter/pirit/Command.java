package ru.vallera.pos.fiscalprinter.pirit;

import java.time.Duration;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import ru.vallera.pos.fiscalprinter.pirit.connector.PiritConnector;

/**
 * Перечисление константами команд протокола Pirit и дополнительной информации, связанной с этими командами.
 *
 *
 */
public enum Command {

    /** неизвестная команда */
    UNSUPPORTED(-1),
    /** запрос статуса принтера */
    GET_STATUS(0, Duration.ofSeconds(3)),
    /**
     * ping.
     * {@link Command#GET_STATUS GET_STATUS} с таймаутами по умолчанию
     *
     */
    GET_STATUS_AS_PING(GET_STATUS, PiritConnector.READ_TIME_OUT, PiritConnector.PING_TIME_OUT),
    /** запрос счетчиков смены */
    GET_COUNTERS(1),
    /** запрос облегченной версии счетчиков смены. */
    GET_LITE_COUNTERS(GET_COUNTERS, Duration.ofMillis(3000), Duration.ofMillis(2000)),
    /** запрос информации о принтере */
    GET_INFO(2),
    /** запрос версии Wifi модуля */
    GET_WIFI_VERSION(GET_INFO, Duration.ofSeconds(10), Duration.ofSeconds(1)),
    /** запрос облегченной версии версии прошивки. */
    GET_INFO_LITE(GET_INFO, Duration.ofMillis(1500), Duration.ofMillis(1000)),
    /** запрос данных последнего напечатанного документа */
    GET_RECEIPT_DATA(3, PiritConnector.READ_TIME_OUT, Duration.ofSeconds(2)),
    /** быстрый запрос информации о состоянии принтера */
    GET_PRINTER_STATUS(4, Duration.ofMillis(1500)),
    /** Запрос получения сервисной информации */
    GET_SERVICE_INFO(5),
    /** Запрос получения детальной информации об ошибке в 20-тибайтном поле */
    GET_DETAILED_ERROR_INFO(6),
    /** Инструкция отправляется в случае внезапного отключения принтера от электропитания при печати документа */
    START_WORK(0x10),
    /** запрос таблицы настроек принтера */
    GET_CONFIGURATION_TABLE(0x11),
    /** установка значения в поле таблицы параметров настроек принтера */
    SET_CONFIGURATION_TABLE(0x12, Duration.ofSeconds(7), Duration.ofSeconds(7)),
    /** получение текущей даты и времени принтера */
    GET_DATE(0x13),
    /** установка даты и времени */
    SET_DATE(0x14),
    /** загрузка логотипа в принтер */
    SET_LOGO(0x15, Duration.ofSeconds(15)),
    /** удаление логотипа из принтера */
    REMOVE_LOGO(0x16),
    /** печать X - отчета */
    PRINT_X_REPORT(0x20),
    /** печать Z - отчета */
    PRINT_Z_REPORT(0x21, Duration.ofMinutes(1)),
    /** печать контрольной ленты */
    PRINT_CONTROL_TAPE(0x22),
    /** открытие смены в ФН и печать отчёта */
    OPEN_SHIFT_IN_FN(0x23, Duration.ofMinutes(1)),
    /** программирование банковского терминала */
    SET_KTN_DATA(0x24),
    /** открыть фискальный документ */
    OPEN_DOCUMENT(0x30),
    /** закрыть фискальный документ */
    CLOSE_DOCUMENT(0x31, Duration.ofMinutes(2)),
    /** аннулировать фискальный документ */
    CANCEL_DOCUMENT(0x32, Duration.ofMinutes(2)),
    /** отложить фискальный документ */
    DEFER_DOCUMENT(0x33, Duration.ofMinutes(2)),
    /** печать строки */
    PRINT_STRING(0x40),
    /** печать штрих кода */
    PRINT_BARCODE(0x41),
    /**
     * продажа, покупка, возврат.
     */
    ADD_ITEM(0x42),
    /** получение текущей суммы и итога документа */
    SUBTOTAL(0x44),
    /** скидка на итог документа */
    ADD_DISCOUNT(0x45),
    /** оплата или сдача */
    ADD_PAYMENT(0x47),
    /** внесение и выплата */
    ADD_MONEY_IN_OUT(0x48),
    /** печать реквизита */
    PRINT_REQUISITE(0x49),
    /** открыть чек для пробития копии */
    OPEN_CHECK_COPY(0x53),
    /** отпечатать изображение */
    PRINT_IMAGE(0x55, Duration.ofSeconds(15)),
    /** печать реквизита, полученного от ОФД */
    PRINT_OFD_REQUISITE(0x57),
    /** печать чека коррекции */
    PRINT_CORRECTION(0x58, Duration.ofSeconds(30)),
    /** печать фискального отчёта в ФН */
    PRINT_CURRENT_FN_REPORT(0x59, Duration.ofSeconds(30)),
    /** запрос на регистрацию ФН */
    FN_REGISTRATION(0x60),
    /** технологическое обнуление ККТ */
    TECHNOLOGICAL_RESET(0x63, Duration.ofMinutes(1)),
    /** закрыть архив ФН */
    CLOSE_FN_ARCHIVE(0x71, Duration.ofMinutes(1)),
    /** печать фискального документа по номеру документа */
    PRINT_FN_DOCUMENT(0x73),
    /** запись ответа ОФД */
    WRITE_OFD_ANSWER(0x77),
    /**
     * запрос данных из ФН
     *
     */
    GET_FN_INFO(0x78, Duration.ofSeconds(30)),
    /** работа с кодом маркировки */
    MARKED_CODE(0x79, PiritConnector.READ_TIME_OUT, Duration.ofSeconds(5)),
    /** отправить документ OFD */
    SEND_OFD_DOCUMENT(MARKED_CODE, Duration.ofMinutes(1), PiritConnector.PING_TIME_OUT),
    /** открыть денежный ящик */
    OPEN_MONEY_DRAWER(0x80),
    /** состояние денежного ящика */
    STATUS_MONEY_DRAWER(0x81, Duration.ofSeconds(1)),
    /**
     * состояние денежного ящика, для использование после прошивки принтера
     * после нормализации процесса прошивки
     */
    STATUS_MONEY_DRAWER_FOR_NORMALIZE(STATUS_MONEY_DRAWER, Duration.ofSeconds(20), Duration.ofSeconds(10)),
    /** звонок на принтере */
    BEEP(0x82),
    /** установка параметра для Wifi модуля */
    WIFI_SET_PARAMETERS(0x85),
    /** получение параметра для Wifi модуля */
    WIFI_GET_PARAMETERS(0x86),
    /** Обновление прошивки Wifi модуля */
    WIFI_UPDATE_FIRMWARE(0x87, Duration.ofMinutes(5)),
    /**
     * запрос по логин-паролю
     *
     */
    AUTHORIZATION(0x90, Duration.ofMinutes(1)),
    /** чтение данных из ЭКЛЗ */
    READ_EKLZ_DATA(0x91),
    /** Очистить таблицу переданных документов */
    CLEAR_FN_ARCHIVE(0x9B, Duration.ofSeconds(90)),
    /** перезагрузка принтера */
    RESTART(0x9C, Duration.ofSeconds(10)),
    /** переключение на прошивку принтера в флеше */
    SWITCH_TO_FLASH_PRINTER_FIRMWARE(0x9D),
    /** принудительное закрытие смены в фискальной памяти */
    FORCE_CLOSE_SHIFT(0xA0, Duration.ofMinutes(1)),
    /** печать последнего Z-отчёта */
    PRINT_LAST_Z_REPORT(0xA1),
    /** ручная установка ip адреса ОФД-сервера */
    SET_RESOLVED_OFD_IP(0x9F, Duration.ofSeconds(1)),
    /** Ввод ключей */
    KEY_ACTIVATION(0xAA, Duration.ofSeconds(15));

    /**
     * Protocol code sent to the printer. A clone carries the same code as its source, so several
     * constants can go out on the wire identically.
     */
    private final int code;
    /**
     * Non-null only for constants built by the cloning constructor. The static block uses it to
     * keep clones out of the code lookup.
     */
    private Command clonedFrom = null;
    /**
     * The default applies unless a constructor overrides it. For example, GET_STATUS(0, 3s)
     * replaces only this value and keeps the default ping timeout.
     */
    private Duration readTimeOut = PiritConnector.READ_TIME_OUT;
    private Duration pingTimeOut = PiritConnector.PING_TIME_OUT;
    /**
     * Reverse lookup from protocol code to constant. It holds only non-clone constants,
     * UNSUPPORTED included under -1.
     */
    private static final Map<Integer, Command> codeToCommandMap = new HashMap<>();

    static {
        // клоны команд используют код исходной команды и в таблицу не попадают
        Arrays.stream(Command.values())
                .filter(c -> c.clonedFrom == null)
                .forEach(c -> {
                    // putIfAbsent keeps the first declared constant when two non-clone constants
                    // share a code, so declaration order decides which one getCommand returns. The
                    // return value is not used.
                    final Command command = codeToCommandMap.putIfAbsent(c.getCode(), c);
                });
    }

    /**
     * Both timeouts keep the PiritConnector defaults.
     */
    Command(int code) {
        this.code = code;
    }

    /**
     * Only the code is taken from the source; the timeouts are always given explicitly and never
     * inherited. For example, GET_LITE_COUNTERS sends code 1 like GET_COUNTERS but waits 3000 ms
     * to read and 2000 ms for ping. The source must be declared earlier so it is already
     * constructed.
     */
    Command(Command clonedFrom, Duration readTimeOut, Duration pingTimeOut) {
        this(clonedFrom.getCode(), readTimeOut, pingTimeOut);
        // Assigned after delegation because the this(...) call has to come first.
        this.clonedFrom = clonedFrom;
    }

    Command(int code, Duration readTimeOut, Duration pingTimeOut) {
        this.code = code;
        this.readTimeOut = readTimeOut;
        this.pingTimeOut = pingTimeOut;
    }

    /**
     * Ping timeout keeps the PiritConnector default.
     */
    Command(int code, Duration readTimeOut) {
        this.code = code;
        this.readTimeOut = readTimeOut;
    }

    /**
     * Возвращает код команды.
     *
     * @return код команды.
     */
    public int getCode() {
        return code;
    }

    /**
     * получить время выполнения команды
     *
     * @return время ожидания ответа
     */
    public Duration getReadTimeOut() {
        return readTimeOut;
    }

    /**
     * установить время выполнения обработки команды
     *
     * @param value время ожидания ответа
     */
    public void setReadTimeOut(Duration value) {
        // This changes the shared enum constant, so every later sender of this command in the JVM
        // uses the new timeout.
        readTimeOut = value;
    }

    /**
     * время ожидания для ping
     * @return Duration
     */
    public Duration getPingTimeOut() {
        return pingTimeOut;
    }

    /**
     * Получить тип команды, соответствующий принтеру. Если соответствия
     * отсутствует, то вернуть UNSUPPORTED
     *
     * @param command
     * @return Command
     */
    public static Command getCommand(int command) {
        // Never returns null. Unknown codes give UNSUPPORTED, and a clone's code resolves to its
        // source command.
        return codeToCommandMap.getOrDefault(command, UNSUPPORTED);
    }

}
