/*
 * Looks up products in the point-of-sale catalog and attaches to each one its currently valid
 * default price; it also keeps the records of opened tare, meaning bottles or kegs attached to a
 * tap. start() must run before anything else, because it loads the product types and opens the
 * search and transport JDBC connections. It also builds the finder and transport objects, and
 * their getConnection overrides go back through getConnection(Connection), which reopens a
 * connection once it has closed. Exact lookups by barcode or item keep a product only if it has a
 * current price and its stored code matches the query exactly; like-searches need at least two
 * characters and drop rows that have no price. The tare methods replace the single row kept per
 * tap, subtract each sale from the remaining amount, delete rows that are used up, and compute an
 * expiry time whenever they read a row.
 */
package ru.vallera.pos.catalog.service;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.time.Duration;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.NotNull;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.vallera.loyal.product.LoyalProductEntity;
import ru.vallera.pos.catalog.BarcodeEntity;
import ru.vallera.pos.catalog.CatalogService;
import ru.vallera.pos.catalog.PriceEntity;
import ru.vallera.pos.catalog.ProductBaseInfo;
import ru.vallera.pos.catalog.ProductConfig;
import ru.vallera.pos.catalog.ProductEntity;
import ru.vallera.pos.catalog.ProductSpiritsEntity;
import ru.vallera.pos.catalog.handlers.MeasureEntityCache;
import ru.vallera.pos.catalog.service.barcodeprocessing.BarcodeProcessor;
import ru.vallera.pos.catalog.service.finder.PostgreSQLForTransport;
import ru.vallera.pos.catalog.service.finder.PostgreSQLGoodsFinder;
import ru.vallera.pos.catalog.service.loyal.PostgreSQLFinder;
import ru.vallera.pos.catalog.service.loyal.ProductsFinder;
import ru.vallera.pos.check.PositionEntity;
import ru.vallera.pos.check.PositionSpiritsEntity;
import ru.vallera.pos.start.CRPTProductGroup;
import ru.vallera.pos.egais.TareData;
import ru.vallera.pos.egais.rests.EgaisProducer;
import ru.cynelin.start.catalog.TapData;
import ru.cynelin.start.catalog.Tax;
import ru.cynelin.start.services.db.DBService;
import ru.cynelin.utils.barcodes.BarcodeUtils;
import ru.cynelin.utils.time.Now;

/**
 * Most members rely on start() having run first, because productTypes, dataFinder, dataTransport
 * and barcodeProcessor stay null until then.
 */
public class CatalogServiceImpl implements CatalogService {
  private static final Logger log = LoggerFactory.getLogger(CatalogServiceImpl.class);
  /**
   * Article lookups and the name, item, barcode and article like-searches return null or an empty
   * list for shorter input without querying; for example "a" finds nothing.
   */
  private static final int MIN_LETTERS_FOR_SEARCH = 2;
  /**
   * getCurrentPrice only considers prices whose number equals this value.
   */
  private static final Integer TYPE_PRICE_DEFAULT = 1;
  /**
   * Stored-function call with ten positional parameters; saveAlcoholProducer binds them in order
   * as alcCode, reg id, type name, INN, KPP, full name, short name, country, region code and
   * address.
   */
  private static final String INSERT_PRODUCER = "SELECT insert_producer(?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";
  private final DBService dbService;
  /**
   * Filled once in start(); getProductType answers unknown keys with a fresh empty ProductConfig.
   */
  private Map<String, ProductConfig> productTypes;
  protected PostgreSQLGoodsFinder dataFinder;
  protected PostgreSQLForTransport dataTransport;
  /**
   * Searches and transport statements each have their own stored connection; when one is closed, a
   * temporary replacement is opened on every request and the field is never reassigned.
   */
  private Connection searchConnection;
  private Connection transportConnection;
  private BarcodeProcessor barcodeProcessor;
  /**
   * Used only by getLoyalProductsBatchByItems, which hands it the search connection on each call.
   */
  private final ProductsFinder finder = new PostgreSQLFinder();

  public CatalogServiceImpl(DBService dbService) {
    this.dbService = dbService;
  }

