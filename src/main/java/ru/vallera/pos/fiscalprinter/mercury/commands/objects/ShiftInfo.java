package ru.vallera.pos.fiscalprinter.mercury.commands.objects;

/**
 * The current (or last) shift: number, open flag, the 24-hour limit passed, cash in the drawer in
 * kopecks.
 */
public class ShiftInfo {
    private long num;
    private boolean isOpen;
    private boolean is24Expired;
    private long cash;

    public long getNum() {
        return num;
    }

    public boolean isOpen() {
        return isOpen;
    }

    public boolean isIs24Expired() {
        return is24Expired;
    }

    public long getCash() {
        return cash;
    }
}
