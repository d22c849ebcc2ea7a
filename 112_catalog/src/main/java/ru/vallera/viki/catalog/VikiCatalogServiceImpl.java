/*
 * Spring service that fronts the catalog for the tile screens. Product lookups go to
 * StartCatalogServiceImpl, tile work goes to a CatalogTileModel, and alcohol sale restrictions are
 * read and written through ProductLimitsService. The tile model and the limits service are set in
 * start(), after construction. The limits service arrives through a callback, so the restriction
 * methods depend on that callback having run. Restriction edits load the whole list of alcohol
 * limits, change entities in place and save them back; base limits hold days that exclusion
 * restrictions add to or remove from.
 */
package ru.vallera.viki.catalog;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import javax.annotation.PostConstruct;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

import ru.vallera.bundles.BundleManager;
import ru.vallera.pos.CashException;
import ru.vallera.pos.catalog.DayOfWeek;
import ru.vallera.pos.catalog.ProductBaseInfo;
import ru.vallera.pos.catalog.ProductEntity;
import ru.vallera.pos.catalog.VikiCatalogService;
import ru.vallera.pos.catalog.limits.AlcoholLimitEntity;
import ru.vallera.pos.catalog.limits.BaseLimitEntity;
import ru.vallera.pos.catalog.limits.ProductLimitsService;
import ru.vallera.pos.catalog.limits.RestrictionType;
import ru.vallera.pos.catalog.service.start.StartCatalogServiceImpl;
import ru.vallera.pos.start.StartConstants;
import ru.vallera.utils.StartFileUtils;
import ru.vallera.viki.dependencies.VikiBundleManager;
import ru.vallera.viki.settings.AbstractRestriction;
import ru.vallera.viki.settings.BaseAlcoholRestriction;
import ru.vallera.viki.settings.VikiSaleRestriction;
import ru.cynelin.utils.time.DateConverters;
import ru.cynelin.utils.time.Now;

@Service
public class VikiCatalogServiceImpl implements VikiCatalogService {

    private StartCatalogServiceImpl startCatalogService;
    private CatalogTileModel catalogTileModel;
    /**
     * Null until VikiBundleManager delivers the service to the callback registered in start().
     */
    private ProductLimitsService limitsService;

    @Autowired
    public VikiCatalogServiceImpl(StartCatalogServiceImpl startCatalogService) {
        this.startCatalogService = startCatalogService;
    }

    /**
     * Runs once the bean is built: creates the tile model over the start catalog's connection,
     * asks for the limits service when it becomes available, and registers this instance with
     * BundleManager.
     */
    @PostConstruct
    public void start() {
        catalogTileModel = new CatalogTileModel(startCatalogService.getConnection());
        VikiBundleManager.getWhenAvailable(ProductLimitsService.class, ls -> limitsService = ls);
        BundleManager.add(VikiCatalogServiceImpl.class, this);
    }

    public List<Long> getTilesCountList() {
        return catalogTileModel.getTilesCountList();
    }

    public long getTilesWithImagesCount() {
        return catalogTileModel.getTilesWithImagesCount();
    }

    /**
     * Builds title-to-value statistics. Base limits are put first and the non-base ones follow in
     * sorted order, so a non-base entry with the same title replaces a base one; the HashMap
     * itself keeps no order.
     */
    public Map<String, String> getRestrictionsMap() {
        Map<String, String> result = new HashMap<>();
        List<AlcoholLimitEntity> limits = limitsService.getAllAlcoholLimits();
        getBaseLimit(limits).stream().map(BaseAlcoholRestriction::new).forEach(l -> {
            result.put(l.getStatisticTitle(), l.getStatisticValue());
        });
        limits.stream().filter(limit -> !limit.isBase()).map(limit -> new VikiSaleRestriction(limit, DayOfWeek.decode(limit.getDayOfWeek())))
                .sorted().forEach(l -> {
            result.put(l.getStatisticTitle(), l.getStatisticValue());
        });
        return result;
    }

