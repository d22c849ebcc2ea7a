/*
 * Signals a failed HTTP exchange and can carry either a parsed error body or a numeric error code.
 * The constructors build a message from the response status code and status text. When an error
 * body is attached, getMessage replaces that message with the body's description and details, and
 * getLocalizedMessage returns the same text.
 */
package ru.cynelin.start.server.hub.domain.edo;

import com.mashape.unirest.http.HttpResponse;

import org.apache.commons.lang3.StringUtils;

import ru.cynelin.server.exceptions.BaseServerException;

public class EdoUnsuccessfulResponseException extends BaseServerException {

    private static final long serialVersionUID = -2315174910269942113L;

    private EdoBadResponse response;
    private int errorCode;

    public EdoUnsuccessfulResponseException(String message) {
        super(message);
    }

    /**
     * A blank or null message falls back to the status line, for example 'Некорректный статус
     * ответа: 404 (Not Found)'. Only this constructor sets errorCode, which otherwise stays 0.
     */
    public EdoUnsuccessfulResponseException(HttpResponse<?> response, int errorCode, String message) {
        super(
            StringUtils.isBlank(message)
                ? String.format("Некорректный статус ответа: %d (%s)", response.getStatus(), response.getStatusText())
                : message,
            response.getStatus()
        );
        this.errorCode = errorCode;
    }

    public EdoUnsuccessfulResponseException(HttpResponse<?> response, EdoBadResponse tobaccoResponse) {
        super(
            String.format("Некорректный статус ответа: %d (%s)", response.getStatus(), response.getStatusText()),
            response.getStatus()
        );
        this.response = tobaccoResponse;
    }

    public EdoUnsuccessfulResponseException(HttpResponse<?> response) {
        super(String.format("Некорректный статус ответа: %d (%s)", response.getStatus(), response.getStatusText()));
    }

    public EdoBadResponse getResponse() {
        return response;
    }

    @Override
    public String getMessage() {
        // For a body with CommonDescription X and Details Y this yields X (Y); missing parts print
        // as null.
        return response != null
            ? response.getCommonDescription() + " (" + response.getDetails() + ')'
            : super.getMessage();
    }

    @Override
    public String getLocalizedMessage() {
        return getMessage();
    }

    public int getErrorCode() {
        return errorCode;
    }
}
