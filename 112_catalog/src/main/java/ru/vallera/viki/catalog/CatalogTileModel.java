/*
 * Keeps an in-memory grid of quick-access catalog tiles backed by SQL tables and turns it into
 * client DTO tiles (product, group or empty) for the catalog screen and its header tabs. The
 * constructor reads the grid size from DeviceInfo and loads the header tabs from
 * vs_catalog_tile_groups. getTiles(Integer) loads one tab into the shared tileGroup field, and the
 * edit methods change that grid in memory before saving through CatalogDAO. tileGroup is assigned
 * only in getTiles(Integer), so it must have run before any edit method or getProductTilesStream.
 * Export and import serialize every tab as JSON through FastTileData, and a failed import replays
 * a backup taken just before it.
 */
package ru.vallera.viki.catalog;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.IntStream;
import java.util.stream.Stream;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.vallera.pos.CashException;
import ru.vallera.pos.catalog.CatalogService;
import ru.vallera.pos.catalog.ProductEntity;
import ru.vallera.pos.settings.CashSettings;
import ru.vallera.pos.settings.SettingsManager;
import ru.vallera.pos.start.DeviceInfo;
import ru.vallera.utils.StartFileUtils;
import ru.vallera.viki.catalog.exchange.FastTileData;
import ru.vallera.viki.catalog.tiles.CatalogTile;
import ru.vallera.viki.catalog.tiles.CatalogTileGroup;
import ru.vallera.viki.catalog.tiles.TileType;
import ru.vallera.viki.dependencies.VikiBundleManager;
import ru.vallera.viki.gwt.core.client.dto.BaseTile;
import ru.vallera.viki.gwt.core.client.dto.EmptyTile;
import ru.vallera.viki.gwt.core.client.dto.GroupTile;
import ru.vallera.viki.gwt.core.client.dto.ProductTile;
import ru.vallera.viki.gwt.core.client.dto.Tile;
import ru.vallera.viki.gwt.core.client.dto.TileData;
import ru.vallera.viki.gwt.core.client.dto.TileGroup;
import ru.vallera.viki.gwt.core.client.dto.TileProduct;
import ru.vallera.viki.gwt.core.client.dto.header.HeaderToolInfo;
import ru.vallera.viki.gwt.entities.VikiBooleanProperty;
import ru.vallera.viki.gwt.entities.header.HeaderToolServerAction;
import ru.vallera.viki.gwt.entities.header.TileGroupServerAction;
import ru.cynelin.utils.time.StopTimer;

public class CatalogTileModel {

    private static final Logger log = LoggerFactory.getLogger(CatalogTileModel.class);
    private static final String FILE_NAME = "tiles.json";
    /**
     * getInitTiles loads tab numbers 0 up to this value, and getHeaderTabs shows only tabs whose
     * order number is below 5.
     */
    public static final int MAX_CATALOG_TILE_GROUPS_COUNT = 5;
    /**
     * Used by updateTileName to tell whether a stored short name is just the product name cut to
     * this many characters.
     */
    public static final int TILE_NAME_LENGTH = 30;
    /**
     * The first entry is always built with CatalogTileGroup(true); the rest come from the database
     * in order_number order.
     */
    private final List<CatalogTileGroup> tileGroupTabs = new ArrayList<>();
    /**
     * The tab last loaded by getTiles(Integer); the edit methods write their tiles into this grid.
     */
    private CatalogTileGroup tileGroup;
    private final Connection connection;
    private final int maxRowsCount;
    private final int maxColumnsCount;
    private final CatalogDAO catalogDAO;
    /**
     * Looks up the CatalogService bean on each call and is passed to FastTileData.load to turn
     * item codes into products during import.
     */
    private final Function<String, ProductEntity> productGetter = item -> VikiBundleManager.getBean(CatalogService.class).getGoodsByItem(item);
    private final VikiBooleanProperty useSummarizeModeProperty;
    private final VikiBooleanProperty withoutSummarizeModeProperty;
    /**
     * groupId, subMode and headerTitle are only stored and returned here; nothing in this class
     * reads them.
     */
    private Integer groupId;
    private boolean subMode;
    private String headerTitle;