    public CatalogTileModel getCatalogTileModel() {
        return catalogTileModel;
    }

    public ProductEntity getGoodsByItem(String item) {
        return startCatalogService.getGoodsByItem(item);
    }

    public ProductEntity getGoodsByArticle(String article) {
        return startCatalogService.getGoodsByArticle(article);
    }

    /**
     * Each of the list lookups passes 0 as the middle argument and the caller's rowCount as the
     * last.
     */
    public List<ProductBaseInfo> getGoodsByPrice(Long price, int rowCount) {
        return startCatalogService.getGoodsByPrice(price, 0, rowCount);
    }

    public List<ProductBaseInfo> getGoodsByClass(Class clazz, int rowCount) {
        return startCatalogService.getGoodsByClass(clazz, 0, rowCount);
    }

    public List<ProductBaseInfo> getGoodsByItemLike(String item, int rowCount) {
        return startCatalogService.getGoodsByItemLike(item, 0, rowCount);
    }

    public List<ProductBaseInfo> getGoodsByBarcodeLike(String item, int rowCount) {
        return startCatalogService.getGoodsByBarcodeLike(item, 0, rowCount);
    }

    public List<ProductBaseInfo> getGoodsByArticleLike(String item, int rowCount) {
        return startCatalogService.getGoodsByArticleLike(item, 0, rowCount);
    }

    public ProductEntity getGoodsByBarcode(String item) {
        return startCatalogService.processBarcode(item);
    }

    public List<ProductBaseInfo> getGoodsByNameLike(String name, int rowCount) {
        return startCatalogService.getGoodsByNameLike(name, 0, rowCount);
    }

    public ProductEntity searchProduct(String item) {
        return startCatalogService.searchProduct(item);
    }

    /**
     * Keeps only entries flagged as base, in their original order.
     */
    private List<AlcoholLimitEntity> getBaseLimit(List<AlcoholLimitEntity> alcoholTimeRestrictions) {
        return alcoholTimeRestrictions.stream().filter(BaseLimitEntity::isBase).collect(Collectors.toList());
    }

    /**
     * Non-base restrictions come first, sorted by the VikiSaleRestriction ordering, and the base
     * ones are appended after them unsorted.
     */
    public List<AbstractRestriction> getAlcoholTimeRestrictions() {
        List<AlcoholLimitEntity> limits = limitsService.getAllAlcoholLimits();
        List<AlcoholLimitEntity> baseLimit = getBaseLimit(limits);
        List<AbstractRestriction> result = limits.stream()
                .filter(limit -> !limit.isBase())
                .map(limit -> new VikiSaleRestriction(limit, DayOfWeek.decode(limit.getDayOfWeek())))
                .sorted()
                .collect(Collectors.toList());
        result.addAll(baseLimit.stream()
                .map(BaseAlcoholRestriction::new)
                .collect(Collectors.toList()));
        return result;
    }

    /**
     * Matches by guid with null-tolerant equality. An existing base limit is updated from the
     * restriction and saved alone; otherwise a new entity built from the restriction is inserted.
     */
    public void updateRestriction(BaseAlcoholRestriction restriction) {
        AlcoholLimitEntity baseLimit = limitsService.getAllAlcoholLimits().stream()
                .filter(e -> StringUtils.equals(e.getGuid(), restriction.getGuid())).findFirst().orElse(null);
        if (baseLimit != null) {
            restriction.updateLimit(baseLimit);
            limitsService.updateLimits(Collections.singletonList(baseLimit));
        } else {
            limitsService.insertLimit(new AlcoholLimitEntity(restriction));
        }
    }

    /**
     * Deletion sets a flag on the stored entity and saves it; an unknown guid does nothing.
     */
    public void deleteRestriction(BaseAlcoholRestriction restriction) {
        AlcoholLimitEntity baseLimit = limitsService.getAllAlcoholLimits().stream()
                .filter(e -> StringUtils.equals(e.getGuid(), restriction.getGuid())).findFirst().orElse(null);
        if (baseLimit != null) {
            baseLimit.setDeleted(true);
            limitsService.updateLimits(Collections.singletonList(baseLimit));
        }
    }

