/*
 * Static holder for the current status message listener; CashRegImpl swaps it per operation and
 * the native status callback reads it.
 */
package ru.cynelin.pos.bank.skypos.jna;

import java.util.function.Consumer;

public class ListenerContainer {

    private static Consumer<String> messageListener = s->{};

    static void setMessageListener(Consumer<String> messageListener) {
        ListenerContainer.messageListener = messageListener;
    }

    public static Consumer<String> getMessageListener() {
        return messageListener;
    }
}
