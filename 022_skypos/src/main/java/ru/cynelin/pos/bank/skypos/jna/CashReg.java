/*
 * JNA binding to the native cashreg library. It exposes two functions: ConfigureLibrary registers
 * a configuration of three callbacks, and RunOperationOnTerminal takes a request and returns a
 * reply, each passed as a StringView of JSON text and its length. During an operation the library
 * calls back to ask whether to continue, to hand over slip text and to report status codes. The
 * status codes are mapped to descriptions and forwarded to the listener in ListenerContainer.
 */
package ru.cynelin.pos.bank.skypos.jna;

import com.sun.jna.Callback;
import com.sun.jna.Library;
import com.sun.jna.Structure;
import com.sun.jna.Structure.FieldOrder;

import java.util.List;
import java.util.StringJoiner;

import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

interface CashReg extends Library {

    /**
     * Uses the CashRegImpl logger, so log lines from the callbacks appear next to the operation
     * logs.
     */
    Logger LOG = LoggerFactory.getLogger(CashRegImpl.class);

    /**
     * The field order must match the native struct layout: text first, then length.
     */
    @FieldOrder({ "ptr", "length"})
    public static class StringView extends Structure {

        // ByValue copies the struct into a native call; ByReference passes a pointer instead.
        public static class ByValue extends StringView implements Structure.ByValue { }
        public static class ByReference extends StringView implements Structure.ByReference { }

        // The length is the Java char count of the string, and a null value throws a
        // NullPointerException on length().
        public void setValue(String value) {
            ptr = value;
            length = value.length();
        }

        public String ptr;
        public int length;
        @Override
        public String toString() {
            return new StringJoiner(",\n\t", StringView.class.getSimpleName() + "[\n\t", "\n]")
                    .add("ptr='" + ptr + "'")
                    .add("length=" + length)
                    .toString();
        }
    }

    /**
     * The field order must match the order of function pointers in the native configuration
     * struct.
     */
    @FieldOrder({ "continuePtr", "printPtr", "statusPtr"})
    class LibraryConfiguration extends Structure {
        public static class ByValue extends LibraryConfiguration implements Structure.ByValue { }

        // The callback objects are held as fields of the configuration, so they stay reachable as
        // long as the configuration object does.
        public IContinueTransactionPtr continuePtr = new ContinueTransactionPtr();
        public IPrintFunctionPtr printPtr = new PrintFunctionPtr();
        public IStatusHandlerPtr statusPtr = new StatusHandlerPtr();
    }

    interface IContinueTransactionPtr extends Callback {
        int callback();
    }

    interface IPrintFunctionPtr extends Callback {
        void callback(StringView.ByValue data);
        String getSlip();
        void clearSlip();
    }

    interface IStatusHandlerPtr extends Callback {
        void callback(int id);
    }



    enum OperationStatuses {
        OperationStarted ("Операция начата"),
        CurrencySelection ("Выбор валюты операции"),
        AmountInput ("Вввод суммы операции"),
        PaymentMethodSelection ("Выбор метода операции"),
        CardholderVerification ("Проверка держателя карты"),
        Connection ("Соединение..."),
        Request ("Выполнение запроса..."),
        Response ("Получен ответ"),
        Aborted ("Отмена операции"),
        Failed ("Ошибка операции"),
        Success ("Операция выполнена"),
        Timeout ("Превышен таймаут ожидания"),
        OperationFinished ("Операция завершена"),
        UnknownStatus ("Неизвестный статус");

        private final String description;

        public String getDescription() {
            return description;
        }

        /**
         * The native status is an index into the constants' declaration order, so reordering them
         * changes the mapping. For example, 3 gives PaymentMethodSelection, and -1 or 14 give
         * UnknownStatus.
         */
        public static OperationStatuses of(int status) {
            return status > -1 && status < values().length ? values()[status] : UnknownStatus;
        }

        OperationStatuses(String description) {
            this.description = description;
        }
    }

    /**
     * The answer is sent as an ordinal: ABORT_OPERATION is 0 and CONTINUE_OPERATION is 1, so the
     * order here is significant.
     */
    enum ContinueOperationAnswers {
        ABORT_OPERATION,
        CONTINUE_OPERATION
    }



    class ContinueTransactionPtr implements CashReg.IContinueTransactionPtr {
        @Override
        public int callback() {
            LOG.debug("Request ContinueOperationAnswer. Will return ContinueOperationAnswers.CONTINUE_OPERATION");
            return CashReg.ContinueOperationAnswers.CONTINUE_OPERATION.ordinal();
        }
    }

    class PrintFunctionPtr implements CashReg.IPrintFunctionPtr {

        @Nullable
        private String slip;

        @Override
        public void callback(StringView.ByValue data) {
            // Keeps only the latest slip text, so a later print callback overwrites an earlier
            // one.
            slip = data.ptr;
        }

        @Nullable
        @Override
        public String getSlip() {
            return slip;
        }

        @Override
        public void clearSlip() {
            slip = null;
        }
    }

    class StatusHandlerPtr implements CashReg.IStatusHandlerPtr {
        @Override
        public void callback(int id) {
            // Forwards the status description to whatever listener is installed at that moment,
            // which is a no-op outside an operation.
            ListenerContainer.getMessageListener().accept(CashReg.OperationStatuses.of(id).getDescription());
            LOG.debug("Статус: {}", CashReg.OperationStatuses.of(id).getDescription());
        }
    }

    void ConfigureLibrary(LibraryConfiguration.ByValue cfg);

    StringView.ByValue RunOperationOnTerminal(StringView.ByValue request);
}
