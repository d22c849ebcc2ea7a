package ru.cynelin.start.max;

/**
 * A failed age check through Max: a title and the details shown to the cashier.
 */
public class MaxIntegrationException extends RuntimeException {
    private final String details;

    public MaxIntegrationException(String message, String details) {
        super(message);
        this.details = details;
    }

    public String getDetails() {
        return details;
    }
}
