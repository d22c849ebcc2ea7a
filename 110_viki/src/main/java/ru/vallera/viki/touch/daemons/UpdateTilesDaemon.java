/*
 * Downloads tile images that the catalog service reports as pending, and refreshes the matching
 * sale-screen tiles when images, product names or deletions change. init() waits for the catalog
 * beans and registers this object as the tile update listener; start() hands downloadImages to an
 * executor with a 30-second period. Failed downloads are counted per URL in downloadAttempts, and
 * a URL that has failed COUNT_OF_ATTEMPTS times has its image deleted from the catalog on the next
 * run. downloadImages and notifyUpsert are synchronized on this object, which guards the counter
 * map.
 */
package ru.vallera.viki.touch.daemons;

import java.time.Duration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.vallera.pos.kabinet.KabinetProductMeta;
import ru.vallera.pos.start.catalog.StartCatalogService;
import ru.vallera.pos.start.catalog.TileUpdateListener;
import ru.vallera.viki.catalog.CatalogTileModel;
import ru.vallera.viki.catalog.VikiCatalogServiceImpl;
import ru.vallera.viki.core.daemons.Daemon;
import ru.vallera.viki.dependencies.VikiBundleManager;
import ru.vallera.viki.gwt.core.client.dto.Tile;
import ru.vallera.viki.gwt.core.client.dto.TileProduct;
import ru.vallera.viki.gwt.main.UI;
import ru.vallera.viki.gwt.places.sale.TilesManager;
import ru.cynelin.start.server.hub.KabinetImageLoader;
import ru.cynelin.utils.concurrent.executors.ScheduledHookExecutor;

public class UpdateTilesDaemon implements Daemon, TileUpdateListener {

    private static final Logger log = LoggerFactory.getLogger(UpdateTilesDaemon.class);
    private static final int COUNT_OF_ATTEMPTS = 10;

    private CatalogTileModel catalogTileModel;

    private StartCatalogService catalogService;

    /**
     * Failure count per image URL; a plain HashMap, touched only inside the synchronized
     * downloadImages.
     */
    private final Map<String, Integer> downloadAttempts = new HashMap<>();
    private final ScheduledHookExecutor<Void> executor = new ScheduledHookExecutor<Void>(Duration.ofSeconds(30))
            .hookOnStart(true)
            .repeatOnError(true)
            .sleepOnError(true);

    private @UI TilesManager tileManager;

    @Override
    public void init() {
        // Both fields stay null until the matching bean becomes available and its callback runs.
        VikiBundleManager.getBeanWhenAvailable(VikiCatalogServiceImpl.class, vs -> catalogTileModel = vs.getCatalogTileModel());

        VikiBundleManager.getBeanWhenAvailable(StartCatalogService.class, cs -> {
            cs.setTilesUpdateListener(this);
            catalogService = cs;
        });
    }

    @Override
    public void start() {
        executor.execute(this::downloadImages);
    }

    private synchronized Void downloadImages() throws ExecutionException {
        log.debug("Image download attempts {}", downloadAttempts);

        // Collected into a separate set first, so the map is not modified while its entries are
        // being streamed.
        Set<String> needToRemove = downloadAttempts.entrySet()
                .stream()
                .filter(e -> e.getValue() >= COUNT_OF_ATTEMPTS)
                .map(Map.Entry::getKey)
                .collect(Collectors.toSet());

        log.debug("Need to remove images {}", needToRemove);

        // Example: a URL that fails on ten runs reaches count 10; on the eleventh run its image is
        // deleted and its counter dropped before any download is attempted.
        needToRemove.forEach(url -> catalogService.deleteImage(url));
        downloadAttempts.keySet().removeAll(needToRemove);

        // Keeps the last failure so every pending URL is still tried in this pass before the run
        // is reported as failed.
        Exception cachedException = null;
        for (Map.Entry<String, List<String>> imagesToDownload : catalogService.getImagesToDownload().entrySet()) {
            String url = imagesToDownload.getKey();
            List<String> items = imagesToDownload.getValue();
            try {
                String content = KabinetImageLoader.loadTileImage(url);

                catalogService.updateImage(url, content);
                notifyImageLoad(items);

                // A success resets the counter for that URL only.
                downloadAttempts.remove(url);
            } catch (Exception e) {
                log.error("Downloading image '{}' failed with", url, e);
                downloadAttempts.put(url, downloadAttempts.getOrDefault(url, 0) + 1);
                cachedException = e;
            }
        }

        if (cachedException != null) {
            // Throwing makes the executor see the run as an error, which it is configured to
            // repeat.
            throw new ExecutionException("Image downloading exception", cachedException);
        }

        // Reached only when every pending image loaded, so all counters start again from zero.
        downloadAttempts.clear();
        return null;
    }

    public synchronized void notifyUpsert(KabinetProductMeta productMeta) {
        log.debug("Notify on upsert product: item = {}, remId = {}", productMeta.getItem(), productMeta.getRemId());

        // Only products with a non-blank image call hook() on the executor that runs
        // downloadImages.
        if (StringUtils.isNotBlank(productMeta.getImage())) {
            executor.hook();
        }

        // Tiles are matched through items: the remote id maps to a set of items, and each tile
        // whose item is in that set gets its name refreshed and is pushed to the tiles manager.
        Set<String> items = catalogService.getProductItemsByRemoteId(productMeta.getRemId());

        catalogTileModel.getProductTilesStream()
                .filter(t -> items.contains(t.getTileData().getItem()))
                .forEach(t -> {
                    Tile updatedTile = catalogTileModel.updateTileName(t);
                    tileManager.updateTile(updatedTile);
                });
    }

    private void notifyImageLoad(List<String> items) {
        log.debug("Notify on image loaded for {}", items);

        // Only tiles of the items tied to the loaded URL are rebuilt with the new image; this runs
        // inside downloadImages and so under its lock.
        catalogTileModel.getProductTilesStream()
                .filter(t -> items.contains(t.getTileData().getItem()))
                .forEach(t -> {
                    Tile updatedTile = catalogTileModel.updateAndGetTile(t);
                    tileManager.updateTile(updatedTile);
                });
    }

    public void notifyUpdateAllTiles() {
        log.debug("Notify on disconnect");
        // Rebuilds every product tile, not only those of changed items.
        catalogTileModel.getProductTilesStream()
                .forEach(t -> {
                    Tile updatedTile = catalogTileModel.updateAndGetTile(t);
                    tileManager.updateTile(updatedTile);
                });
    }

    public void notifyDelete(Set<String> items) {
        log.debug("Notify on delete products {}", items);

        // Deleted items are matched the same way, each matching tile being rebuilt by
        // updateAndGetTile.
        catalogTileModel.getProductTilesStream()
                .filter(t -> items.contains(t.getTileData().getItem()))
                .forEach(t -> {
                    Tile updatedTile = catalogTileModel.updateAndGetTile(t);
                    tileManager.updateTile(updatedTile);
                });
    }
}