  /**
   * If opening either connection or loading the measures fails, the error is logged and rethrown
   * as a RuntimeException, and dataFinder, dataTransport and barcodeProcessor stay unset.
   */
  public void start() {
    productTypes = new ProductTypeLoader().fillEntityList();
    try {
      searchConnection = initJdbc();
      transportConnection = initJdbc();
      // обновление справочника единиц измерения
      MeasureEntityCache.load(transportConnection);
    } catch (Exception e) {
      log.error("Init JDBC error");
      throw new RuntimeException(e);
    }
    // The anonymous subclasses route every connection request through getSearchConnection and
    // getTransportConnection, so a closed stored connection is replaced on demand.
    dataFinder = new PostgreSQLGoodsFinder() {
      @Override
      public Connection getConnection() throws SQLException {
        return getSearchConnection();
      }
    };
    dataTransport = new PostgreSQLForTransport() {
      @Override
      public Connection getConnection() throws SQLException {
        return getTransportConnection();
      }
    };
    // The processor is given this service, so processBarcode can call back into the lookups
    // defined here.
    barcodeProcessor = new BarcodeProcessor(this);
  }

  @Override
  public Map<String, ProductConfig> getProductTypes() {
    return productTypes;
  }

  public PostgreSQLGoodsFinder getDataFinder() {
    return dataFinder;
  }

  /**
   * Connections run in autocommit mode, so every statement that dataTransport issues commits on
   * its own.
   */
  private Connection initJdbc() throws SQLException {
    Connection con = dbService.getHandler().getDataSource().getConnection();
    con.setAutoCommit(true);
    return con;
  }

  /**
   * Returns the stored connection while it is open; otherwise it opens a new one on each call. Any
   * SQLException, including one from isClosed or the data source, is replaced by a new one that
   * carries only the localized DB_CONNECTION_FAILED text.
   */
  private Connection getConnection(Connection con) throws SQLException {
    try {
      if (con == null || con.isClosed()) {
        Connection con2 = initJdbc();
        // A new connection that reports itself closed right away is closed again and treated as a
        // failure.
        if (con2.isClosed()) {
          con2.close();
          throw new SQLException(ResBundleCommon.getString("DB_CONNECTION_FAILED"));
        }
        return con2; //запоминать коннекшн не будем, каждый раз заново создаем
      }
      return con;
    } catch (SQLException e) {
      throw new SQLException(ResBundleCommon.getString("DB_CONNECTION_FAILED"));
    }
  }

  protected Connection getTransportConnection() throws SQLException {
    return getConnection(transportConnection);
  }

  protected Connection getSearchConnection() throws SQLException {
    return getConnection(searchConnection);
  }

  @Override
  public ProductConfig getProductType(String productTypeClass) {
    // On a miss the new ProductConfig is not put into the map, so changes made to it are not kept.
    return productTypes.getOrDefault(productTypeClass, new ProductConfig());
  }

  @Override
  public void setPrice(ProductEntity product) {
    // If there is no current price, the product keeps whatever price it already had.
    PriceEntity price = getCurrentPrice(product.getPrices());
    if (price != null) {
      product.setPrice(price);
    }
  }

  /**
   * Considers only default-type prices that began strictly before now and either have no end or
   * end strictly after now, and picks the latest begin time, with ties going to the larger id.
   * Example with now at 30: A begins at 10, B at 20 with id 3, C at 20 with id 7; A is taken, B
   * replaces it, then C wins the tie, so the result is C. An empty set gives null, and the set
   * itself must not be null.
   */
  private PriceEntity getCurrentPrice(Set<PriceEntity> prices) {
    if (prices.isEmpty()) return null;
    PriceEntity result = null;
    Date lastDate = null;
    Long id = 0L;
    Date now = Now.date();

    for (PriceEntity price : prices) {
      if (price.getNumber().equals(TYPE_PRICE_DEFAULT) && price.getBeginDate().before(now) && (price.getEndDate() == null || price.getEndDate().after(now)) &&
        (lastDate == null || price.getBeginDate().after(lastDate) || (price.getBeginDate().equals(lastDate) && price.getId() > id))) {
        result = price;
        lastDate = price.getBeginDate();
        id = price.getId();
      }
    }
    return result;
  }



