/*
 * Stands in for a dadata lookup: it reports itself online, answers every INN with a Suggestion
 * built from the stored KPP, and finds nothing on search.
 */
package ru.cynelin.start.server.crpt.remote;

import java.util.Collections;
import java.util.List;

import ru.cynelin.start.server.dadata.DaDataBridge;
import ru.cynelin.start.server.dadata.domain.Suggestion;
import ru.cynelin.start.server.hub.HubServerException;

public class RemoteDadata implements DaDataBridge {
    /**
     * Null until setKpp is called, and then used for every INN.
     */
    private String kpp;

    public String getKpp() {
        return kpp;
    }

    public void setKpp(String kpp) {
        this.kpp = kpp;
    }

    public boolean checkOnline() {
        return true;
    }

    @Override
    public Suggestion requestSuggestionByInn(String inn) throws HubServerException {
        return new Suggestion(kpp);
    }

    public List<Suggestion> searchSuggestion(String search) throws HubServerException {
        return Collections.emptyList();
    }
}
