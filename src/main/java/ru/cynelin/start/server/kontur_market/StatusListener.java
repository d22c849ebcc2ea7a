package ru.cynelin.start.server.kontur_market;

/**
 * Told when purchases are being sent to Kontur Market and when the server answered.
 */
public interface StatusListener {

    void onOutgoing();

    void onConnected();
}