    CatalogTileModel(Connection connection) {
        this.connection = connection;
        catalogDAO = new CatalogDAO(connection);
        DeviceInfo deviceInfo = DeviceInfo.getInfo();
        maxColumnsCount = deviceInfo.getTilesColumns();
        maxRowsCount = deviceInfo.getTilesRows();
        // Read once from the cash settings when the model is built.
        useSummarizeModeProperty = VikiBooleanProperty.of(SettingsManager.getSettings(CashSettings.class).isUseSummarizeCash());
        withoutSummarizeModeProperty = VikiBooleanProperty.of(false);

        // Must run after maxRowsCount and maxColumnsCount are set, because each database tab is
        // built with that grid size.
        initGroupTabs();
    }

    private void initGroupTabs() {
        // Clearing first lets importTiles call this again without duplicating tabs.
        tileGroupTabs.clear();
        tileGroupTabs.add(new CatalogTileGroup(true));

        String sql = "SELECT "
                + " t.order_number,"
                + " t.name short_name "
                + " FROM vs_catalog_tile_groups t "
                + " ORDER BY t.order_number";
        try (Statement stmt = connection.createStatement(); ResultSet rs = stmt.executeQuery(sql)) {
            while (rs.next()) {
                CatalogTileGroup group = new CatalogTileGroup(rs.getInt("order_number"), maxRowsCount, maxColumnsCount);
                group.setName(rs.getString("short_name"));
                tileGroupTabs.add(group);
            }
        } catch (Exception e) {
            log.error("", e);
            throw new RuntimeException(e);
        }
    }

    /**
     * Marks the tile empty, puts it into the current tab and saves it; if it pointed to a group,
     * that group id is also passed to deleteTile.
     */
    public void resetTile(CatalogTile tile) {
        tile.setType(TileType.EMPTY);
        try {
            updateCatalogTileInGroup(tile);
            catalogDAO.updateOrInsertTile(tile);
            if (tile.getGroupId() != null) {
                catalogDAO.deleteTile(tile.getGroupId());
            }
        } catch (SQLException e) {
            log.error("", e);
        }
    }

    /**
     * Re-reads the tile from the database, replaces it in the current tab and returns a fresh DTO;
     * on an SQL error the given tile is returned unchanged.
     */
    public Tile updateAndGetTile(ProductTile tile) {
        try {
            CatalogTile dbTile = catalogDAO.getCatalogTile(tile);
            updateCatalogTileInGroup(dbTile);
            return getTileFromCatalogTile(dbTile);
        } catch (SQLException e) {
            log.error("", e);
            return tile;
        }
    }

    public Tile updateTileName(ProductTile tile) {
        try {
            CatalogTile dbTile = catalogDAO.getCatalogTile(tile);
            // The previous state comes from the in-memory grid, at the position of the tile read
            // from the database.
            CatalogTile oldTile = tileGroup.getTile(dbTile.getRowIndex(), dbTile.getColumnIndex());
            TileProduct product = (TileProduct) tile.getTileData();
            dbTile.setType(TileType.PRODUCT);
            dbTile.setProductItem(product.getItem());
            dbTile.setShortName(StringUtils.equals(StringUtils.left(oldTile.getProductName(), TILE_NAME_LENGTH),
                    oldTile.getShortName()) ? dbTile.getProductName() : dbTile.getShortName());
            // The amount comes from the in-memory tile, not from the request.
            dbTile.setAmount(oldTile.getAmount());
            // The caller's DTO also gets the resulting name, so the client sees the same text that
            // is saved.
            product.setName(dbTile.getShortName());

            updateCatalogTileInGroup(dbTile);
            catalogDAO.updateOrInsertTile(dbTile);
            return getTileFromCatalogTile(dbTile);
        } catch (SQLException e) {
            log.error("", e);
            return tile;
        }
    }

