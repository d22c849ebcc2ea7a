/*
 * Runs a legal-entity search screen over two sources: entities the CheckService finds and
 * suggestions from the suggestion service, together capped at ROW_COUNT rows. The UI writes typed
 * text into searchString. A background loop compares it with lastSearch and re-runs find, using
 * searchLock so that a new search starts only after the previous find has released its permit.
 * Picking a row resolves full data by INN and completes. Manual input hands over to
 * AddLegalEntityScenario, and Escape clears the text or exits. The terminated flag stops the loop
 * whenever the scenario leaves the screen.
 */
package ru.vallera.viki.touch.scenarios.purchase.legal_entity;

import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.Semaphore;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.vallera.pos.check.CheckService;
import ru.vallera.pos.check.LegalEntity;
import ru.vallera.pos.key.Key;
import ru.vallera.viki.core.annotations.Use;
import ru.vallera.viki.core.base.HeadableScenario;
import ru.vallera.viki.core.events.FinishEventListener;
import ru.vallera.viki.core.scenarios.purchase.legal_entity.AddLegalEntityScenario;
import ru.vallera.viki.core.scenarios.purchase.legal_entity.DaDataSearchParam;
import ru.vallera.viki.core.scenarios.purchase.legal_entity.DaDataSearchScenario;
import ru.vallera.viki.dependencies.VikiBundleManager;
import ru.vallera.viki.executors.CoreExecutor;
import ru.vallera.viki.gwt.core.client.dto.SearchInfo;
import ru.vallera.viki.gwt.core.client.dto.TableFieldString;
import ru.vallera.viki.gwt.core.client.dto.TableItem;
import ru.vallera.viki.gwt.core.client.tasks.ShowKeyboardTask;
import ru.vallera.viki.gwt.core.client.tasks.UpdateSearchResultTask;
import ru.vallera.viki.gwt.entities.RunnableAction;
import ru.vallera.viki.gwt.entities.header.HeaderMenuTools;
import ru.vallera.viki.gwt.entities.search.SearchEntity;
import ru.vallera.viki.gwt.keyboard.KeyboardFactory;
import ru.vallera.viki.gwt.main.KeyboardManager;
import ru.vallera.viki.gwt.main.UI;
import ru.vallera.viki.gwt.places.search.SearchPlaceManager;
import ru.vallera.viki.lang.V;
import ru.vallera.viki.touch.scenarios.utils.MarkedFieldsMapper;
import ru.cynelin.start.server.dadata.DaDataBridge;
import ru.cynelin.start.server.dadata.domain.Suggestion;
import ru.cynelin.start.server.hub.HubServerException;
import ru.cynelin.start.server.hub.domain.HubResponseResult;
import ru.cynelin.utils.concurrent.ThreadUtils;
import ru.cynelin.utils.time.StopTimer;

public class DaDataSearchScenarioImpl implements DaDataSearchScenario, HeadableScenario, FinishEventListener {

    private static final Logger log = LoggerFactory.getLogger(DaDataSearchScenarioImpl.class);

    /**
     * Upper bound on rows from both sources combined.
     */
    private final static int ROW_COUNT = 50;

    /**
     * find releases a permit when it ends, and the background loop drains all permits before
     * starting the next search.
     */
    private final Semaphore searchLock = new Semaphore(1);
    private DaDataBridge dadataService;
    private CheckService checkService;

    @UI
    private SearchPlaceManager placeManager;
    @UI
    private KeyboardManager keyboardManager;

    @Use
    private AddLegalEntityScenario addLegalEntityScenario;

    /**
     * Shared between the UI callbacks, Escape handling and the background loop, so the atomic
     * types are used.
     */
    private final AtomicReference<String> searchString = new AtomicReference<>();
    private final AtomicReference<String> lastSearch = new AtomicReference<>();
    private final AtomicBoolean terminated = new AtomicBoolean();
    /**
     * The place to return to when switching to manual input.
     */
    private String currentPlace;

    @Override
    public void init() {
        VikiBundleManager.getBeanWhenAvailable(DaDataBridge.class, it -> dadataService = it);
    }

