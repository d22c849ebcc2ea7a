/*
 * Result of a link check: whether the printer answered at all, and whether the answer was the
 * start of a reply packet (STX) rather than ACK or NAK.
 */
package ru.vallera.viki.factory.assembly.fm;

public class PingStatus {
    private final boolean isOnline;
    private final boolean isReceivedStx;

    public PingStatus(boolean isOnline, boolean isReceivedStx) {
        this.isOnline = isOnline;
        this.isReceivedStx = isReceivedStx;
    }

    public PingStatus(boolean isOnline) {
        this(isOnline, false);
    }

    public boolean isOnline() {
        return isOnline;
    }

    public boolean isReceivedStx() {
        return isReceivedStx;
    }
}