    /**
     * Saves a timed restriction and keeps the base limits' days in step with exclusions. For an
     * existing exclusion, its stored day is added back to each base limit before updateLimit
     * overwrites it, and the new day is then removed. Moving an exclusion from one day to another
     * therefore returns the first day to the base limits and takes away the second. New
     * restrictions are appended to the loaded list, and the full list is saved.
     */
    public void createOrUpdateAlcoholTimeRestriction(VikiSaleRestriction restriction) {
        List<AlcoholLimitEntity> alcoholTimeRestrictions = limitsService.getAllAlcoholLimits();
        Optional<AlcoholLimitEntity> exist = alcoholTimeRestrictions.stream().filter(limit -> limit.getGuid().equals(restriction.getGuid())).findAny();

        List<AlcoholLimitEntity> base = getBaseLimit(alcoholTimeRestrictions);
        if (exist.isPresent()) {
            AlcoholLimitEntity limitEntity = exist.get();
            limitEntity.setAlcoholPercent(restriction.getAlcoholPercent());
            limitEntity.setUpdateDate(DateConverters.toDate(Now.localDateTime()));

            // This reads the old day, so it must stay ahead of restriction.updateLimit below.
            if (limitEntity.getType() == RestrictionType.EXCLUSION) {
                base.forEach(b -> b.addDay(limitEntity.getDayOfWeek()));
            }

            restriction.updateLimit(limitEntity);
        } else {
            alcoholTimeRestrictions.add(restriction.toLimit());
        }

        if (restriction.getType() == RestrictionType.EXCLUSION && restriction.getDay() != null) {
            base.forEach(b -> b.removeDay(restriction.getDay().getAsShort()));
        }

        limitsService.updateLimits(alcoholTimeRestrictions);
    }

    /**
     * Flags the matching restriction as deleted and, for an exclusion, removes its day from each
     * base limit. Every base limit is then passed to restriction.addToBaseLimit, even when no guid
     * matched, and the whole list is saved.
     */
    public void deleteAlcoholTimeRestriction(VikiSaleRestriction restriction) {
        List<AlcoholLimitEntity> alcoholTimeRestrictions = limitsService.getAllAlcoholLimits();
        AlcoholLimitEntity toDelete = alcoholTimeRestrictions.stream().filter(limit -> limit.getGuid().equals(restriction.getGuid())).findAny().orElse(null);
        if (toDelete != null) {
            toDelete.setDeleted(true);
            if (restriction.getType() == RestrictionType.EXCLUSION) {
                getBaseLimit(alcoholTimeRestrictions).forEach(b -> b.removeDay(toDelete.getDayOfWeek()));
            }
        }
        alcoholTimeRestrictions.stream().filter(BaseLimitEntity::isBase).forEach(restriction::addToBaseLimit);
        limitsService.updateLimits(alcoholTimeRestrictions);
    }

    /**
     * With move set, the file is first moved into the import data directory, which is created if
     * absent, replacing any file of the same name; the import then reads it from there. Without
     * move, the file is read where it is. A failed move becomes a CashException carrying the path
     * and the cause message, and no import happens.
     */
    public void importTiles(Path path, boolean move) {
        Path file = path;
        if (move) {
            try {
                StartFileUtils.createCatalogIfNotExist(StartConstants.IMPORTDATA_CATALOG);
                file = Files.move(path, StartConstants.IMPORTDATA_CATALOG.resolve(path.getFileName()), StandardCopyOption.REPLACE_EXISTING);
            } catch (IOException e) {
                throw new CashException("Ошибка переноса файла быстрых плиток " + path + ": " + e.getMessage());
            }
        }
        catalogTileModel.importTiles(file);
    }
}
