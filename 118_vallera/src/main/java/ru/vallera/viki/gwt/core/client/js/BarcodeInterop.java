/*
 * Gathers keypresses on the page body into a string. After 50 ms with no further key, it passes
 * that string to the callback and resets it. Every keypress restarts the one shared timer.
 */
package ru.vallera.viki.gwt.core.client.js;

import com.google.gwt.user.client.Timer;

import gwt.material.design.jquery.client.api.Functions;
import gwt.material.design.jquery.client.api.JQuery;
import gwt.material.design.jquery.client.api.KeyEvent;

import jsinterop.annotations.JsType;

@JsType
public class BarcodeInterop {
    private static final int DELAY = 50;
    private Timer timer;
    private String barcode = "";

    public BarcodeInterop(Functions.Func1<String> callback) {
        timer = new Timer() {
            @Override
            public void run() {
                callback.call(barcode);
                // Reset after delivery so the next burst of keys starts a new string.
                barcode = "";
                timer.cancel();
            }
        };

        JQuery.$("body").keypress(this::accumulate);
    }

    private Object accumulate(KeyEvent e) {
        barcode += (char) e.getKeyCode();
        prolong();
        return null;
    }

    private void prolong() {
        timer.cancel();
        timer.schedule(DELAY);
    }
}
