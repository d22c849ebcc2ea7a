/*
 * Builds a request to the suggest/party method that is answered with a SuggestionsResponse. It
 * carries the search text together with fixed filters: branch type MAIN and status ACTIVE only.
 */
package ru.cynelin.start.server.dadata.domain;

import java.util.Collections;
import java.util.List;

import ru.cynelin.domain.BaseRequest;

public class SuggestionsRequest extends BaseRequest<SuggestionsResponse> {

    private final String query;

    private final String branch_type = "MAIN";
    private final List<SuggestionsStatus> status = Collections.singletonList(SuggestionsStatus.ACTIVE);

    public SuggestionsRequest(String searchString) {
        super(SuggestionsResponse.class, "suggest/party");

        this.query = searchString;
    }
}
