/*
 * Turns the catalog's quick tiles into a JSON document and builds them again from one. save walks
 * the tabs, fetches each tab's tiles and each group tile's sub-tiles through the getTiles
 * callback, and writes a three-level FastTile tree (tab, tile, sub-tile). load parses that tree
 * and checks every product amount against the product's precision before changing anything. Only
 * then does it call onClear and recreate the tabs and tiles through the supplied consumers, giving
 * each sub-group a new id. The grid size of the created tabs is read from DeviceInfo once, when
 * the enum instance is created.
 */
package ru.vallera.viki.catalog.exchange;

import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.math.BigDecimal;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.vallera.pos.CashException;
import ru.vallera.pos.catalog.ProductEntity;
import ru.vallera.pos.start.DeviceInfo;
import ru.vallera.utils.BigDecimalConverter;
import ru.vallera.viki.catalog.tiles.CatalogTile;
import ru.vallera.viki.catalog.tiles.CatalogTileGroup;
import ru.vallera.viki.catalog.tiles.TileType;
import ru.vallera.viki.gwt.core.client.dto.GroupTile;
import ru.vallera.viki.gwt.core.client.dto.ProductTile;
import ru.vallera.viki.gwt.core.client.dto.Tile;
import ru.vallera.viki.gwt.core.client.dto.TileData;
import ru.vallera.viki.gwt.core.client.dto.TileGroup;
import ru.vallera.viki.gwt.core.client.dto.TileProduct;

public enum FastTileData {
    INSTANCE;

    private static final Logger log = LoggerFactory.getLogger(FastTileData.class);

    /**
     * With 5, the first group tile met during load gets group id 5, the next 6, and so on.
     */
    private static final int BASE_TILEGROUPS_COUNT = 5;

    /**
     * One mapper is shared by save and load and is used in both directions.
     */
    private final ObjectMapper mapper = new ObjectMapper();
    private final int maxColumnsCount;
    private final int maxRowsCount;

    /**
     * Rows and columns are read once and kept in final fields, so later device settings do not
     * reach tabs created by load.
     */
    FastTileData() {
        DeviceInfo deviceInfo = DeviceInfo.getInfo();
        maxColumnsCount = deviceInfo.getTilesColumns();
        maxRowsCount = deviceInfo.getTilesRows();
    }

    /**
     * Сохранение набора плиток в JSON
     *
     * @param tileGroupTabs
     *            - набор вкладок плиток
     * @param getTiles
     *            - функция получения плиток вкладки по идентификатору
     * @return JSON-строка с плитками
     */
    public String save(List<CatalogTileGroup> tileGroupTabs, Function<Integer, List<Tile>> getTiles) {
        try {
            // Tabs in summarize mode are skipped and never appear in the file.
            List<FastTile> data = tileGroupTabs.stream()
                    .filter((CatalogTileGroup baseGroup) -> !baseGroup.isSummarizeMode())
                    .map((CatalogTileGroup baseGroup) -> {
                        // A tab node carries only type, order number and name; row, column and
                        // group stay null and are left out of the JSON.
                        FastTile groupTile = new FastTile()
                                .setType(FastTileType.GROUP)
                                .setOrderNumber(baseGroup.getOrderNumber())
                                .setName(baseGroup.getName());

                        // The tab's order number is the id passed to getTiles, and tiles for which
                        // notEmpty is false are dropped.
                        groupTile.tiles.addAll(getTiles.apply(baseGroup.getOrderNumber()).stream()
                                .filter(Tile::notEmpty)
                                .map((Tile tile) -> {
                                    TileData tileData = tile.getTileData();
                                    FastTile fastTile = new FastTile()
                                            .setRow(tile.getRow())
                                            .setColumn(tile.getColumn())
                                            .setGroup(tile.getGroup())
                                            .setName(tileData.getName());
                                    // A group tile's children come from getTiles with its own
                                    // groupId, and each child is cast to ProductTile, so nesting
                                    // goes one level deep: every non-empty tile inside a group
                                    // must be a product.
                                    if (tile instanceof GroupTile) {
                                        TileGroup groupTileData = ((GroupTile) tile).getTileData();
                                        fastTile
                                                .setType(FastTileType.GROUP)
                                                .setGroupId(groupTileData.getGroupId())
                                                .tiles.addAll(getTiles.apply(groupTileData.getGroupId()).stream()
                                                .filter(Tile::notEmpty)
                                                .map((Tile subTile) -> {
                                                    TileProduct subTileTileData = ((ProductTile) subTile).getTileData();
                                                    return new FastTile()
                                                            .setType(FastTileType.PRODUCT)
                                                            .setRow(subTile.getRow())
                                                            .setColumn(subTile.getColumn())
                                                            .setGroup(subTile.getGroup())
                                                            .setName(subTileTileData.getName())
                                                            .setItem(subTileTileData.getItem())
                                                            .setRemoteId(subTileTileData.getRemoteId())
                                                            .setImage(subTileTileData.getImageBase64())
                                                            .setUrl(subTileTileData.getUrl())
                                                            .setAmount(subTileTileData.getAmount())
                                                            .setPrice(subTileTileData.getPrice());
                                                })
                                                .collect(Collectors.toList()));
                                    } else {
                                        // Any tile that is not a GroupTile is cast to ProductTile.
                                        TileProduct productData = ((ProductTile) tile).getTileData();
                                        fastTile
                                                .setType(FastTileType.PRODUCT)
                                                .setItem(productData.getItem())
                                                .setRemoteId(productData.getRemoteId())
                                                .setImage(productData.getImageBase64())
                                                .setUrl(productData.getUrl())
                                                .setAmount(productData.getAmount())
                                                .setPrice(productData.getPrice());
                                    }
                                    return fastTile;
                                })
                                .collect(Collectors.toList()));

                        return groupTile;
                    })
                    .collect(Collectors.toList());
            // Pretty-printed output; unset fields are omitted because of NON_NULL on FastTile.
            return mapper.writerWithDefaultPrettyPrinter().writeValueAsString(data);
        } catch (JsonProcessingException e) {
            log.error("Ошибка выгрузки быстрых плиток", e);
            // Serialization errors are logged and rethrown as CashException carrying Jackson's
            // message.
            throw new CashException("Ошибка формирования файла:\n" + e.getMessage());
        }
    }