  /**
   * Returns null when the finder finds nothing, when no current price exists, or when none of the
   * product's barcodes equals barCode exactly. Child products get their prices set one by one, but
   * a child without a price does not reject the parent. The finally block logs the outcome from
   * the final value of product.
   */
  public ProductEntity getGoodsByBarCode(String barCode) {
    log.info("getGoodsByBarCode('{}')", barCode);
    ProductEntity product = null;
    try {
      product = dataFinder.getProductByBarcode(barCode);
      if (product == null) {
        return null;
      }
      //в случае нескольких цен будет взята только текущая
      setPrice(product);
      if (product.getPrice() == null) {
        return null;
      }
      product.setFoundByBarcode(true).getChildProducts().forEach(this::setPrice);
      // The displayed barcode is chosen only among entries flagged as barcodes: the one equal to
      // the query comes first, the rest in String order. For example, a query of "460123" against
      // flagged entries "460999" and "460123" picks "460123". If there are no flagged entries,
      // null is set.
      BarcodeEntity b = product.getBarcodes()
        .stream()
        .filter(BarcodeEntity::isBarcode)
        .min(Comparator.comparing(BarcodeEntity::getBarCode, compare(barCode)))
        .orElse(null);
      product.setBarCode(b);
      // проверяем, что среди штрихкодов найденного товара есть искомый
      if (product.getBarcodes().stream().noneMatch(be -> StringUtils.equals(be.getBarCode(), barCode))) {
        log.warn("Product {} found but his barcodes not contains '{}'. Skip", product, barCode);
        // Clearing product makes the finally block log this case as not found.
        product = null;
        return null;
      }
      return product;
    } finally {
      if (product != null) {
        log.info("Product {} found by barcode '{}'", product, barCode);
      } else {
        log.info("Product not found by barcode '{}'", barCode);
      }
    }
  }

  @NotNull
  private static Comparator<String> compare(String barcode) {
    return (first, second) -> {
      //сначала в приоритете тот, который равен barcode
      if (first.equals(barcode)) {
        return -1;
      }
      if (second.equals(barcode)) {
        return 1;
      }
      return first.compareTo(second);
    };
  }

  /**
   * The finder may return a product whose item differs from the query, so the exact comparison
   * after pricing rejects such matches; children are priced the same way as in the barcode lookup.
   */
  public ProductEntity getGoodsByItem(String item) {
    log.info("getGoodsByItem('{}')", item);
    ProductEntity product = null;
    try {
      product = dataFinder.getProductByItem(item);
      if (product == null) {
        return null;
      }
      //в случае нескольких цен будет взята только текущая
      setPrice(product);
      if (product.getPrice() == null) {
        return null;
      }
      product.getChildProducts().forEach(this::setPrice);
      // проверяем, что артикул найденного товара точно совпадает с искомым
      if (!StringUtils.equals(item, product.getItem())) {
        log.warn("Product {} found but his item not equals '{}'. Skip", product, item);
        // Cleared for the same reason as in the barcode lookup, so the finally block reports not
        // found.
        product = null;
        return null;
      }
      return product;
    } finally {
      if (product != null) {
        log.info("Product {} found by item '{}'", product, item);
      } else {
        log.info("Product not found by item '{}'", item);
      }
    }
  }

  /**
   * A null or empty list returns an empty list without a query; any exception is logged and also
   * gives an empty list, so callers cannot tell a failure from no match.
   */
  public List<LoyalProductEntity> getLoyalProductsBatchByItems(List<String> items) {
    try {
      if (items == null || items.isEmpty()) {
        log.warn("Can't find loyal products, items is null");
        return Collections.emptyList();
      }
      return finder.getLoyalProductsByItems(getSearchConnection(), items);
    } catch (Exception e) {
      log.error("getLoyalProductsBatchByItems", e);
      return Collections.emptyList();
    }
  }

  /**
   * Unlike the barcode and item lookups, the product is returned even when no current price is
   * found; a null article throws when its length is read.
   */
  public ProductEntity getGoodsByArticle(String article) {
    if (article.length() < MIN_LETTERS_FOR_SEARCH) return null;
    ProductEntity product = dataFinder.getProductByArticle(article);
    if (product != null) {
      setPrice(product);
    }
    return product;
  }

  /**
   * firstRow and rowCount go to the finder before unpriced rows are filtered out, so a page can
   * come back with fewer than rowCount entries.
   */
  public List<ProductBaseInfo> getGoodsByNameLike(String name, int firstRow, int rowCount) {
    if (name.length() < MIN_LETTERS_FOR_SEARCH) return Collections.emptyList();
    return prepareProductsListAfterFind(dataFinder.getProductsByNameLike(name, firstRow, rowCount));
  }

