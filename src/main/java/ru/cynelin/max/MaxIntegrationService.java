package ru.cynelin.max;

/**
 * Age check of a buyer through the Max service: the buyer shows a Gosuslugi QR code.
 */
public interface MaxIntegrationService {

    /**
     * Whether the scanned text is a Gosuslugi age QR code.
     */
    boolean validateQrCode(String qrCode);

    /**
     * Whether the QR code's owner is an adult; a failed check throws MaxIntegrationException.
     */
    boolean validateAdult(String qrCode);
}