    /**
     * Загружает json файл с быстрыми плитками
     *
     * @param json
     *            - содержимое json файла
     * @param onClear
     *            - действие вначале загрузки (для удаления существующих плиток)
     * @param productGetter
     *            - функция получения продукта
     * @param updateTileGroup
     *            - функция сохранения вкладки
     * @param updateOrInsertTileWithImage
     *            - функция сохранения плитки
     */
    public void load(String json, Runnable onClear, Function<String, ProductEntity> productGetter, Consumer<CatalogTileGroup> updateTileGroup, Consumer<CatalogTile> updateOrInsertTileWithImage) {

        try {
            // идентификаторы подгрупп начинаются после базовых вкладок
            int subGroupId = BASE_TILEGROUPS_COUNT;
            // The TypeReference keeps the element type, so Jackson builds FastTile objects rather
            // than maps.
            List<FastTile> data = mapper.readValue(json, new TypeReference<List<FastTile>>() {
            });

            // Validation runs before onClear, so a precision mismatch stops the import while the
            // existing tiles are left untouched.
            validateImportFile(productGetter, data);

            // Runs exactly once, after the file has parsed and passed validation.
            onClear.run();

            for (FastTile baseGroup : data) {
                // Every top-level node becomes a tab with its order number and the device grid
                // size, even when it has no tiles.
                updateTileGroup.accept(new CatalogTileGroup(baseGroup.orderNumber, maxRowsCount, maxColumnsCount)
                        .setName(baseGroup.name));

                if (baseGroup.tiles.isEmpty()) {
                    continue;
                }

                for (FastTile fastTile : baseGroup.tiles) {
                    // The file's name fills both the product name and the short name.
                    CatalogTile tile = new CatalogTile(fastTile.group, fastTile.row, fastTile.column)
                            .setProductName(fastTile.name)
                            .setShortName(fastTile.name);
                    if (fastTile.type == FastTileType.PRODUCT) {
                        tile.setType(TileType.PRODUCT)
                                .setProductItem(fastTile.item)
                                .setImage(fastTile.image)
                                .setURL(fastTile.url)
                                .setRemoteId(fastTile.remoteId)
                                .setAmount(fastTile.amount)
                                .setPrice(fastTile.price);
                    } else {
                        // The sub-group id comes from the counter, not from the file's groupId,
                        // and every child is placed in that group whatever its own group field
                        // says. For example, the first group tile in the file gets 5 and its
                        // children group 5; the next gets 6.
                        tile.setType(TileType.GROUP).setGroupId(subGroupId);
                        for (FastTile subFastTile : fastTile.tiles) {
                            CatalogTile subTile = new CatalogTile(subGroupId, subFastTile.row, subFastTile.column)
                                    .setType(TileType.PRODUCT)
                                    .setProductName(subFastTile.name)
                                    .setShortName(subFastTile.name)
                                    .setProductItem(subFastTile.item)
                                    .setImage(subFastTile.image)
                                    .setURL(subFastTile.url)
                                    .setRemoteId(subFastTile.remoteId)
                                    .setAmount(subFastTile.amount)
                                    .setPrice(subFastTile.price);
                            // Children are stored before the group tile that points to them.
                            updateOrInsertTileWithImage.accept(subTile);
                        }
                        // The counter runs across all tabs, so sub-group ids stay unique over the
                        // whole import.
                        subGroupId++;
                    }
                    updateOrInsertTileWithImage.accept(tile);
                }
            }
        } catch (JsonParseException | JsonMappingException e) {
            // Malformed or mismatched JSON gets a generic "wrong format" message without the
            // parser's details.
            log.error("Ошибка загрузки быстрых плиток", e);
            throw new CashException("Неверный формат файла");
        } catch (Exception e) {
            log.error("Ошибка загрузки быстрых плиток", e);
            // Any other failure, including precision errors from validatePrecision and exceptions
            // thrown by the callbacks, is rethrown as CashException with the original message.
            throw new CashException(e.getMessage());
        }
    }

