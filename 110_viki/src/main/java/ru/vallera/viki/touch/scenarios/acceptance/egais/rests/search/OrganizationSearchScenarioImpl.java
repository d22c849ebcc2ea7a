/*
 * Runs a touch-screen search for EGAIS producer organizations, limited to the producer types
 * passed to executeSynced. executeSynced puts a search entity with a five-column header on the
 * search place and opens the on-screen keyboard. Each submitted substring goes to onSearch, which
 * asks the rests DAO for matches and pushes them as table rows keyed by client registration id.
 * Selecting a row completes the scenario with that id. The finish event, or Escape on an empty
 * search, completes it with no result.
 */
package ru.vallera.viki.touch.scenarios.acceptance.egais.rests.search;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.vallera.pos.egais.EgaisBridge;
import ru.vallera.pos.egais.rests.EgaisProducerType;
import ru.vallera.pos.egais.rests.EgaisRestsDAO;
import ru.vallera.pos.key.Key;
import ru.vallera.viki.core.base.HeadableScenario;
import ru.vallera.viki.core.events.FinishEventListener;
import ru.vallera.viki.core.scenarios.acceptance.egais.rests.search.OrganizationSearchScenario;
import ru.vallera.viki.dependencies.VikiBundleManager;
import ru.vallera.viki.gwt.core.client.dto.SearchInfo;
import ru.vallera.viki.gwt.core.client.dto.TableFieldString;
import ru.vallera.viki.gwt.core.client.dto.TableItem;
import ru.vallera.viki.gwt.core.client.tasks.UpdateSearchResultTask;
import ru.vallera.viki.gwt.entities.KeyboardListener;
import ru.vallera.viki.gwt.entities.RunnableAction;
import ru.vallera.viki.gwt.entities.header.HeaderMenuTools;
import ru.vallera.viki.gwt.entities.search.SearchEntity;
import ru.vallera.viki.gwt.main.KeyboardManager;
import ru.vallera.viki.gwt.main.UI;
import ru.vallera.viki.gwt.places.search.SearchPlaceManager;
import ru.vallera.viki.lang.V;
import ru.vallera.viki.touch.scenarios.utils.MarkedFieldsMapper;

public class OrganizationSearchScenarioImpl extends EgaisRawKeyHandler implements OrganizationSearchScenario,
        HeadableScenario, FinishEventListener {

    private static final Logger log = LoggerFactory.getLogger(OrganizationSearchScenarioImpl.class);
    /**
     * Maximum number of organizations requested from the DAO per search.
     */
    private static final int ROW_COUNT = 50;
    /**
     * Assigned by the init callback once the EGAIS bridge bean becomes available.
     */
    private EgaisRestsDAO egaisRestsDAO;
    @UI
    private SearchPlaceManager placeManager;
    @UI
    private KeyboardManager keyboardManager;
    /**
     * Filter passed to every searchProducer call; replaced on each executeSynced.
     */
    private EgaisProducerType[] producerTypes;

    @Override
    public void init() {
        VikiBundleManager.getBeanWhenAvailable(EgaisBridge.class, egais -> egaisRestsDAO = egais.getRestsDAO());
    }

    @Override
    public void executeSynced(EgaisProducerType[] types) {
        producerTypes = types;
        // The search callback feeds onSearch, and the third callback only hides the keyboard. The
        // header keys must match the keys that onSearch puts on each row, or the columns will not
        // line up.
        var searchEntity = new SearchEntity(
                new SearchInfo().setPlaceHolder(V.L("Search.SearchOrganizationBySomeParameters")),
                this::onSearch,
                s -> keyboardManager.hide()
        )
        .setSearchHeader(new TableItem()
                .put("org-client-reg-id", new TableFieldString(V.L("Egais.Consignee.Search.ClientRegId")))
                .put("org-type", new TableFieldString(V.L("Egais.Consignee.Search.Type")))
                .put("org-name", new TableFieldString(V.L("Common.Title")))
                .put("org-inn", new TableFieldString(V.L("Common.Inn")))
                .put("org-kpp", new TableFieldString(V.L("Common.Kpp")))
        );
        // Lets a tap on the search box reopen the keyboard after it has been hidden.
        searchEntity.setOnClickSearchBox(new RunnableAction(() -> keyboardManager.show((KeyboardListener) searchEntity.getShadow())));
        placeManager.setSearchEntity(searchEntity);
        // The selected id is the client registration id passed to the TableItem constructor in
        // onSearch, so it becomes the scenario result.
        placeManager.setOnSelectedId(this::completeScenario);
        placeManager.show();
        // Opens the keyboard right away so the user can type without tapping the box first.
        keyboardManager.show((KeyboardListener) searchEntity.getShadow());
    }

    @Override
    public void onRawKey(Key key) {
        // Escape is consumed by the inherited handler; every other key is forwarded to the
        // on-screen keyboard.
        if (!rawKeyHandle(key, placeManager, this::completeScenarioVoidResult)) {
            keyboardManager.onRawKey(key);
        }
    }

    private void onSearch(String substring) {
        try {
            // Stored before the query so that Escape knows there is text to clear, even if the
            // search fails.
            searchString = substring;
            // Only field highlighting uses the lowercased copy; the DAO receives the substring
            // unchanged.
            String searchLower = substring.toLowerCase();
            var items = egaisRestsDAO.searchProducer(substring, ROW_COUNT, producerTypes)
                    .map(org -> new TableItem(org.getClientRegId())
                            .put("org-client-reg-id", MarkedFieldsMapper.createFieldMarked(org.getClientRegId(), searchLower))
                            .put("org-type", MarkedFieldsMapper.createFieldMarked(org.getType().getDescription(), searchLower))
                            .put("org-name", MarkedFieldsMapper.createFieldMarked(org.getFullName(), searchLower))
                            .put("org-inn", MarkedFieldsMapper.createFieldMarked(org.getInn(), searchLower))
                            .put("org-kpp", MarkedFieldsMapper.createFieldMarked(org.getKpp(), searchLower))
                            .setDescription(org.getAddress())
                    )
                    .toArray(TableItem[]::new);
            placeManager.updateSearchResult(new UpdateSearchResultTask<>(items));
        } catch (Exception e) {
            log.error("Error on organization search", e);
        }
    }

    @Override
    public void completeScenario(String result) {
        // Hides the keyboard before the default completion hands the id back.
        keyboardManager.hide();
        OrganizationSearchScenario.super.completeScenario(result);
    }

    @Override
    public HeaderMenuTools getHeaderMenuButton() {
        return HeaderMenuTools.BACKWARD;
    }

    @Override
    public void onFinishEvent() {
        completeScenarioVoidResult();
    }
}
