/*
 * Response to a party suggestion request, carrying its suggestion list beside the base hub result
 * fields.
 */
package ru.cynelin.start.server.dadata.domain;

import java.util.List;

import ru.cynelin.start.server.hub.domain.HubBaseResponse;

public class SuggestionsResponse extends HubBaseResponse {

    private List<Suggestion> suggestions;

    public List<Suggestion> getSuggestions() {
        return suggestions;
    }
}