    @Override
    public void executeSynced(DaDataSearchParam searchParam) {
        currentPlace = searchParam.getCurrentPlace();
        searchString.set(searchParam.getSearchString());
        // The check service comes from the caller and may be null. In that case find uses only
        // suggestions, manual input throws, and complete does not save.
        checkService = searchParam.getCheckService();
        // Clearing lastSearch makes the background loop search the initial text once more as soon
        // as it starts, if that text is non-null.
        lastSearch.set(null);

        showSearch();
    }

    private void showSearch() {
        ShowKeyboardTask keyboardTask = KeyboardFactory.integerKeyboard(true).getTask();

        // Reset on every display, because manualInput may come back here after setting the flag to
        // true.
        terminated.set(false);
        // Callbacks: typed text is stored into searchString, another callback hides the keyboard,
        // and the third opens manual input.
        SearchEntity searchEntity = new SearchEntity(new SearchInfo()
            .setPlaceHolder(V.L("Search.SearchLegalEntity")), searchString::set,
            s -> keyboardManager.hide(), this::manualInput)
            .setSearchHeader(new TableItem()
                .put("legal-inn", new TableFieldString(V.L("Common.Inn")))
                .put("legal-kpp", new TableFieldString(V.L("Common.Kpp")))
                .put("org-name", new TableFieldString(V.L("Common.Title"))))
            .setItems(find(searchString.get()).toArray(new TableItem[0]));

        searchEntity.setOnClickSearchBox(new RunnableAction(() ->
            keyboardManager.show(searchEntity.getShadow(), keyboardTask)));

        placeManager.setSearchEntity(searchEntity);
        // Rows are built with the INN as their id, so complete receives the INN of the picked row.
        placeManager.setOnSelectedId(this::complete);
        placeManager.show();

        placeManager.setSearchSubstring(searchString.get());
        keyboardManager.show(searchEntity.getShadow(), keyboardTask);

        // Background loop: re-runs the search whenever the entered text changes, until terminated
        CoreExecutor.runAsync(() -> {
            log.debug("Start search thread");
            while (!terminated.get()) {
                // Keeps searching while the current text differs from the last one searched. Text
                // typed during a search triggers another pass.
                while (searchString.get() != null && !StringUtils.equals(searchString.get(), lastSearch.get())) {
                    // The pass runs only if find has released a permit since the last drain.
                    // Draining also discards extra permits, such as the one released by the
                    // initial find in showSearch.
                    if (searchLock.drainPermits() > 0) {
                        lastSearch.set(searchString.get());
                        placeManager.updateSearchResult(new UpdateSearchResultTask(find(searchString.get())
                            .toArray(new TableItem[0]))
                            .setSubstring(searchString.get()));
                    }
                }
                // Polls every 100 ms while the text is unchanged, until terminated is set.
                ThreadUtils.sleep(100L);
            }
            log.debug("Stop search thread");
        }, DaDataSearchScenario.class);
    }

    private void manualInput() {
        // Stops the search loop before leaving the search place.
        terminated.set(true);
        placeManager.show(currentPlace);
        // Manual input needs a check service to save into. Without one, the keyboard is hidden and
        // an exception is thrown.
        if (checkService == null) {
            keyboardManager.hide();
            throw new HubServerException(HubResponseResult.UNKNOWN, "Ручной ввод");
        }

        // If AddLegalEntityScenario returns no entity (close or search button), the search screen
        // is shown again and a fresh loop starts.
        CoreExecutor.runAsync(() -> {
            LegalEntity result = addLegalEntityScenario.run().orElse(null);
            if (result != null) {
                completeScenario(result);
            } else {
                showSearch();
            }
        }, getClass());
    }

    @Override
    public HeaderMenuTools getHeaderMenuButton() {
        return HeaderMenuTools.BACKWARD;
    }

    @Override
    public void onRawKey(Key key) {
        // Escape is handled here, and every other key goes to the on-screen keyboard.
        if (!rawKeyHandle(key, this::completeScenarioVoidResult)) {
            keyboardManager.onRawKey(key);
        }
    }

