package ru.cynelin.start.server.dadata;

import java.util.List;

import ru.cynelin.start.server.dadata.domain.Suggestion;
import ru.cynelin.start.server.hub.HubServerException;

/**
 * Lookup of organisations (by INN or free text) in the DaData service.
 */
public interface DaDataBridge {

    boolean checkOnline();

    Suggestion requestSuggestionByInn(String inn) throws HubServerException;

    List<Suggestion> searchSuggestion(String searchString) throws HubServerException;
}