  public List<ProductBaseInfo> getGoodsByItemLike(String item, int firstRow, int rowCount) {
    if (item.length() < MIN_LETTERS_FOR_SEARCH) return Collections.emptyList();
    return prepareProductsListAfterFind(dataFinder.getProductsByItemLike(item, firstRow, rowCount));
  }

  public List<ProductBaseInfo> getGoodsByBarcodeLike(String barCode, int firstRow, int rowCount) {
    if (barCode.length() < MIN_LETTERS_FOR_SEARCH) return Collections.emptyList();
    return prepareProductsListAfterFind(dataFinder.getProductsByBarcodeLike(barCode, firstRow, rowCount));
  }

  public List<ProductBaseInfo> getGoodsByArticleLike(String article, int firstRow, int rowCount) {
    if (article.length() < MIN_LETTERS_FOR_SEARCH) return Collections.emptyList();
    return prepareProductsListAfterFind(dataFinder.getProductsByArticleLike(article, firstRow, rowCount));
  }

  /**
   * The price, class and marked searches have no minimum-length guard but go through the same
   * price filter.
   */
  public List<ProductBaseInfo> getGoodsByPrice(Long price, int firstRow, int rowCount) {
    return prepareProductsListAfterFind(dataFinder.getProductsByPrice(price, firstRow, rowCount));
  }

  public List<ProductBaseInfo> getGoodsByClass(Class<?> clazz, int firstRow, int rowCount) {
    return prepareProductsListAfterFind(dataFinder.getProductsByClass(clazz, firstRow, rowCount));
  }

  public List<ProductBaseInfo> getGoodsByMarked(boolean isMarked, int firstRow, int rowCount) {
    return prepareProductsListAfterFind(dataFinder.getProductsByMarked(isMarked, firstRow, rowCount));
  }

  /**
   * Фильтр для списка товаров, которые удовлетворяют условиям поиска
   * @return список {@link ProductBaseInfo}
   */
  private List<ProductBaseInfo> prepareProductsListAfterFind(List<ProductBaseInfo> products) {
    // Removes entries through the iterator, so the finder must return a modifiable list; a kept
    // entry receives the price value, not the PriceEntity.
    Iterator<ProductBaseInfo> i = products.iterator();
    while (i.hasNext()) {
      ProductBaseInfo product = i.next();
      PriceEntity price = getCurrentPrice(product.getPrices());
      if (price == null) {
        i.remove();
      } else {
        product.setPrice(price.getPrice());
      }
    }
    return products;
  }


  @Override
  public ProductEntity searchProduct(String searchStr) {
    if (StringUtils.isEmpty(searchStr)) {
      return null;
    }
    ProductEntity result;
    if (searchStr.length() >= 7 && BarcodeUtils.isProductBarcode(searchStr)) {
      result = getGoodsByBarCode(searchStr);
      if (result == null) {
        result = getGoodsByItem(searchStr);
      }
    } else {
      result = getGoodsByItem(searchStr);
      if (result == null) {
        result = getGoodsByBarCode(searchStr);
      }
    }
    return result;
  }

  /**
   * A result that is not a ProductSpiritsEntity becomes null; the price is set but not required,
   * unlike in the barcode lookup.
   */
  public ProductSpiritsEntity getSpiritsProductByAlcCode(String alcCode) {
    return Optional.ofNullable(dataFinder.getSpiritsProductByAlcCode(alcCode))
      .filter(p -> p instanceof ProductSpiritsEntity)
      .map(product -> {
        setPrice(product);
        product.getChildProducts().forEach(this::setPrice);
        return (ProductSpiritsEntity) product;
      })
      .orElse(null);
  }

  /**
   * peek sets the prices of each product and its children before that product is expanded. A
   * product with two or more alc codes turns into one clone per code, so codes X and Y give two
   * entries; a clone that fails becomes null and the filter drops it.
   */
  public List<ProductSpiritsEntity> getSpiritsProductsByAlcCodeLike(String alcCode, int rowCount) {
    return dataFinder.getSpiritsProductByAlcCodeLike(alcCode, rowCount).stream().peek(product -> {
      setPrice(product);
      product.getChildProducts().forEach(this::setPrice);
    }).flatMap(p ->
      p.getAlcCodes().size() < 2
        ? Stream.of(p)
        : p.getAlcCodes().stream().map(code -> {
        try {
          return p.clone().withAlcoCode(code);
        } catch (CloneNotSupportedException e) {
          return null;
        }
      }))
      .filter(Objects::nonNull).collect(Collectors.toList());
  }