    /**
     * Any tile type other than ProductTile or GroupTile keeps the type read from the database;
     * only the name and image fields are set.
     */
    public void updateTileShortName(BaseTile tile, String newShortName, Long tileAmount) {
        try {
            CatalogTile dbTile = catalogDAO.getCatalogTile(tile);
            TileData tileData = tile.getTileData();
            if (tile instanceof ProductTile) {
                ProductTile productTile = (ProductTile) tile;
                TileProduct product = (TileProduct) productTile.getTileData();
                dbTile.setType(TileType.PRODUCT);
                dbTile.setProductItem(product.getItem());
                dbTile.setAmount(tileAmount);
            } else if (tile instanceof GroupTile) {
                dbTile.setType(TileType.GROUP);
                GroupTile groupTile = (GroupTile) tile;
                TileGroup group = (TileGroup) groupTile.getTileData();
                dbTile.setGroupId(group.getGroupId());
            }

            // A blank name is stored as null, so getTileFromCatalogTile later falls back to the
            // product name.
            dbTile.setShortName(StringUtils.trimToNull(newShortName));
            dbTile.setProductName(tileData.getName());
            dbTile.setImage(tileData.getImageBase64());
            // For null or empty input the DTO shows the product name at once.
            tileData.setName(StringUtils.isEmpty(newShortName) ? dbTile.getProductName() : newShortName);

            updateCatalogTileInGroup(dbTile);
            catalogDAO.updateOrInsertTile(dbTile);
        } catch (SQLException e) {
            log.error("", e);
        }
    }

    public Integer getNextGroupId() {
        return catalogDAO.getNextGroupId();
    }

    /**
     * Throws if getTiles(Integer) has not yet loaded a tab, because tileGroup is still null.
     */
    private void updateCatalogTileInGroup(CatalogTile tile) {
        tileGroup.setTile(tile);
    }

    /**
     * Also used as a callback during import. Only the first non-summarize header tab with the same
     * order number is renamed; the header list is not touched if the database update fails.
     */
    public void updateTileGroup(CatalogTileGroup group) {
        try {
            catalogDAO.updateTileGroup(group);
            tileGroupTabs.stream()
                    .filter(g -> g.notSummarizeMode() && g.getOrderNumber() == group.getOrderNumber())
                    .findFirst()
                    .ifPresent(g -> g.setName(group.getName()));
        } catch (SQLException e) {
            log.error("", e);
        }
    }

    public void updateTileSubGroup(CatalogTileGroup group) {
        try {
            catalogDAO.updateTileSubGroup(group);
        } catch (SQLException e) {
            log.error("", e);
        }
    }

    /**
     * Used only as an import callback; SQL errors are logged so the import can go on with the next
     * tile.
     */
    private void updateOrInsertTileWithImage(CatalogTile catalogTile) {
        try {
            catalogDAO.updateOrInsertTileWithImage(catalogTile);
        } catch (SQLException e) {
            log.error("", e);
        }
    }

    public VikiBooleanProperty useSummarizeModeProperty() {
        return useSummarizeModeProperty;
    }

    public VikiBooleanProperty withoutSummarizeModeProperty() {
        return withoutSummarizeModeProperty;
    }

    /**
     * Each call to getTiles(Integer) replaces tileGroup, so after this sequential stream the
     * current tab is tab 4.
     */
    public Map<Integer, List<Tile>> getInitTiles() {
        return IntStream.range(0, MAX_CATALOG_TILE_GROUPS_COUNT)
                .boxed()
                .collect(Collectors.toMap(i -> i, this::getTiles));
    }

