/*
 * Searches EGAIS stock rests, and optionally the spirits catalog, by a typed substring and returns
 * the chosen product as a SearchKey. executeSynced installs a four-column search entity, opens the
 * keyboard, and can pre-apply a search string. onSearch queries the rests DAO and, when no rests
 * type is set, appends catalog spirits products whose names are not already among the rests. Row
 * ids encode "alcCode;form2", and the selection handler splits them back into a SearchKey. Each
 * row gets a multi-line description built from the excise flag, packaging, volume, strength and
 * producer.
 */
package ru.vallera.viki.touch.scenarios.acceptance.egais.rests.search;

import java.text.DecimalFormat;
import java.util.Objects;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.vallera.pos.catalog.ProductSpiritsEntity;
import ru.vallera.pos.egais.EgaisBridge;
import ru.vallera.pos.egais.EgaisUtils;
import ru.vallera.pos.egais.RestsType;
import ru.vallera.pos.egais.SearchKey;
import ru.vallera.pos.egais.rests.EgaisProducer;
import ru.vallera.pos.egais.rests.EgaisRestsDAO;
import ru.vallera.pos.egais.rests.EgaisUnitType;
import ru.vallera.pos.egais.rests.SearchProductResultItem;
import ru.vallera.pos.key.Key;
import ru.vallera.pos.start.catalog.StartCatalogService;
import ru.vallera.viki.core.base.HeadableScenario;
import ru.vallera.viki.core.events.FinishEventListener;
import ru.vallera.viki.core.events.IdleEventListener;
import ru.vallera.viki.core.events.UnhandledBarcodeEventListener;
import ru.vallera.viki.core.scenarios.acceptance.egais.rests.search.RestsSearchScenario;
import ru.vallera.viki.core.scenarios.acceptance.egais.rests.search.SearchParams;
import ru.vallera.viki.dependencies.VikiBundleManager;
import ru.vallera.viki.executors.CoreExecutor;
import ru.vallera.viki.gwt.core.client.dto.SearchInfo;
import ru.vallera.viki.gwt.core.client.dto.TableFieldString;
import ru.vallera.viki.gwt.core.client.dto.TableItem;
import ru.vallera.viki.gwt.core.client.tasks.UpdateSearchResultTask;
import ru.vallera.viki.gwt.entities.KeyboardListener;
import ru.vallera.viki.gwt.entities.RunnableAction;
import ru.vallera.viki.gwt.entities.dialog.entry.numpad.ShadowWithAccumulator;
import ru.vallera.viki.gwt.entities.header.HeaderMenuTools;
import ru.vallera.viki.gwt.entities.search.SearchEntity;
import ru.vallera.viki.gwt.main.KeyboardManager;
import ru.vallera.viki.gwt.main.UI;
import ru.vallera.viki.gwt.places.search.SearchPlaceManager;
import ru.vallera.viki.lang.V;
import ru.vallera.viki.touch.scenarios.utils.MarkedFieldsMapper;
import ru.cynelin.utils.concurrent.ThreadUtils;