  /**
   * Pricing and the per-alc-code expansion work exactly as in getSpiritsProductsByAlcCodeLike,
   * only the finder query searches by name.
   */
  public List<ProductSpiritsEntity> getSpiritsProductsByNameLike(String name, int rowCount) {
    return dataFinder.getSpiritsProductByNameLike(name, rowCount).stream().peek(product -> {
      setPrice(product);
      product.getChildProducts().forEach(this::setPrice);
    }).flatMap(p ->
      p.getAlcCodes().size() < 2
        ? Stream.of(p)
        : p.getAlcCodes().stream().map(code -> {
        try {
          return p.clone().withAlcoCode(code);
        } catch (CloneNotSupportedException e) {
          return null;
        }
      }))
      .filter(Objects::nonNull).collect(Collectors.toList());
  }

  public ProductEntity processBarcode(String barcode) {
    return barcodeProcessor.process(barcode);
  }

  /**
   * The returned ResultSet is only traced and then closed by try-with-resources; an SQLException
   * is logged without its stack trace and never reaches the caller.
   */
  public void saveAlcoholProducer(String alcoCode, EgaisProducer producer) {
    try {
      try (ResultSet result = dataTransport.runStatement(INSERT_PRODUCER, st -> {
        st.setString(1, alcoCode);
        st.setString(2, producer.getClientRegId());
        st.setString(3, producer.getType().name());
        st.setString(4, producer.getInn());
        st.setString(5, producer.getKpp());
        st.setString(6, producer.getFullName());
        st.setString(7, producer.getShortName());
        st.setString(8, producer.getCountry());
        st.setString(9, producer.getRegionCode());
        st.setString(10, producer.getAddress());
      })) {
        log.trace("{}", result);
      }
    } catch (SQLException e) {
      log.warn("Can't save producer producer: {} for alcCode: {}", producer, alcoCode);
    }
  }

  /**
   * Delegates to the finder, and SQL errors propagate to the caller.
   */
  public void deleteAllProducts() throws SQLException {
    dataFinder.deleteAllProducts();
  }

  /**
   * Reads from the stored transportConnection field directly instead of going through
   * getTransportConnection.
   */
  public void updateMeasures() {
    MeasureEntityCache.load(transportConnection);
  }

  /**
   * Returns the tare that was on this tap before the replacement, as read by getOpenedTare; it
   * returns null when nothing was there, when the tap is null, or when that read fails. The DELETE
   * and the INSERT commit separately under autocommit.
   */
  public TareData insertOpenedTare(PositionEntity position) {
    if (position.getTap() == null) return null;
    TareData result = null;
    try {
      result = getOpenedTare(null, position.getTap());
      // прежняя запись для этого крана удаляется, затем вставляется новая
      dataTransport.execStatement("DELETE FROM ch_opened_tare WHERE tap = ?", st -> st.setInt(1, position.getTap()));
      dataTransport.execStatement("INSERT INTO ch_opened_tare (date_insert,\n" +
        "id_position,\n" +
        "mark_code,\n" +
        "product_item,\n" +
        "tap,\n" +
        "alc_code,\n" +
        "tare_amount,\n" +
        "left_amount)" +
        "values (?, ?, ?, ?, ?, ?, ?, ?)", st -> {
        st.setTimestamp(1, new Timestamp(position.getDateTime().getTime()));
        st.setLong(2, position.getId());
        st.setString(3, position.getExciseBarcode());
        st.setString(4, position.getItem());
        st.setInt(5, position.getTap());
        st.setString(6, position instanceof PositionSpiritsEntity ? ((PositionSpiritsEntity) position).getAlcCode() : null);
        st.setBigDecimal(7, position.getQntyBigDecimal());
        // Without an explicit left amount, the new row starts with the full position quantity, as
        // a freshly opened bottle would.
        st.setBigDecimal(8, Optional.ofNullable(position.getLeftAmount()).orElse(position.getQntyBigDecimal()));
      });
    } catch (SQLException e) {
      log.warn("Can't insert tare opened for position {}. {}.message is {}", position, e.getClass().getSimpleName(), e.getMessage());
    }
    return result;
  }