    /**
     * Builds an empty grid for the tab, fills the cells found in the database and makes this tab
     * the current one.
     */
    public List<Tile> getTiles(Integer groupId) {
        StopTimer timer = new StopTimer();
        try {
            CatalogTileGroup group = new CatalogTileGroup(groupId, maxRowsCount, maxColumnsCount);

            // Through the cg_barcode join, product_item may be a barcode as well as an item code.
            // A missing tile quantity defaults to the product precision times 1000. Rows outside
            // the device grid are skipped, and each row has a product item or a group id.
            String sql = "SELECT t.row_index,t.column_index,t.name short_name,p.name product_name,"
                    + "t.product_item, COALESCE(t.product_quantity, p.precision * 1000)::BIGINT as product_quantity,"
                    + " ci.content AS image_content, ci.url, cip.product_remote_id AS remote_id,"
                    + " t.group_id "
                    + " FROM vs_catalog_tiles t "
                    + " LEFT JOIN cg_barcode b ON b.barcode = t.product_item "
                    + " LEFT JOIN cg_product p ON (p.item = t.product_item OR p.item = b.product_item) "
                    + " LEFT JOIN cg_images_to_products cip ON cip.product_remote_id = p.remote_id "
                    + " LEFT JOIN cg_images ci ON ci.url = cip.image_url "
                    + " WHERE t.tile_group_order_number = " + groupId
                    + " AND t.row_index < " + maxRowsCount
                    + " AND t.column_index < " + maxColumnsCount
                    + " AND (t.product_item IS NOT NULL OR t.group_id IS NOT NULL)";
            // The LEFT JOINs can give several rows for one cell, for example a product with two
            // images; later rows overwrite the same cell.
            try (Statement stmt = connection.createStatement(); ResultSet rs = stmt.executeQuery(sql)) {
                while (rs.next()) {
                    String product_item = rs.getString("product_item");
                    // getLong gives 0 when the quantity is SQL NULL, as when neither the tile nor
                    // a matched product supplies one.
                    long product_amount = rs.getLong("product_quantity");
                    group.getTile(rs.getInt("row_index"), rs.getInt("column_index"))
                            .setShortName(rs.getString("short_name"))
                            .setProductName(rs.getString("product_name"))
                            .setProductItem(product_item)
                            .setAmount(product_amount)
                            .setImage(rs.getString("image_content"))
                            .setGroupId((Integer) rs.getObject("group_id"))
                            .setType(product_item != null ? TileType.PRODUCT : TileType.GROUP)
                            .setURL(rs.getString("url"))
                            .setRemoteId(rs.getString("remote_id"));
                }
            } catch (Exception e) {
                log.error("", e);
                throw new RuntimeException(e);
            }

            // Set only after the grid is filled; a failed query leaves the previous tab current.
            tileGroup = group;
            return getTiles(group);
        } finally {
            // Runs even when the query throws, so the time is always logged.
            log.debug("Get Tiles for Group ID {}: {}", groupId, timer.getElapsedTimeAsStringAndRestart());
        }
    }

    private List<Tile> getTiles(CatalogTileGroup group) {
        List<Tile> result = new ArrayList<>();

        for (CatalogTile catalogTile : group.getTiles()) {
            Tile tile = getTileFromCatalogTile(catalogTile);
            result.add(tile);
        }

        return result;
    }

    private Tile getTileFromCatalogTile(CatalogTile catalogTile) {
        // Position across all tabs, counted row by row. For example, with 4 columns and 3 rows,
        // tab 2, row 1, column 3 gives 4 * (2 * 3 + 1) + 3 = 31.
        int index = maxColumnsCount * (catalogTile.getTileGroupOrderNumber() * maxRowsCount + catalogTile.getRowIndex()) + catalogTile.getColumnIndex();
        Tile resultTile;
        switch (catalogTile.getType()) {
            case PRODUCT:
                TileProduct product = new TileProduct()
                        .setItem(catalogTile.getProductItem())
                        .setRemoteId(catalogTile.getRemoteId())
                        .setUrl(catalogTile.getURL())
                        .setName(StringUtils.isNotEmpty(catalogTile.getShortName()) ? catalogTile.getShortName() : catalogTile.getProductName())
                        .setAmount(catalogTile.getAmount())
                        .setImageBase64(catalogTile.getImage());
                resultTile = new ProductTile(catalogTile.getTileGroupOrderNumber(), catalogTile.getColumnIndex(), catalogTile.getRowIndex(), index, product);
                break;
            case GROUP:
                TileGroup group = new TileGroup();
                group.setGroupId(catalogTile.getGroupId());
                group.setName(StringUtils.isNotEmpty(catalogTile.getShortName()) ? catalogTile.getShortName() : catalogTile.getProductName());
                group.setImageBase64(catalogTile.getImage());
                resultTile = new GroupTile(catalogTile.getTileGroupOrderNumber(), catalogTile.getColumnIndex(), catalogTile.getRowIndex(), index, group);
                break;
            // Any other type, EMPTY included, becomes an EmptyTile.
            default:
                resultTile = new EmptyTile(catalogTile.getTileGroupOrderNumber(), catalogTile.getColumnIndex(), catalogTile.getRowIndex(), index);
        }
        // Row and column are set again after construction, so every tile type carries them.
        resultTile.setRow(catalogTile.getRowIndex());
        resultTile.setColumn(catalogTile.getColumnIndex());
        return resultTile;
    }