public class RestsSearchScenarioImpl extends EgaisRawKeyHandler implements RestsSearchScenario,
        UnhandledBarcodeEventListener, IdleEventListener, HeadableScenario, FinishEventListener {

    private static final Logger log = LoggerFactory.getLogger(RestsSearchScenarioImpl.class);
    private static final int ROW_COUNT = 50;
    /**
     * Separates the alc code from the form 2 reference inside a row id.
     */
    private static final String DELIMITER = ";";
    /**
     * Drops a trailing zero and keeps one decimal place, e.g. 3.0 → "3" and 0.5 → "0.5".
     */
    private static final DecimalFormat DF = new DecimalFormat("#0.#");
    private EgaisRestsDAO egaisRestsDAO;
    private StartCatalogService catalogService;
    private RestsType restsType;
    @UI
    private SearchPlaceManager placeManager;
    @UI
    private KeyboardManager keyboardManager;
    /**
     * Lowercased copy of the last search, used for highlighting in both row mappers; null when the
     * search text was null.
     */
    @Nullable
    private String searchByLower;

    @Override
    public void init() {
        VikiBundleManager.getBeanWhenAvailable(EgaisBridge.class, egais -> egaisRestsDAO = egais.getRestsDAO());
        VikiBundleManager.getBeanWhenAvailable(StartCatalogService.class, e -> catalogService = e);
    }

    @Override
    public void executeSynced(SearchParams searchParams) {
        // A null rests type makes onSearch add catalog products as well.
        restsType = searchParams.getRestsType();
        var searchEntity = new SearchEntity(
                new SearchInfo().setPlaceHolder(V.L("Search.SearchProductByNameAlcCodeOrName")),
                this::onSearch,
                s -> keyboardManager.hide()
        )
        .setSearchHeader(new TableItem()
                .put("resttype", new TableFieldString(V.L("Egais.Rests.Search.Place")))
                .put("name", new TableFieldString(V.L("Common.Name")))
                .put("alccode", new TableFieldString(V.L("Egais.Rests.Search.AlcCode")))
                .put("quantity",  new TableFieldString(V.L("Egais.Rests.Search.RestQuantity")))
        );
        searchEntity.setOnClickSearchBox(new RunnableAction(() -> keyboardManager.show((KeyboardListener) searchEntity.getShadow())));
        placeManager.setSearchEntity(searchEntity);
        // Parses the row id back. "A;B" gives SearchKey("A", "B"). "A;" has its trailing empty
        // part dropped by split, so length is 1 and form2 is null. "A; " is trimmed to null.
        // Catalog rows carry only the item code, so their form2 is null.
        placeManager.setOnSelectedId(searchKey -> {
            var searchKeyParams = searchKey.split(DELIMITER);
            completeScenario(new SearchKey(searchKeyParams[0], searchKeyParams.length > 1 ? StringUtils.trimToNull(searchKeyParams[1]) : null));
        });
        placeManager.show();
        keyboardManager.show((KeyboardListener) searchEntity.getShadow());
        // When a preset search string is given, it is applied to the search box's shadow after a
        // 300 ms pause on a core executor thread, not the calling thread.
        if (searchParams.getSearchString() != null) {
            CoreExecutor.runAsync(() -> {
                ThreadUtils.sleep(300);
                ((ShadowWithAccumulator) (Object) searchEntity.getShadow()).applyString(searchParams.getSearchString());
            }, RestsSearchScenarioImpl.class);
        }
    }

    @Override
    public void onRawKey(Key key) {
        if (!rawKeyHandle(key, placeManager, this::completeScenarioVoidResult)) {
            keyboardManager.onRawKey(key);
        }
    }

    private void onSearch(String substring) {
        searchString = substring;
        // A null substring leaves the lowercased form null instead of throwing.
        searchByLower = substring == null ? null : substring.toLowerCase();
        try {
            // Rests lookup capped at ROW_COUNT rows.
            var rests = egaisRestsDAO.search(restsType, substring, ROW_COUNT);
            // Lowercased full names of the rests results; the catalog rows are checked against
            // this set so a product already shown from rests is not repeated.
            var names = rests.stream()
                    .map(SearchProductResultItem::getFullName)
                    .filter(Objects::nonNull)
                    .map(String::toLowerCase)
                    .collect(Collectors.toSet());
            // The row id always contains the delimiter; a null form2 becomes empty, e.g. alc code
            // A with no form2 gives "A;". Quantity shows "-" when unknown, otherwise the formatted
            // number, a space and the unit, e.g. 2.0 → "2 " plus the unit. Rows without a rests
            // type are labelled as catalog.
            var restsItems = rests.stream()
                    .map(p -> new TableItem(p.getAlcCode() + DELIMITER + StringUtils.trimToEmpty(p.getForm2()))
                            .put("resttype", new TableFieldString(p.getRestsType() != null ? p.getRestsType().getDescription() : V.L("Egais.Rests.Search.Catalog")))
                            .put("name", MarkedFieldsMapper.createFieldMarked(p.getFullName(), searchByLower).setDescription(getSearchDescription(p)))
                            .put("alccode", MarkedFieldsMapper.createFieldMarked(p.getAlcCode(), searchByLower))
                            .put("quantity", new TableFieldString(p.getQuantity() == null ? "-" : DF.format(p.getQuantity()) + ' ' + p.getUnitType().getUnit()))
                    )
                    .collect(Collectors.toList());
            // Only in the untyped search: catalog matches by alc code and by name, up to ROW_COUNT
            // each, are appended. Products with a null name, or a name equal to a rests name
            // ignoring case, are skipped.
            if (restsType == null) {
                restsItems.addAll(Stream.concat(
                        catalogService.getSpiritsProductsByAlcCodeLike(substring, ROW_COUNT).stream(),
                        catalogService.getSpiritsProductsByNameLike(substring, ROW_COUNT).stream()
                )
                        .filter(product -> product.getName() != null && !names.contains(product.getName().toLowerCase()))
                        .map(this::mapSpiritEntity)
                        .collect(Collectors.toList())
                );
            }
            // The combined list replaces the whole result table in one update.
            placeManager.updateSearchResult(new UpdateSearchResultTask<>(restsItems.toArray(new TableItem[0])));
        } catch (Exception e) {
            // The search text is logged with the exception; the table keeps its previous content.
            log.error("Exception on search rests with {}", searchString, e);
        }
    }

    /**
     * Catalog rows use the item code as id, so selection yields a SearchKey with null form2. The
     * quantity cell is left empty.
     */
    private TableItem mapSpiritEntity(ProductSpiritsEntity product) {
        return new TableItem(product.getItem())
                .put("resttype", new TableFieldString(V.L("Egais.Rests.Search.Catalog")))
                .put("name", MarkedFieldsMapper.createFieldMarked(product.getName(), searchByLower).setDescription(getSearchDescription(product)))
                .put("alccode", MarkedFieldsMapper.createFieldMarked(product.getAlcCode(), searchByLower))
                .put("quantity", new TableFieldString());
    }

    /**
     * Builds the description under the name cell: excise label from the vCode, unit type, capacity
     * only for packed goods, alcohol percent, a form 2 line only when non-blank, then the
     * producer.
     */
    private String getSearchDescription(SearchProductResultItem product) {
        var result = new StringBuilder()
                .append(EgaisUtils.isExcise(product.getVCode()) ? "Акцизный, " : "Неакцизный, ")
                .append(product.getUnitType().getDescription())
                .append(", ");
        if (product.getUnitType() == EgaisUnitType.PACKED) {
            result.append("Объем: ").append(product.getCapacity().doubleValue()).append("л, ");
        }
        result.append("Алкоголь: ").append(product.getAlcVolume().doubleValue()).append("%,\n");
        if (StringUtils.isNotBlank(product.getForm2())) {
            result.append("Справка 2: ").append(product.getForm2()).append("\n");
        }
        result.append(fillProducer(product.getProducer()));
        return result.toString();
    }

    /**
     * Catalog variant of the description. A volume of 0 is shown as kegs and skips the volume
     * part; any other volume is shown as pieces, with its litres.
     */
    private String getSearchDescription(ProductSpiritsEntity product) {
        var result = new StringBuilder()
                .append(EgaisUtils.isExcise(product.getAlcTypeCode().getAlcTypeCode()) ? "Акцизный, " : "Неакцизный, ")
                .append(product.getVolume() == 0 ? "В кегах" : "В штуках")
                .append(", ");
        if (product.getVolume() != 0) {
            result.append("Объем: ").append(product.getVolume()).append("л, ");
        }
        result.append("Алкоголь: ").append(product.getAlcoholicContent().doubleValue()).append("%,\n");
        result.append(fillProducer(EgaisProducer.of(product.getProducer())));
        return result.toString();
    }

    /**
     * Returns "[regId] shortName (address)", or an empty string for a null producer so callers can
     * append it unconditionally.
     */
    private String fillProducer(EgaisProducer producer) {
        var result = new StringBuilder();
        if (producer != null) {
            result.append('[')
                    .append(producer.getClientRegId())
                    .append("] ").append(producer.getShortName())
                    .append(" (").append(producer.getAddress()).append(")");
        }
        return result.toString();
    }

    @Override
    public HeaderMenuTools getHeaderMenuButton() {
        return HeaderMenuTools.BACKWARD;
    }

    @Override
    public void completeScenario(SearchKey result) {
        keyboardManager.hide();
        RestsSearchScenario.super.completeScenario(result);
    }

    @Override
    public void onFinishEvent() {
        completeScenarioVoidResult();
    }

    /**
     * Barcodes are accepted and ignored while this scenario is active.
     */
    @Override
    public void onUnhandledBarcode(String barcode) {}
}