    /**
     * Валидация полученных быстрых плиток на соответствие количества товара его точности
     *
     * @param productGetter
     *            - функция получения продукта
     * @param data
     *            - импортированный список быстрых плиток
     * @throws Exception
     *             - ошибка валидации импортированных данных
     */
    private void validateImportFile(Function<String, ProductEntity> productGetter, List<FastTile> data) throws Exception {
        // Uses the same traversal as load. Product tiles are checked with their tab as the parent,
        // and children of group tiles are checked with the group tile as the parent; the parent is
        // used only for the error text.
        for (FastTile baseGroup : data) {
            if (baseGroup.tiles.isEmpty()) {
                continue;
            }

            for (FastTile fastTile : baseGroup.tiles) {
                if (fastTile.type == FastTileType.PRODUCT) {
                    validatePrecision(baseGroup, fastTile, productGetter.apply(fastTile.item));
                } else {
                    for (FastTile subFastTile : fastTile.tiles) {
                        validatePrecision(fastTile, subFastTile, productGetter.apply(subFastTile.item));
                    }
                }
            }
        }
    }

    /**
     * Проверка товара плитки на точность
     *
     * @param group
     *            - родительская плитка, на которой лежит плитка с товаром
     * @param tile
     *            - проверяемая плитка с товаром
     * @param product
     *            - товар, находящийся на плитке
     * @throws Exception
     *             - количество на плитке не соответствует точности товара
     */
    private void validatePrecision(FastTile group, FastTile tile, ProductEntity product) throws Exception {
        // The check is skipped when the tile has no amount or when productGetter finds no product
        // for the item.
        if (tile.amount != null && product != null) {
            BigDecimal amount = BigDecimalConverter.convertQuantity(tile.amount);
            BigDecimal precision = BigDecimal.valueOf(product.getPrecision());
            // The remainder of amount divided by precision must be zero. With precision 0.5, an
            // amount of 1.5 leaves 0 and passes, while 1.25 leaves 0.25 and fails. compareTo
            // ignores scale, so 0.00 counts as zero, and a zero precision makes divideAndRemainder
            // throw ArithmeticException.
            if (amount.divideAndRemainder(precision)[1].compareTo(BigDecimal.ZERO) != 0) {
                // Column and row are shown counting from 1.
                throw new Exception(String.format("У плитки «%s»\nКолонка %d, Ряд %d, Группа: «%s»\nТовар\u00a0«%s» (item:\u00a0«%s»)\nЗначение в поле «amount» (количество): %s\nне соответствует мерности: %s",
                        tile.name,
                        tile.column + 1,
                        tile.row + 1,
                        group.name,
                        product.getName(),
                        product.getItem(),
                        BigDecimalConverter.toString(amount, 1, 3, false),
                        BigDecimalConverter.toString(precision, 1, 3, false)
                ));
            }
        }
    }
}