    public List<CatalogTileGroup> getHeaderTabs() {
        return tileGroupTabs;
    }

    /**
     * Each tab becomes a header action whose handler passes that same action to the consumer, so
     * the caller can tell which tab was chosen.
     */
    public List<TileGroupServerAction> getHeaderTabs(Consumer<TileGroupServerAction> action) {
        return tileGroupTabs.stream()
                .filter(group -> group.getOrderNumber() < 5)
                .map(group -> {
                    TileGroupServerAction tabAction = new TileGroupServerAction(new HeaderToolInfo().setCaption(group.getDisplayName()), true, group);
                    tabAction.setOnAction(() -> action.accept(tabAction));
                    return tabAction;
                })
                .collect(Collectors.toList());
    }

    public HeaderToolServerAction getHeaderEditAction(Consumer<HeaderToolServerAction> action) {
        // The edit action has an empty caption and no group; its handler passes itself to the
        // consumer.
        HeaderToolServerAction result = new HeaderToolServerAction(new HeaderToolInfo(), true, null);
        result.setOnAction(() -> action.accept(result));
        return result;
    }

    /**
     * The tile is returned whether or not the database refresh worked; errors are only logged.
     */
    public BaseTile refreshTileNameFromDB(BaseTile tile) {
        try {
            catalogDAO.refreshTileName(tile);
        } catch (SQLException e) {
            log.error(e.getMessage(), e);
        }
        return tile;
    }

    /**
     * Covers only the current tab in tileGroup; each DTO is created anew from the grid.
     */
    public Stream<ProductTile> getProductTilesStream() {
        return tileGroup.getTiles().stream()
                .filter(ct -> ct.getType() == TileType.PRODUCT)
                .map(this::getTileFromCatalogTile)
                .map(ProductTile.class::cast);
    }

    public void setSubMode(boolean subMode) {
        this.subMode = subMode;
    }

    public boolean isSubMode() {
        return subMode;
    }

    public String getHeaderTitle() {
        return headerTitle;
    }

    public void setHeaderTitle(String headerTitle) {
        this.headerTitle = headerTitle;
    }

    /**
     * Counts product tiles for each tab order number. Tabs with no product tiles give no entry, so
     * a list index is not always a tab number.
     */
    public List<Long> getTilesCountList() {
        List<Long> result = new ArrayList<>();

        String sql = "SELECT t.tile_group_order_number, COUNT(t.*) "
                + " FROM vs_catalog_tiles "
                + " t "
                + " WHERE t.product_item IS NOT NULL "
                + " GROUP BY 1 "
                + " ORDER BY 1";
        try (Statement stmt = connection.createStatement(); ResultSet rs = stmt.executeQuery(sql)) {
            while (rs.next()) {
                result.add(rs.getLong(2));
            }
        } catch (Exception e) {
            log.error("", e);
            throw new RuntimeException(e);
        }

        return result;
    }

