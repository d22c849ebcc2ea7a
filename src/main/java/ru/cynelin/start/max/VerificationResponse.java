package ru.cynelin.start.max;

/**
 * Answer to an age check: whether the QR code's owner is an adult.
 */
public class VerificationResponse extends BaseMaxResponse {
    private boolean adult;

    public boolean isAdult() {
        return adult;
    }
}
