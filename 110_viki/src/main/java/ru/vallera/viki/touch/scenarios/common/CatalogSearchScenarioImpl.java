/*
 * Lets the cashier find a catalog product by typed or scanned text and returns the chosen product
 * as the scenario result. executeSynced first tries an exact article-then-item lookup on any
 * amount typed on the sale screen. If that misses, it shows the search place, whose text changes
 * reach onSearch. onSearch takes the single permit of searchLock and runs executeSearch on the
 * core executor, which calls find until its result matches the latest text held in substring. find
 * fills searchResults with one entry per item, which complete and completeScenario read when a row
 * is picked, and then the permit is released.
 */
package ru.vallera.viki.touch.scenarios.common;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.Semaphore;
import java.util.concurrent.atomic.AtomicReference;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.vallera.pos.catalog.BarcodeEntity;
import ru.vallera.pos.catalog.CatalogService;
import ru.vallera.pos.catalog.PriceEntity;
import ru.vallera.pos.catalog.ProductBaseInfo;
import ru.vallera.pos.catalog.ProductEntity;
import ru.vallera.pos.catalog.ProductWeightEntity;
import ru.vallera.pos.catalog.SearchType;
import ru.vallera.pos.catalog.VikiCatalogService;
import ru.vallera.pos.check.InsertType;
import ru.vallera.pos.key.Key;
import ru.vallera.pos.settings.CashSettings;
import ru.vallera.pos.settings.SettingsManager;
import ru.vallera.utils.CSStringUtils;
import ru.vallera.viki.core.annotations.Use;
import ru.vallera.viki.core.base.HeadableScenario;
import ru.vallera.viki.core.events.FinishEventListener;
import ru.vallera.viki.core.events.IdleEventListener;
import ru.vallera.viki.core.events.UnhandledBarcodeEventListener;
import ru.vallera.viki.core.events.ValidBarcodeEventListener;
import ru.vallera.viki.core.scenarios.common.CatalogSearchResult;
import ru.vallera.viki.core.scenarios.common.CatalogSearchScenario;
import ru.vallera.viki.core.scenarios.purchase.products.SearchProductByItemScenario;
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
import ru.vallera.viki.gwt.entities.summarize.SummarizeEntity;
import ru.vallera.viki.gwt.main.KeyboardManager;
import ru.vallera.viki.gwt.main.UI;
import ru.vallera.viki.gwt.places.sale.PurchaseManager;
import ru.vallera.viki.gwt.places.search.SearchPlaceManager;
import ru.vallera.viki.lang.V;
import ru.vallera.viki.touch.scenarios.utils.MarkedFieldsMapper;
import ru.cynelin.utils.concurrent.ThreadUtils;
import ru.cynelin.utils.formatters.ExactPriceFormatter;
import ru.cynelin.utils.time.StopTimer;

/**
 * Also listens for scanned barcodes, idle and finish events. A scanned code is placed into the
 * search box text the same way as typed input.
 */