  /**
   * True when any row carries this mark code; a query failure is reported as not opened.
   */
  public boolean tareAlreadyOpened(String markCode) {
    try (ResultSet rs = dataTransport.runStatement("SELECT * FROM ch_opened_tare WHERE mark_code = ?", st -> st.setString(1, markCode))) {
      return rs.next();
    } catch (SQLException e) {
      log.warn("Can't check for tare opened for mark_code {}. {}.message is {}", markCode, e.getClass().getSimpleName(), e.getMessage());
      return false;
    }
  }

  /**
   * duration is an ISO-8601 string read by Duration.parse. For example, insert time T with "PT48H"
   * gives T+48h, but a tare expiration at T+24h lowers the result to T+24h. Any exception, such as
   * a null insert time or an unparsable duration, is logged and gives null instead of stopping the
   * caller's loop.
   */
  private LocalDateTime getExpireDate(Timestamp dateInsert, Timestamp tareExpirationDate, String duration) throws SQLException {
    try {
      // вычисляем срок действия открытой бутылки от даты продажи + установленный срок
      LocalDateTime expirationDate = dateInsert.toLocalDateTime().plus(Duration.parse(duration));
      // если товару установлен срок годности, то для бутылки этот срок годности перехватывает рассчитанное по duration значение
      if (tareExpirationDate != null && expirationDate.isAfter(tareExpirationDate.toLocalDateTime())) {
        expirationDate = tareExpirationDate.toLocalDateTime();
      }
      return expirationDate;
    } catch (Exception e) {
      log.warn("Can't detect expire. {}.message is '{}'", e.getClass().getSimpleName(), e.getMessage());
      return null;
    }
  }

  /**
   * Builds one list per product item, each in tap order. left_amount falls back to tare_amount and
   * is clamped at zero, and the LEFT JOIN keeps a tare even without a matching cg_product row,
   * leaving its group null. An SQL error gives an empty map.
   */
  public @NotNull Map<String, List<TapData>> getAllTaps() {
    Map<String, List<TapData>> tapMap = new HashMap<>();
    try (ResultSet rs = dataTransport.executeSQLAndGet("SELECT t.tap,\n" +
      "t.date_insert,\n" +
      "t.product_item,\n" +
      "pos.name AS product_name,\n" +
      "t.tap,\n" +
      "t.mark_code,\n" +
      "pos.tare_expiration_date,\n" +
      "pos.expiration_duration,\n" +
      "t.alc_code,\n" +
      "t.tare_amount,\n" +
      "GREATEST(0, COALESCE(t.left_amount, t.tare_amount)) AS left_amount,\n" +
      "pr.crpt_product_group\n" +
      "FROM ch_opened_tare t\n" +
      "INNER JOIN ch_position pos ON (pos.id = t.id_position)\n" +
      "LEFT JOIN cg_product pr ON (pr.item = t.product_item)\n" +
      "ORDER BY t.tap")) {
      while (rs.next()) {
        TapData tapData = new TapData(
          rs.getInt("tap"),
          rs.getString("mark_code"),
          Optional.ofNullable(rs.getTimestamp("date_insert")).map(Timestamp::toLocalDateTime).orElse(null),
          getExpireDate(rs.getTimestamp("date_insert"), rs.getTimestamp("tare_expiration_date"), rs.getString("expiration_duration")),
          rs.getString("product_item"),
          rs.getString("product_name"),
          rs.getBigDecimal("tare_amount"),
          rs.getBigDecimal("left_amount"),
          rs.getString("crpt_product_group"));
        // The first row for an item creates its list; a null product_item becomes a null key,
        // which HashMap accepts.
        tapMap.compute(tapData.getProductItem(), (item, list) -> {
          if (list == null) {
            list = new ArrayList<>();
          }
          list.add(tapData);
          return list;
        });
      }
    } catch (SQLException e) {
      log.warn("Can't get opened tare. {}.message is {}", e.getClass().getSimpleName(), e.getMessage());
      return Collections.emptyMap();
    }
    return tapMap;
  }

