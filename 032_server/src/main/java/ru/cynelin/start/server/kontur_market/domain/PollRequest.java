/*
 * Holds a basic-auth request to the catalog poll path. It names PollResponse as the type the reply
 * is read into, and carries a list of completed numeric ids.
 */
package ru.cynelin.start.server.kontur_market.domain;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import ru.cynelin.start.server.kabinet.domain.BasicAuthRequest;

public class PollRequest extends BasicAuthRequest<PollResponse> {

    private static final long serialVersionUID = 2356944412763474386L;

    private List<Long> completed;

    public PollRequest(UUID requestId, String userName, String password, List<Long> completed) {
        super(PollResponse.class, "kontur.api/v1/poll/catalog", requestId);
        setLogin(userName);
        setPassword(password);
        this.completed = completed;
    }



    /**
     * A null list is replaced once by an empty ArrayList that is then kept, so callers can add to
     * the result. A list given to the constructor is returned by reference.
     */
    public List<Long> getCompleted() {
        if (completed == null) {
            completed = new ArrayList<>();
        }
        return completed;
    }
}
