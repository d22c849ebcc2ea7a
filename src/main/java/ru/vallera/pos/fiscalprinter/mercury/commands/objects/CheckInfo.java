package ru.vallera.pos.fiscalprinter.mercury.commands.objects;

/**
 * The check open on the device, if any.
 */
public class CheckInfo {
    private boolean isOpen;

    public boolean isOpen() {
        return isOpen;
    }
}
