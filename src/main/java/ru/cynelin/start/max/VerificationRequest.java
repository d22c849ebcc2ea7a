package ru.cynelin.start.max;

import ru.cynelin.domain.BaseRequest;

/**
 * Age check of the owner of a Gosuslugi QR code (GET verification?qr=...).
 */
public class VerificationRequest extends BaseRequest<VerificationResponse> {

    public VerificationRequest(String qrCode) {
        super(VerificationResponse.class, "verification");
        getQueryParameters().put("qr", qrCode);
    }
}