    /**
     * Inner joins on the item code only, so tiles whose product has no image content are not
     * counted, and a tile whose product has several images with content counts once per image.
     */
    public long getTilesWithImagesCount() {
        String sql = "SELECT COUNT(t.*) FROM vs_catalog_tiles "
                + " t JOIN cg_product p ON p.item = t.product_item "
                + "JOIN cg_images_to_products cip ON cip.product_remote_id = p.remote_id "
                + "JOIN cg_images ci ON ci.url = cip.image_url WHERE ci.content IS NOT NULL";
        try (Statement stmt = connection.createStatement(); ResultSet rs = stmt.executeQuery(sql)) {
            if (rs.next()) {
                return rs.getLong(1);
            }
        } catch (Exception e) {
            log.error("", e);
            throw new RuntimeException(e);
        }
        return 0;
    }

    /**
     * The first tile pointing to the group gives its short name, and the group id is used as the
     * order number of the returned group.
     */
    public CatalogTileGroup getGroupById(Integer groupId) {
        String sql = "SELECT "
                + " t.tile_group_order_number, "
                + " t.group_id, "
                + " t.name short_name "
                + " FROM vs_catalog_tiles t "
                + " WHERE t.group_id = " + groupId;
        try (Statement stmt = connection.createStatement(); ResultSet rs = stmt.executeQuery(sql)) {
            if (rs.next()) {
                CatalogTileGroup group = new CatalogTileGroup(rs.getInt("group_id"), maxRowsCount, maxColumnsCount);
                group.setName(rs.getString("short_name"));
                return group;
            }
        } catch (Exception e) {
            log.error("", e);
            throw new RuntimeException(e);
        }
        // With no matching tile, an unnamed group with the requested id is returned.
        return new CatalogTileGroup(groupId, maxRowsCount, maxColumnsCount);
    }

    public void setGroupId(Integer groupId) {
        this.groupId = groupId;
    }

    public Integer getGroupId() {
        return groupId;
    }

    public int getTilesPerGroup() {
        return maxRowsCount * maxColumnsCount;
    }

    public Path exportTiles(Path path) {
        // A new name is generated if the file already exists, so an earlier export is not
        // overwritten.
        Path result = StartFileUtils.generateNewNameIfExists(path, FILE_NAME);
        try {
            // Serializing calls getTiles(Integer) for the tabs, which replaces tileGroup with the
            // tabs it loads.
            String json = FastTileData.INSTANCE.save(tileGroupTabs, this::getTiles);
            FileUtils.writeStringToFile(result.toFile(), json, StandardCharsets.UTF_8);
            return result;
        } catch (IOException e) {
            String errorMessage = String.format("Ошибка записи быстрых плиток в файл %s", result.toString());
            log.error(errorMessage, e);
            // The write error is logged with the file path and raised again as a CashException.
            throw new CashException(errorMessage);
        }
    }

    public void importTiles(Path path) {
        // A JSON backup of the current tiles is made before anything is cleared, so a failed load
        // can be undone.
        String backUp = FastTileData.INSTANCE.save(tileGroupTabs, this::getTiles);
        try {
            String json = FileUtils.readFileToString(path.toFile(), StandardCharsets.UTF_8);
            FastTileData.INSTANCE.load(json, catalogDAO::clear, productGetter, this::updateTileGroup, this::updateOrInsertTileWithImage);
        } catch (CashException e) {
            // A CashException from loading replays the backup, which again clears the tables
            // first, then raises the message again.
            FastTileData.INSTANCE.load(backUp, catalogDAO::clear, productGetter, this::updateTileGroup, this::updateOrInsertTileWithImage);
            log.error(e.getMessage(), e);
            throw new CashException(e.getMessage());
        } catch (IOException e) {
            // A read error replays the backup too, even though loading has not started yet.
            FastTileData.INSTANCE.load(backUp, catalogDAO::clear, productGetter, this::updateTileGroup, this::updateOrInsertTileWithImage);
            String errorMessage = String.format("Ошибка чтения быстрых плиток из файла %s ", path.toString());
            log.error(errorMessage, e);
            throw new CashException(errorMessage);
        } finally {
            // Runs in every case, so the header tabs always match the database after an import.
            initGroupTabs();
        }
    }

}