  /**
   * Maps rows the same way as getAllTaps but for one item, and returns an empty list on an SQL
   * error.
   */
  public List<TapData> getTapsByItem(String item) {
    String sql = "SELECT\n" +
      "t.tap,\n" +
      "t.date_insert,\n" +
      "t.mark_code,\n" +
      "pos.tare_expiration_date,\n" +
      "pos.expiration_duration,\n" +
      "t.product_item,\n" +
      "pos.name AS product_name,\n" +
      "t.tare_amount,\n" +
      "GREATEST(0, COALESCE(t.left_amount, t.tare_amount)) AS left_amount,\n" +
      "pr.crpt_product_group\n" +
      "FROM ch_opened_tare t\n" +
      "INNER JOIN ch_position pos ON (pos.id = t.id_position)\n" +
      "LEFT JOIN cg_product pr ON (pr.item = t.product_item)\n" +
      "WHERE product_item = ?\n" +
      "ORDER BY tap";
    List<TapData> result = new ArrayList<>();
    try (ResultSet rs = dataTransport.runStatement(sql, st -> st.setString(1, item))) {
      while (rs.next()) {
        result.add(new TapData(
          rs.getInt("tap"),
          rs.getString("mark_code"),
          Optional.ofNullable(rs.getTimestamp("date_insert")).map(Timestamp::toLocalDateTime).orElse(null),
          getExpireDate(rs.getTimestamp("date_insert"), rs.getTimestamp("tare_expiration_date"), rs.getString("expiration_duration")),
          rs.getString("product_item"),
          rs.getString("product_name"),
          rs.getBigDecimal("tare_amount"),
          rs.getBigDecimal("left_amount"),
          rs.getString("crpt_product_group")));
      }
    } catch (SQLException e) {
      log.warn("Can't find opened tare for item {}. {}.message is {}", item, e.getClass().getSimpleName(), e.getMessage());
      return Collections.emptyList();
    }
    return result;
  }

  /**
   * A null tap gives null. Without purchaseId the stored remainder is used; with purchaseId, the
   * quantities already sold in that purchase on the same tap and item are subtracted, with qnty
   * read as thousandths. For example, a remainder of 0.750 minus positions of 200 and 100 gives
   * 0.450. Unlike the tap listings, this remainder is not clamped at zero.
   */
  public TareData getOpenedTare(Long purchaseId, Integer tap) {
    if (tap == null) return null;
    String sql;
    // вычисляем остаток исходя из оставшегося в базе за вычетом того, что было пробито в этом чеке
    if (purchaseId == null) {
      // если нужно просто получить открытую бутылку
      sql = "SELECT\n" +
        "t.mark_code,\n" +
        "t.date_insert,\n" +
        "t.product_item,\n" +
        "pos.name AS product_name,\n" +
        "t.tap,\n" +
        "t.alc_code,\n" +
        "t.tare_amount,\n" +
        "COALESCE(t.left_amount, t.tare_amount) AS left_amount,\n" +
        "pr.crpt_product_group,\n" +
        "t.date_insert,\n" +
        "pos.tare_expiration_date,\n" +
        "pos.expiration_duration\n" +
        "FROM ch_opened_tare t\n" +
        "INNER JOIN ch_position pos ON (pos.id = t.id_position)\n" +
        "LEFT JOIN cg_product pr ON (pr.item = t.product_item)\n" +
        "WHERE t.tap = " + tap + "\n" +
        "ORDER BY date_insert";
    } else {
      // если нужно получить для текущего чека, то нужно вычислить остаток исходя из того, сколько уже пробили в этом чеке
      sql = "SELECT\n" +
        "t.mark_code,\n" +
        "t.date_insert,\n" +
        "t.product_item,\n" +
        "pos.name AS product_name,\n" +
        "t.tap,\n" +
        "t.alc_code,\n" +
        "t.tare_amount,\n" +
        "COALESCE(t.left_amount, t.tare_amount) - SUM(COALESCE(p.qnty, 0)::DECIMAL(10,3)/1000) AS left_amount,\n" +
        "pr.crpt_product_group,\n" +
        "pos.tare_expiration_date,\n" +
        "pos.expiration_duration\n" +
        "FROM ch_opened_tare t\n" +
        "INNER JOIN ch_position pos ON (pos.id = t.id_position)\n" +
        "LEFT JOIN ch_position p ON (p.id_purchase = " + purchaseId + " AND p.item = t.product_item AND p.tap = t.tap)\n" +
        "LEFT JOIN cg_product pr ON (pr.item = t.product_item)\n" +
        "WHERE t.tap = " + tap + "\n" +
        "GROUP BY\n" +
        "t.mark_code,\n" +
        "t.date_insert,\n" +
        "t.product_item,\n" +
        "pos.name,\n" +
        "t.tap,\n" +
        "t.alc_code,\n" +
        "t.left_amount,\n" +
        "t.tare_amount,\n" +
        "pr.crpt_product_group,\n" +
        "pos.tare_expiration_date,\n" +
        "pos.expiration_duration\n" +
        "ORDER BY date_insert";
    }

    // Only the earliest row by date_insert is used. Amounts are multiplied by 1000 and truncated
    // by longValue, so 0.4505 becomes 450.
    try (ResultSet rs = dataTransport.executeSQLAndGet(sql)) {
      if (rs.next()) {
        return new TareData(
            rs.getTimestamp("date_insert").toLocalDateTime(),
            rs.getString("product_item"),
            rs.getString("product_name"),
            rs.getString("mark_code"),
            //храним остаток в граммах/миллилитрах
            rs.getBigDecimal("tare_amount").multiply(BigDecimal.valueOf(1000)).longValue(),
            rs.getBigDecimal("left_amount").multiply(BigDecimal.valueOf(1000)).longValue(),
            rs.getString("crpt_product_group"),
            getExpireDate(rs.getTimestamp("date_insert"), rs.getTimestamp("tare_expiration_date"), rs.getString("expiration_duration")));
      } else {
        return null;
      }
    } catch (SQLException e) {
      log.warn("Can't find opened tare for tap {}. {}.message is {}", tap, e.getClass().getSimpleName(), e.getMessage());
      return null;
    }
  }

