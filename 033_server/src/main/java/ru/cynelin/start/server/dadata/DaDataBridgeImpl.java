/*
 * Connects callers to a suggestions service through DaDataHelper, and answers only while the last
 * connectivity check succeeded. start must be called before anything else, because the helper is
 * created only there. online starts false, so lookups return null or an empty list until
 * checkOnline has reached the host.
 */
package ru.cynelin.start.server.dadata;

import java.io.IOException;
import java.net.URL;
import java.time.Duration;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.StringUtils;

import ru.cynelin.start.server.dadata.domain.Suggestion;
import ru.cynelin.start.server.dadata.domain.SuggestionsRequest;
import ru.cynelin.start.server.dadata.domain.SuggestionsResponse;
import ru.cynelin.start.server.hub.HubServerException;
import ru.cynelin.utils.HTTPManager;

public class DaDataBridgeImpl implements DaDataBridge {
    private DaDataHelper helper;
    private final AtomicBoolean online = new AtomicBoolean(false);

    public void start() {
        helper = new DaDataHelper();
    }

    @Override
    public boolean checkOnline() {
        try {
            // Waits up to 10 seconds. A malformed URL is also an IOException, so it simply marks
            // the bridge offline.
            HTTPManager.checkConnected(new URL(helper.getUrlToHost()), Duration.ofSeconds(10));
            online.set(true);
        } catch (IOException e) {
            online.set(false);
        }
        return online.get();
    }

    @Override
    public Suggestion requestSuggestionByInn(String inn) throws HubServerException {
        if (!online.get()) return null;
        // Keeps only a suggestion whose INN equals the search string exactly and takes the first
        // one; with no such match the result is null.
        return searchSuggestion(inn).stream()
            .filter(s -> StringUtils.equals(s.getInn(), inn))
            .findFirst()
            .orElse(null);
    }

    @Override
    public List<Suggestion> searchSuggestion(String searchString) throws HubServerException {
        if (!online.get()) return Collections.emptyList();
        SuggestionsResponse response = helper.requestWrapper(new SuggestionsRequest(searchString));
        // A reply without a suggestions list gives an empty list, so callers never receive null
        // here.
        return ObjectUtils.defaultIfNull(
            response.getSuggestions(),
            Collections.emptyList()
        );
    }
}
