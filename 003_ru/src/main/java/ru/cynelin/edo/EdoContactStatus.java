/*
 * Lists the states of a contact request. Each state carries the string the server uses, a Russian
 * description for display and a failed flag, which is true only for REJECTED and ERROR.
 */
package ru.cynelin.edo;

public enum EdoContactStatus {

    SENT("Sent", "Запрос на добавление отправлен"),
    INCOMING("Incoming", "Запрос на добавление"),
    ACCEPTED("Accepted", "Поставщик"),
    REJECTED("Rejected", "Поставщик отклонен", true),
    ERROR("Error", "Ошибка", true)

    ;

    private String statusString;
    private String description;
    private boolean failed;

    EdoContactStatus(String statusString, String description) {
        this(statusString, description, false);
    }

    EdoContactStatus(String statusString, String description, boolean failed) {
        this.statusString = statusString;
        this.description = description;
        this.failed = failed;
    }

    /**
     * Matching ignores case, so "accepted" finds ACCEPTED; an unknown string or null returns null.
     */
    public static EdoContactStatus getByStatusString( String statusString ) {
        for (EdoContactStatus status : values() ) {
            if ( status.statusString.equalsIgnoreCase( statusString ) ) {
                return status;
            }
        }
        return null;
    }

    public String getStatusString() {
        return statusString;
    }

    public String getDescription() {
        return description;
    }

    public boolean isFailed() {
        return failed;
    }
}