  /**
   * Failures are logged only.
   */
  public void updateProductCrptGroup(String item, CRPTProductGroup group) {
    // A null group writes NULL into crpt_product_group for that item.
    try {
      dataTransport.execStatement("UPDATE cg_product SET crpt_product_group = ? WHERE item = ?", st -> {
        st.setString(1, group != null ? group.name() : null);
        st.setString(2, item);
      });
    } catch (SQLException e) {
      log.warn("Can't update crpt product group of product item {}. {}.message is {}", item, e.getClass().getSimpleName(), e.getMessage());
    }
  }

  /**
   * A null tap returns before any statement runs. The decrement never goes below zero, and the
   * following DELETE removes every row at or below zero on all taps, not only the one just
   * updated; the two statements commit separately.
   */
  public void updateOpenedTare(String item, Integer tap, BigDecimal saleAmount) {
    try {
      if (tap == null) return;
      dataTransport.execStatement("UPDATE ch_opened_tare SET left_amount = GREATEST(0, left_amount - ?)\n" +
        "WHERE product_item = ?\n" +
        "AND tap = ?", st -> {
        st.setBigDecimal(1, saleAmount);
        st.setString(2, item);
        st.setInt(3, tap);
      });
      //удаляем ту тару, которая не подлежит продаже
      dataTransport.execSQL("DELETE FROM ch_opened_tare WHERE left_amount <= 0");
    } catch (SQLException e) {
      log.warn("Can't update tare opened for product item {} and tap '{}'. {}.message is {}", item, tap, e.getClass().getSimpleName(), e.getMessage(), e);
    }
  }

  /**
   * A single UPDATE maps NDS_20 to NDS_22 and NDS_20_CALCULATED to NDS_22_CALCULATED using ids
   * from the Tax enum. Running it again changes nothing because no rows with the old ids remain,
   * and a failure is only logged.
   */
  public void switchTax22() {
    try {
      dataTransport.execSQL("UPDATE cg_product \n" +
        "SET tax = CASE\n" +
        "        WHEN tax=" + Tax.NDS_20.getId() + " THEN " + Tax.NDS_22.getId() + "\n" +
        "        WHEN tax=" + Tax.NDS_20_CALCULATED.getId() + " THEN " + Tax.NDS_22_CALCULATED.getId() + "\n" +
        "        ELSE tax\n" +
        "    END\n" +
        "WHERE tax in (" + Tax.NDS_20.getId() + ", " + Tax.NDS_20_CALCULATED.getId() + ")");
    } catch (SQLException e) {
      log.error("Can't switch tax. {}.Message is '{}'", e.getClass().getSimpleName(), e.getMessage());
    }
  }
}