    private boolean rawKeyHandle(Key key, Runnable onComplete) {
        if (!key.isEscape()) {
            return false;
        }
        // For example, with "77" typed, the first Escape sets the text to "", which the loop then
        // searches (local store only, since the text is blank). A second Escape completes with a
        // void result.
        if (StringUtils.isNotBlank(searchString.get())) {
            searchString.set("");
        } else {
            onComplete.run();
        }
        return true;
    }

    private Set<TableItem> find(String toSearch) {
        Set<TableItem> result = new HashSet<>();
        StopTimer timer = new StopTimer();
        try {
            // The local search runs only when a check service was passed in.
            if (checkService != null) {
                result.addAll(checkService.searchLegalEntity(toSearch, ROW_COUNT).stream()
                    .map(legalEntity -> new TableItem(legalEntity.getInn())
                        .put("legal-inn", MarkedFieldsMapper.createFieldMarked(legalEntity.getInn(), toSearch))
                        .put("legal-kpp", MarkedFieldsMapper.createFieldMarked(legalEntity.getKpp(), toSearch))
                        .put("org-name", MarkedFieldsMapper.createFieldMarked(legalEntity.getName(), toSearch)
                            .setDescription(legalEntity.getDescription())))
                    .collect(Collectors.toSet()));
            }

            log.error("DataBase search in {}", timer.getElapsedTimeAsString());
            try {
                // Suggestions only fill the space left under the cap: with 30 local rows, at most
                // 20 suggestions are added. A blank query skips suggestions.
                if (StringUtils.isNotBlank(toSearch) && result.size() < ROW_COUNT) {
                    result.addAll(dadataService.searchSuggestion(toSearch).stream().limit(ROW_COUNT - result.size())
                        .map(suggestion -> new TableItem(suggestion.getInn())
                            .put("legal-inn", MarkedFieldsMapper.createFieldMarked(suggestion.getInn(), toSearch))
                            .put("legal-kpp", MarkedFieldsMapper.createFieldMarked(suggestion.getKpp(), toSearch))
                            .put("org-name", MarkedFieldsMapper.createFieldMarked(suggestion.getShortName(), toSearch)
                                .setDescription(suggestion.getAddress() != null ? "Адрес: " + suggestion.getAddress() : "")))
                        .collect(Collectors.toSet()));
                    // The timer is not restarted between sources, so this logs the time since find
                    // started.
                    log.error("DaData search in {}", timer.getElapsedTimeAsString());
                }
            } catch (HubServerException e) {
                log.error("Error while search in DaData in {}. Error: \"{}\"", timer.getElapsedTimeAsStringAndRestart(), e.getMessage());
                // The error is rethrown only when suggestions are the sole source. Otherwise the
                // local rows are returned alone.
                if (checkService == null) {
                    throw e;
                }
            }
        } finally {
            // The permit is released even if a search throws, so the background loop can start the
            // next search.
            searchLock.release();
        }

        return result;
    }

    @Override
    public void completeScenario(LegalEntity result) {
        // Hides the keyboard and stops the background loop before passing the result to the
        // interface's completion.
        keyboardManager.hide();
        terminated.set(true);
        DaDataSearchScenario.super.completeScenario(result);
    }

    private void complete(String inn) {
        try {
            // Loads full data for the picked INN from the suggestion service and stores a local
            // copy when a check service exists.
            Suggestion suggestion = dadataService.requestSuggestionByInn(inn);
            if (checkService != null) {
                checkService.saveLegalEntity(suggestion.getInn(), suggestion.getKpp(), suggestion.getShortName(),
                    suggestion.getAddress());
            }
            completeScenario(new LegalEntity(suggestion.getInn(), suggestion.getKpp(),
                suggestion.getShortName(), suggestion.getAddress()));
        } catch (Exception e) {
            // On any exception, the local record for the INN is used instead, or null when there
            // is no check service.
            completeScenario(checkService != null ? checkService.getLegalEntityByInn(inn) : null);
        }
    }

    @Override
    public void onFinishEvent() {
        // A finish event ends the scenario with a void result.
        completeScenarioVoidResult();
    }
}
