/*
 * Checks that a QR string has the expected link form and asks the service, through
 * MaxIntegrationHelper, whether its holder is an adult.
 */
package ru.cynelin.max;

import java.util.regex.Pattern;

import ru.cynelin.start.max.VerificationRequest;
import ru.cynelin.start.max.VerificationResponse;
import ru.cynelin.start.max.classes.Status;

public class MaxIntegrationServiceImpl implements MaxIntegrationService {

    private static final Pattern QR_CODE_PATTERN = Pattern.compile("https://www.gosuslugi.ru/m\\d+/.+");

    private final MaxIntegrationHelper helper = new MaxIntegrationHelper();

    @Override
    public boolean validateQrCode(String qrCode) {
        return QR_CODE_PATTERN.matcher(qrCode).matches();
    }

    @Override
    public boolean validateAdult(String qrCode) {
        final VerificationResponse response = helper.getRequestForObject(new VerificationRequest(qrCode));
        // The adult flag is trusted only on success; any other status rethrows the exception
        // carried by the response.
        if (response.getStatus() == Status.success) {
            return response.isAdult();
        } else {
            throw response.getException();
        }
    }

}