public class CatalogSearchScenarioImpl
        implements CatalogSearchScenario, UnhandledBarcodeEventListener, ValidBarcodeEventListener, IdleEventListener, HeadableScenario, FinishEventListener {
    private static final Logger log = LoggerFactory.getLogger(CatalogSearchScenarioImpl.class);
    /**
     * Item codes with this prefix are never shown in the article column as a fallback.
     */
    private static final String KABINET_PREFIX = "REM";
    /**
     * Upper bound on the rows gathered by one find; each limited search asks the catalog only for
     * the rows still free.
     */
    private static final int LIMIT = 50;
    /**
     * Literal ",0" is removed from whole-number precisions, so 2.0 is shown as 2.
     */
    private static final Pattern PRECISION_PATTERN = Pattern.compile(",0", Pattern.LITERAL);

    private final ExactPriceFormatter PRICE_FORMATTER = new ExactPriceFormatter();
    /**
     * Latest search text. It is written by onSearch on the caller's thread and reread by
     * executeSearch on the executor thread to detect that the text changed mid-search.
     */
    private final AtomicReference<String> substring = new AtomicReference<>("");
    /**
     * Maps an item code to its selectable result for the most recent find. It is cleared at the
     * start of each find and on completion, so complete only resolves items of the last shown
     * list.
     */
    private final Map<String, CatalogSearchResult> searchResults = new HashMap<>();

    private VikiCatalogService vikiCatalog;
    private CatalogService catalog;

    /**
     * One permit, held while a search runs. drainPermits in onSearch takes it without blocking;
     * executeSearch, executeSynced and completeScenario release it.
     */
    private final Semaphore searchLock = new Semaphore(1);

    @UI
    private PurchaseManager purchaseManager;
    @UI
    private SearchPlaceManager placeManager;
    @UI
    private KeyboardManager keyboardManager;

    @Use
    private SearchProductByItemScenario searchProductByItem;

    private CashSettings cashSettings;
    private EnumSet<SearchType> searchSettings;
    /**
     * Set by the barcode events and consumed by onSearch(String), which resets it after one search
     * so that later typed text is tagged as hand input.
     */
    private boolean fromScanner;
    /**
     * Lower-cased query used to highlight matches in the row cells built during the same find.
     */
    private String searchByLower;
    private TableItem searchHeader;
    private SearchEntity searchEntity;

    /**
     * The catalog services are assigned through callbacks once their bundles are available, so
     * they stay null until then; settings are read once here.
     */
    @Override
    public void init() {
        VikiBundleManager.getBeanWhenAvailable(VikiCatalogService.class, it -> vikiCatalog = it);
        VikiBundleManager.getBeanWhenAvailable(CatalogService.class, it -> catalog = it);
        cashSettings = SettingsManager.getSettings(CashSettings.class);
    }

    /**
     * Uses the scanner flag from the last barcode event for this one search only, then clears it.
     */
    private void onSearch(String toSearch) {
        onSearch(toSearch, fromScanner);
        fromScanner = false;
    }

    private void onSearch(String toSearch, boolean fromScanner) {
        // The text is stored before the permit check, so a running search notices it and a
        // discarded call is not lost: executeSearch loops until its result matches substring. For
        // example, typing "ab" while "a" is still searching stores "ab", finds no permit
        // (drainPermits returns 0) and returns.
        substring.set(toSearch);
        if (searchLock.drainPermits() <= 0) {
            log.debug("Search '{}' discarded, another search in process", toSearch);
            return;
        }
        log.debug("Start search '{}'", toSearch);
        CoreExecutor.getExecutor().execute(() -> executeSearch(fromScanner));
    }

    @Override
    public void onRawKey(Key key) {
        if (!key.isEscape()) {
            keyboardManager.onRawKey(key);
        } else {
            if (substring.get().isEmpty()) {
                completeScenarioVoidResult();
            } else {
                searchByString("");
            }
        }
    }

    /**
     * Repeats find until the text it searched is still the current text, then publishes that
     * result. If "ab" is stored while "a" runs, the "a" result is dropped and "ab" is searched.
     * The loop also stops on interrupt, and the permit is released in both cases so the next
     * onSearch can start.
     */
    private void executeSearch(boolean fromScanner) {
        StopTimer timer = new StopTimer();
        do {
            UpdateSearchResultTask result = find(substring.get(), fromScanner);
            if (result.getSubstring().equals(substring.get())) {
                log.debug("Search '{}' executed in {}, size {}", result.getSubstring(), timer.getElapsedTimeAsString(),
                        result.getItems() != null ? result.getItems().length : 0);
                placeManager.updateSearchResult(result);
                break;
            } else {
                log.debug("Search string changed, new search '{}'", substring.get());
                timer.restart();
            }
        } while (!Thread.currentThread().isInterrupted());
        searchLock.release();
    }

    @Override
    public void eventValidBarcode(final String barcode) {
        fromScanner = true;
        searchByString(barcode);
    }

    @Override
    public void onUnhandledBarcode(final String barcode) {
        fromScanner = true;
        searchByString(barcode);
    }

    /**
     * Sets the text shown in the search place instead of calling find directly.
     */
    private void searchByString(String search) {
        placeManager.setSearchSubstring(search);
    }

    @Override
    public HeaderMenuTools getHeaderMenuButton() {
        return HeaderMenuTools.BACKWARD;
    }

    /**
     * Runs each enabled search type in a fixed priority order into an insertion-ordered set, so
     * exact matches come before partial ones and a row equal to an earlier one is not added twice.
     * The returned task carries the text it was built for, which executeSearch compares with the
     * current text.
     */
    private UpdateSearchResultTask find(String searchBy, boolean fromScanner) {
        Set<TableItem> result = new LinkedHashSet<>();
        // Earlier results are discarded here, so searchResults describes only the rows of this
        // run.
        searchResults.clear();
        searchByLower = searchBy.toLowerCase();

        //по порядку приоритета
        if (searchSettings.contains(SearchType.ITEM)) findByItem(searchBy, result);
        if (searchSettings.contains(SearchType.ARTICLE)) findByArticle(searchBy, result);
        if (searchSettings.contains(SearchType.BARCODE)) findByBarcode(searchBy, result, fromScanner);
        if (searchSettings.contains(SearchType.PRICE)) findByPrice(searchBy, result);
        if (searchSettings.contains(SearchType.ITEM_LIKE)) findByItemLike(searchBy, result);
        if (searchSettings.contains(SearchType.ARTICLE_LIKE)) findByArticleLike(searchBy, result);
        if (searchSettings.contains(SearchType.BARCODE_LIKE)) findByBarcodeLike(searchBy, result);
        if (searchSettings.contains(SearchType.NAME_LIKE)) findByNameLike(searchBy, result);
        return new UpdateSearchResultTask(result.toArray(new TableItem[0])).setSubstring(searchBy);
    }

    /**
     * The exact item and article lookups run first and are not capped by LIMIT.
     */
    private void findByItem(String searchBy, Set<TableItem> result) {
        addToResult(vikiCatalog.getGoodsByItem(searchBy), searchBy, result, InsertType.Directory);
    }

    private void findByArticle(String searchBy, Set<TableItem> result) {
        addToResult(vikiCatalog.getGoodsByArticle(searchBy), searchBy, result, InsertType.Article);
    }

    /**
     * The barcode lookup runs only for all-digit text: "4601" is searched, "46a1" is not. The
     * insert type records whether the code was scanned or typed.
     */
    private void findByBarcode(String searchBy, Set<TableItem> result, boolean fromScanner) {
        if (result.size() >= LIMIT) {
            return;
        }
        if (NumberUtils.isDigits(searchBy)) {
            addToResult(vikiCatalog.getGoodsByBarcode(searchBy), searchBy, result,
                    fromScanner ? InsertType.Scanner : InsertType.BarcodeByHand);
        }
    }

    /**
     * Skipped once LIMIT rows are collected, for text starting with "00", or when the formatter
     * cannot parse the text as a price (null). The catalog is asked for at most LIMIT minus the
     * rows already found, e.g. 50 - 12 = 38.
     */
    private void findByPrice(String searchBy, Set<TableItem> result) {
        if (result.size() >= LIMIT || searchBy.startsWith("00")) {
            return;
        }
        Long expectedPrice = PRICE_FORMATTER.parse(searchBy);
        if (expectedPrice != null) {
            addToResult(vikiCatalog.getGoodsByPrice(expectedPrice, LIMIT - result.size()), searchBy, result,
                    InsertType.DirectoryByPrice);
        }
    }

    /**
     * The partial searches share one cap: each asks for LIMIT minus the current size and does
     * nothing once the set has reached LIMIT.
     */
    private void findByItemLike(String searchBy, Set<TableItem> result) {
        if (result.size() >= LIMIT) {
            return;
        }
        addToResult(vikiCatalog.getGoodsByItemLike(searchBy, LIMIT - result.size()), searchBy, result, InsertType.Directory);
    }

    /**
     * The partial barcode search is also limited to all-digit text.
     */
    private void findByBarcodeLike(String searchBy, Set<TableItem> result) {
        if (result.size() >= LIMIT) {
            return;
        }
        if (NumberUtils.isDigits(searchBy)) {
            addToResult(vikiCatalog.getGoodsByBarcodeLike(searchBy, LIMIT - result.size()), searchBy, result, InsertType.Directory);
        }
    }

    private void findByArticleLike(String searchBy, Set<TableItem> result) {
        if (result.size() >= LIMIT) {
            return;
        }
        addToResult(vikiCatalog.getGoodsByArticleLike(searchBy, LIMIT - result.size()), searchBy, result, InsertType.Article);
    }

    private void findByNameLike(String searchBy, Set<TableItem> result) {
        if (result.size() >= LIMIT) {
            return;
        }
        addToResult(vikiCatalog.getGoodsByNameLike(searchBy, LIMIT - result.size()), searchBy, result, InsertType.Directory);
    }

    /**
     * Adds a display row per product and records its selectable result under the item code; a null
     * list adds nothing. The result is computed before the put, so computeSearchResult sees any
     * entry made earlier in the same find.
     */
    private void addToResult(List<ProductBaseInfo> productInfoList, String subString, Set<TableItem> result, InsertType insertType) {
        if (productInfoList == null) {
            return;
        }
        for (ProductBaseInfo product : productInfoList) {
            result.add(map(product, subString));
            String article = makeArticleStringForReport(product.getArticles(), subString);
            searchResults.put(product.getItem(), computeSearchResult(null, product, article, insertType));
        }
    }

    /**
     * Single-product form used by the exact lookups. The stored result holds the full product
     * entity, so completeScenario does not load it again.
     */
    private void addToResult(ProductEntity product, String subString, Set<TableItem> result, InsertType insertType) {
        if (product == null) {
            return;
        }
        result.add(map(product, subString));
        String article = makeArticleStringForReport(product.getArticles(), subString);
        searchResults.put(product.getItem(), computeSearchResult(product, null, article, insertType));
    }

    /**
     * Merges with an entry already stored for the same item. An entity-backed entry is kept
     * unchanged. Otherwise the insert type with the smaller priority value wins: if the stored
     * type has priority 1 and the new one 3, the new result is built with the stored type.
     */
    private CatalogSearchResult computeSearchResult(ProductEntity productEntity, ProductBaseInfo productInfo, String article, InsertType insertType) {
        String item = productEntity != null ? productEntity.getItem() : productInfo.getItem();
        CatalogSearchResult csr = searchResults.get(item);
        if (csr != null) {
            if (csr.isEntity()) {
                //ignore if product entity already exists
                return csr;
            } else if (csr.getInsertType().getPriority() < insertType.getPriority()) {
                //change insertType to already exists if it more priority
                insertType = csr.getInsertType();
            }
        }
        return productEntity != null ? new CatalogSearchResult(productEntity, article, insertType) :
                new CatalogSearchResult(item, productInfo.getBarcode(), article, insertType);
    }

    /**
     * Builds a row from the lightweight info: the barcode that contains the text, the name with a
     * precision suffix, a matching article or the item code, and the price.
     */
    private TableItem map(ProductBaseInfo info, String subString) {
        String barcode = makeBarcodeString(info, subString);
        String name = info.getName() + makePrecisionString(info.isWeight(), info.getPrecision(), info.getMeasureCode());
        String item = info.getItem();
        String article = makeArticleStringForView(item, info.getArticles(), barcode, subString);
        long price = info.getPrice();
        return createCatalogSearchItem(item, barcode, name, article, price);
    }

    /**
     * Builds the same row from a full entity; a missing price entity shows as 0.
     */
    private TableItem map(ProductEntity product, String substring) {
        String item = product.getItem();
        String barcode = makeBarcodeString(product, substring);
        String name = product.getName() + makePrecisionString(product instanceof ProductWeightEntity, product.getPrecision(), product.getMeasure().getCode());
        String article = makeArticleStringForView(item, product.getArticles(), barcode, substring);
        PriceEntity priceEntity = product.getPrice();
        long price = priceEntity != null ? priceEntity.getPrice() : 0;
        return createCatalogSearchItem(item, barcode, name, article, price);
    }

    /**
     * Each row is keyed by the item code, which complete later receives as the selected id. A
     * column is highlighted against the lower-cased query only when a search type that reads that
     * column is enabled. The price column gets null instead of the query when price search is off.
     */
    private TableItem createCatalogSearchItem(String item, String barcode, String name, String article, long price) {
        return new TableItem(item)
                .put("icon", MarkedFieldsMapper.createFieldIcon(name))
                .put("name", searchSettings.contains(SearchType.NAME_LIKE) ?
                        MarkedFieldsMapper.createFieldMarked(name, searchByLower) : new TableFieldString(name))
                .put("article", CSStringUtils.containsAny(searchSettings, SearchType.ARTICLE, SearchType.ARTICLE_LIKE) ?
                        MarkedFieldsMapper.createFieldMarked(article, searchByLower) : new TableFieldString(article))
                .put("barcode", CSStringUtils.containsAny(searchSettings, SearchType.BARCODE, SearchType.BARCODE_LIKE) ?
                        MarkedFieldsMapper.createFieldMarked(barcode, searchByLower) : new TableFieldString(barcode))
                .put("price", MarkedFieldsMapper.createFieldMarkedPrice(price,
                        searchSettings.contains(SearchType.PRICE) ? searchByLower : null)
                );
    }

    /**
     * Article stored with the result: the first one containing the text case-insensitively, else
     * the first article, else null when there are none.
     */
    private String makeArticleStringForReport(Set<String> articles, String substring) {
        return articles.stream()
                .filter(a -> StringUtils.containsIgnoreCase(a, substring))
                .findFirst()
                .orElse(articles.isEmpty() ? null : articles.iterator().next());
    }

    /**
     * Article shown in the row: a matching article, else the item code. Null is shown instead when
     * the item code equals the barcode, is longer than 13 characters, or starts with
     * KABINET_PREFIX.
     */
    private String makeArticleStringForView(String item, Set<String> articles, String barcode, String substring) {
        return articles.stream()
                .filter(a -> StringUtils.containsIgnoreCase(a, substring))
                .findFirst()
                .orElse(item.equals(barcode) || item.length() > 13 || item.startsWith(KABINET_PREFIX) ? null : item);
    }

    /**
     * First barcode containing the text (case-sensitive), else the product's main barcode.
     */
    private String makeBarcodeString(ProductBaseInfo info, String substring) {
        return info.getBarcodes().stream()
                .filter(b -> b.contains(substring))
                .findFirst()
                .orElse(info.getBarcode());
    }

    /**
     * Without a main barcode the first barcode is used. Otherwise only barcode entries with a
     * non-null code containing the text qualify, falling back to the main code.
     */
    private String makeBarcodeString(ProductEntity entity, String substring) {
        if (entity.getBarCode() == null) {
            return entity.getFirstBarcode();
        }
        return entity.getBarcodes().stream()
                .filter(b -> b.getBarCode() != null && b.isBarcode() && b.getBarCode().contains(substring))
                .map(BarcodeEntity::getBarCode)
                .findFirst()
                .orElse(entity.getBarCode().getBarCode());
    }

    /**
     * Suffix shown after the name for piece goods sold in steps other than 1, with X standing for
     * the measure code. 0.5 gives " (0,5 X)". 2.0 becomes "2,0", loses ",0" because its fraction
     * is below 0.001, and gives " (2 X)". Weight goods and precision 1 get no suffix.
     */
    private String makePrecisionString(boolean isWeight, double precision, String measureCode) {
        if (isWeight || precision == 1) {
            return StringUtils.EMPTY;
        }
        String v = Double.toString(precision).replace('.', ',');
        if (precision - (int) precision < 0.001) {
            v = PRECISION_PATTERN.matcher(v).replaceAll(Matcher.quoteReplacement(StringUtils.EMPTY));
        }
        return " (" + v + ' ' + measureCode + ')';
    }

    @Override
    public void executeSynced() {
        SummarizeEntity summarizeEntity = purchaseManager.getSummarizeEntity();
        String searchValue = getSearchValue(summarizeEntity);
        if (searchValue != null) {
            CatalogSearchResult searchResult = findByArticleOrItem(searchValue);
            if (searchResult != null) {
                completeScenario(searchResult);
                return;
            }
        }
        searchLock.release();

        searchSettings = cashSettings.getSearchSettings();
        if (searchEntity == null) {
            searchEntity = new SearchEntity(new SearchInfo().setPlaceHolder(getSearchHint()), this::onSearch, s -> keyboardManager.hide())
                    .setSearchHeader(getSearchHeader());
            searchEntity.setOnClickSearchBox(new RunnableAction(() -> keyboardManager.show((KeyboardListener) searchEntity.getShadow())));
        }
        placeManager.setSearchEntity(searchEntity);
        placeManager.setOnSelectedId(this::complete);
        placeManager.show();
        keyboardManager.show((KeyboardListener) searchEntity.getShadow());
        // The typed value is fed into the search box after a 300 ms pause on another thread, so
        // the search starts from what the cashier entered.
        if (searchValue != null) {
            CoreExecutor.runAsync(() -> {
                ThreadUtils.sleep(300);
                ((ShadowWithAccumulator) searchEntity.getShadow()).applyString(searchValue);
            }, CatalogSearchScenarioImpl.class);
        }
    }

    /**
     * Tries the article first, then the item; both hits are tagged InsertType.Article and keep the
     * typed text as the article. The item lookup is made even when the article lookup succeeds,
     * because orElse receives an already computed value.
     */
    private CatalogSearchResult findByArticleOrItem(String searchValue) {
        return Optional.ofNullable(catalog.getGoodsByArticle(searchValue))
                .map(product -> new CatalogSearchResult(product.getItem(), product.getFirstBarcode(), searchValue, InsertType.Article))
                .orElse(Optional.ofNullable(catalog.getGoodsByItem(searchValue))
                        .map(product -> new CatalogSearchResult(product.getItem(), product.getFirstBarcode(), searchValue, InsertType.Article))
                        .orElse(null));
    }

    /**
     * Returns the typed amount without whitespace, or null when it is absent, blank or "0". The
     * finally block resets the summarize entity in every case, so the value is taken only once.
     */
    private String getSearchValue(SummarizeEntity summarizeEntity) {
        try {
            if (summarizeEntity == null || summarizeEntity.getAmount() == null) {
                return null;
            }
            String searchValue = StringUtils.trimToNull(StringUtils.deleteWhitespace(summarizeEntity.getAmount().get()));
            return "0".equals(searchValue) ? null : searchValue;
        } finally {
            if (summarizeEntity != null) {
                summarizeEntity.init();
            }
        }
    }

    /**
     * Column captions are built on first use and cached.
     */
    private TableItem getSearchHeader() {
        if (searchHeader == null) {
            searchHeader = new TableItem()
                    .put("name", new TableFieldString(V.L("Search.SearchProductBy.Name")))
                    .put("article", new TableFieldString(V.L("Search.SearchProductBy.Article")))
                    .put("barcode", new TableFieldString(V.L("Search.SearchProductBy.Barcode")))
                    .put("price", new TableFieldString(V.L("Search.SearchProductBy.Price")));
        }
        return searchHeader;
    }

    /**
     * Joins the distinct non-null hints of the enabled search types. With hints A, B and C the
     * text becomes "A, B", then the localized "or" word, then "C"; a single hint gets no
     * separator. The result fills the localized placeholder template.
     */
    private String getSearchHint() {
        StringBuilder stringBuilder = new StringBuilder();
        List<String> values = searchSettings.stream()
                .map(SearchType::getHint)
                .filter(Objects::nonNull)
                .distinct()
                .collect(Collectors.toList());
        for (int i = 0; i < values.size(); i++) {
            stringBuilder.append(values.get(i));
            if (i < values.size() - 1)
                stringBuilder.append(i < values.size() - 2 ? ", " : V.L("Search.SearchProductBy.Or"));
        }
        return V.L("Search.SearchProductBy", stringBuilder.toString());
    }

    /**
     * Called with the id of the picked row; an id with no entry completes with null.
     */
    private void complete(String item) {
        completeScenario(searchResults.get(item));
    }

    @Override
    public void completeScenario(CatalogSearchResult result) {
        keyboardManager.hide();
        log.debug("Search '{}' completed with '{}'", substring.get(), result != null ? result.getItem() : "null");
        searchResults.clear();
        searchLock.release();
        if (result == null) {
            CatalogSearchScenario.super.completeScenario(null);
            return;
        }
        if (!result.isEntity()) {
            searchProductByItem.runWith(result.getItem()).ifPresent(p -> {
                p.setArticle(result.getArticle());
                if (result.getBarcode() != null) {
                    p.setBarCode(new BarcodeEntity(result.getBarcode()));
                }
                result.setProductEntity(p);
            });
        }
        CatalogSearchScenario.super.completeScenario(result);
    }

    @Override
    public void onFinishEvent() {
        completeScenario(null);
    }
}
