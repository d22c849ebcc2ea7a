/*
 * Keeps EGAIS stock balances for the warehouse and the sales room in database tables, together
 * with acts and their positions, producers and excise stamps, all through one JDBCMapperImpl. The
 * constructor registers the entity classes and type wrappers, then seeds one sync-state row for
 * each rests type. The two sync methods replace a whole rests table in one transaction: truncate,
 * map the incoming positions, upsert their distinct producers, insert the rows, then stamp the
 * sync time. Act, search and export methods read these tables and attach producers through
 * sub-selects on the producer reg id. Excise methods keep a table of stamps, each tied to an alc
 * code and a form 2.
 */
package ru.vallera.pos.egais.db.rests;

import java.math.BigDecimal;
import java.nio.file.Path;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.time.DateUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.vallera.pos.check.SaleAlcoholReportPosition;
import ru.vallera.pos.datasource.jdbc.JDBCMapper;
import ru.vallera.pos.datasource.jdbc.JDBCMapperGetter;
import ru.vallera.pos.datasource.jdbc.JDBCMapperImpl;
import ru.vallera.pos.datasource.jdbc.JDBCTypes;
import ru.vallera.pos.datasource.jdbc.TypeGetterSetter;
import ru.vallera.pos.egais.EgaisUtils;
import ru.vallera.pos.egais.EgaisWayBill;
import ru.vallera.pos.egais.RestsType;
import ru.vallera.pos.egais.documents.FLReplyType;
import ru.vallera.pos.egais.documents.FOType;
import ru.vallera.pos.egais.documents.OrgAddressTypeFOTS;
import ru.vallera.pos.egais.documents.OrgAddressTypeULFLReply;
import ru.vallera.pos.egais.documents.OrgInfoReplyV2;
import ru.vallera.pos.egais.documents.ProductInfoReplyV2;
import ru.vallera.pos.egais.documents.ProductType2;
import ru.vallera.pos.egais.documents.ShopPositionType;
import ru.vallera.pos.egais.documents.StockPositionType2;
import ru.vallera.pos.egais.documents.TSReplyType;
import ru.vallera.pos.egais.documents.ULReplyType;
import ru.vallera.pos.egais.documents.WbUnitType3;
import ru.vallera.pos.egais.exceptions.EgaisException;
import ru.vallera.pos.egais.rests.EgaisActType;
import ru.vallera.pos.egais.rests.EgaisProducer;
import ru.vallera.pos.egais.rests.EgaisProducerType;
import ru.vallera.pos.egais.rests.EgaisRestsAct;
import ru.vallera.pos.egais.rests.EgaisRestsActPosition;
import ru.vallera.pos.egais.rests.EgaisRestsDAO;
import ru.vallera.pos.egais.rests.EgaisUnitType;
import ru.vallera.pos.egais.rests.ExciseEntity;
import ru.vallera.pos.egais.rests.ProducerEntity;
import ru.vallera.pos.egais.rests.RestsActEntity;
import ru.vallera.pos.egais.rests.RestsActPositionEntity;
import ru.vallera.pos.egais.rests.SaleroomEntity;
import ru.vallera.pos.egais.rests.SearchProductResultItem;
import ru.vallera.pos.egais.rests.WarehouseEntity;
import ru.vallera.viki.lang.V;
import ru.cynelin.start.StartProductInfo;
import ru.cynelin.start.services.db.DBService;
import ru.cynelin.utils.time.DateConverters;
import ru.cynelin.utils.time.Now;
import ru.cynelin.utils.time.StopTimer;

/**
 * Every method works through the single mapper, which also holds the transaction state. Helpers
 * such as saveProducer, when called from a sync or an excise method, therefore run inside the
 * transaction the caller opened rather than opening their own.
 */
@SuppressWarnings({ "resource", "unchecked" })
public class EgaisRestsDAOImpl implements JDBCMapperGetter, EgaisRestsDAO {
    private final static Logger log = LoggerFactory.getLogger(EgaisRestsDAOImpl.class);

    // Built once in the constructor and handed out by getJDBCMapper, so outside callers share its
    // transaction state.
    private final JDBCMapperImpl mapper;

    public EgaisRestsDAOImpl(final DBService dbService) {
        mapper = new JDBCMapperImpl(dbService);
        // Registers the six entity classes this DAO reads and writes, so that the mapper's insert,
        // update, select and delete calls can map them.
        mapper.addEntities(ProducerEntity.class, WarehouseEntity.class, SaleroomEntity.class,
                ExciseEntity.class, RestsActEntity.class, RestsActPositionEntity.class);

        // java.util.Date values are written as a Timestamp, so the time of day is stored along
        // with the date, and null is written as a DATE null. On read the column is fetched with
        // getDate.
        JDBCTypes.addWrapper(Date.class, new TypeGetterSetter() {
            @Override public void set(PreparedStatement ps, int number, Object object) throws SQLException {
                if (object == null) {
                    ps.setNull(number, Types.DATE);
                } else {
                    ps.setTimestamp(number, new Timestamp(((Date) object).getTime()));
                }
            }

            @Override public Object get(ResultSet rs, String column, Class<?> paramType) throws SQLException {
                return (Date) rs.getDate(column);
            }
        });
        // A producer field is stored as its client reg id string, so rows refer to producers by
        // reg id. On read, the current result-set row is mapped to a ProducerEntity.
        JDBCTypes.addWrapper(ProducerEntity.class, new TypeGetterSetter() {
            @Override public void set(PreparedStatement ps, int number, Object object) throws SQLException {
                if (object == null) {
                    ps.setNull(number, Types.VARCHAR);
                } else {
                    ps.setString(number, ((ProducerEntity) object).getClientRegId());
                }
            }

            @Override public Object get(ResultSet rs, String column, Class<?> paramType) throws SQLException {
                return mapper.readObject(ProducerEntity.class, rs);
            }
        });
        // A position field is stored as its numeric id, with a BIGINT null when the position is
        // absent. On read, the current row is mapped to a RestsActPositionEntity.
        JDBCTypes.addWrapper(RestsActPositionEntity.class, new TypeGetterSetter() {
            @Override public void set(PreparedStatement ps, int number, Object object) throws SQLException {
                if (object == null) {
                    ps.setNull(number, Types.BIGINT);
                } else {
                    ps.setLong(number, ((RestsActPositionEntity) object).getId());
                }
            }

            @Override public Object get(ResultSet rs, String column, Class<?> paramType) throws SQLException {
                return mapper.readObject(RestsActPositionEntity.class, rs);
            }
        });
        // An act field is stored as its numeric id, which is how positions point at their act. On
        // read, the current row is mapped to a RestsActEntity.
        JDBCTypes.addWrapper(RestsActEntity.class, new TypeGetterSetter() {
            @Override public void set(PreparedStatement ps, int number, Object object) throws SQLException {
                if (object == null) {
                    ps.setNull(number, Types.BIGINT);
                } else {
                    ps.setLong(number, ((RestsActEntity) object).getId());
                }
            }

            @Override public Object get(ResultSet rs, String column, Class<?> paramType) throws SQLException {
                return mapper.readObject(RestsActEntity.class, rs);
            }
        });

        // make sure the sync state rows for both rests types exist
        mapper.startTransaction();
        // The NOT EXISTS guard lets this insert run on every construction without adding a second
        // row. The UPDATE ... WHERE type statements in the sync methods and in
        // setRequestRestsReplyId change nothing unless this row is present.
        mapper.execSQL("INSERT INTO vs_egais_rests(type, sync_time, replyid) \n" +
                "SELECT 'WAREHOUSE', NULL, NULL \n" +
                "WHERE NOT EXISTS (SELECT * FROM vs_egais_rests WHERE type = 'WAREHOUSE')");
        mapper.execSQL("INSERT INTO vs_egais_rests(type, sync_time, replyid) \n" +
                "SELECT 'SALESROOM', NULL, NULL \n" +
                "WHERE NOT EXISTS (SELECT * FROM vs_egais_rests WHERE type = 'SALESROOM')");
        mapper.commitTransaction();
    }

    // Returns the live mapper rather than a copy, so callers can run their own statements inside
    // or alongside this DAO's transactions.
    public JDBCMapper getJDBCMapper() {
        return mapper;
    }

    // Replaces the warehouse rests with the given list. Failures are logged and not rethrown, so
    // the caller gets no exception, and after a rollback the previous sync time is left in place.
    // An empty list still truncates the table and stamps a new sync time.
    @Override
    public void syncRestsWareHouse(final List<StockPositionType2> products) {
        final StopTimer timer = new StopTimer();
        log.trace("starting import WAREHOUSE products [size:{}] to database", products.size());
        try {
            mapper.startTransaction();
            log.trace("transaction started");

            mapper.execStatement("TRUNCATE TABLE vs_egais_rests_warehouse");
            log.trace("TABLE vs_egais_rests_warehouse has truncated {}", timer.getElapsedTimeAsStringAndRestart());

            // A position that fails to map comes back as null and is dropped here. One bad product
            // is therefore logged and left out instead of aborting the whole import.
            List<WarehouseEntity> items = products.stream()
                    .map(mapWarehouseEntity())
                    .filter(Objects::nonNull)
                    .collect(Collectors.toList());
            log.trace("map products {}", timer.getElapsedTimeAsStringAndRestart());

            // Producers are saved before the rest rows, so each inserted row's producer reg id
            // already has a producer row. Deduplication uses ProducerEntity equality, and
            // saveProducer skips null producers and blank reg ids.
            items.stream()
                    .map(WarehouseEntity::getProducer)
                    .distinct()
                    .forEach(this::saveProducer);
            log.trace("all producers has inserted {}", timer.getElapsedTimeAsStringAndRestart());

            items.forEach(mapper::insert);
            log.trace("all products has inserted to database {}", timer.getElapsedTimeAsStringAndRestart());

            // The sync time is cut down to the minute, so 14:37:52 is stored as 14:37:00. The
            // reply id is set to null, so getRequestRestsReplyId returns null for this type after
            // a successful import.
            mapper.executeUpdate("UPDATE vs_egais_rests SET replyId = null, sync_time = ? WHERE type = ?",
                    DateUtils.truncate(Calendar.getInstance(), Calendar.MINUTE).getTime(), RestsType.WAREHOUSE.name());
            log.trace("update synctime");

            mapper.commitTransaction();
            log.trace("transaction has commited");
        } catch (Exception e) {
            // The failure may come from startTransaction itself, so rollback is attempted only
            // when a transaction is actually open.
            if (mapper.isInTransaction()) {
                mapper.rollbackTransaction();
            }
            log.error("update rests for warehouse error", e);
        }
    }

    // Sales-room counterpart of syncRestsWareHouse: it replaces vs_egais_rests_saleroom and stamps
    // the SALESROOM row. Errors are logged and swallowed in the same way.
    @Override
    public void syncRestsSalesRoom(final List<ShopPositionType> products) {
        StopTimer timer = new StopTimer();
        log.trace("starting import SALESROOM products [size:{}] to database", products.size());
        try {
            mapper.startTransaction();
            log.trace("transaction started");

            // Restarting the timer here keeps the time spent in startTransaction out of the logged
            // truncate duration.
            timer.restart();
            mapper.execStatement("TRUNCATE TABLE vs_egais_rests_saleroom");
            log.trace("TABLE vs_egais_rests_saleroom has truncated {}", timer.getElapsedTimeAsStringAndRestart());

            // mapSaleroomEntity turns a missing quantity into zero, so every inserted sales-room
            // row has a quantity.
            List<SaleroomEntity> items = products.stream()
                    .map(mapSaleroomEntity())
                    .filter(Objects::nonNull)
                    .collect(Collectors.toList());
            log.trace("map products {}", timer.getElapsedTimeAsStringAndRestart());

            items.stream()
                    .map(SaleroomEntity::getProducer)
                    .distinct()
                    .forEach(this::saveProducer);
            log.trace("all producers has inserted {}", timer.getElapsedTimeAsStringAndRestart());

            items.forEach(mapper::insert);
            log.trace("all products has inserted to database {}", timer.getElapsedTimeAsStringAndRestart());

            // Same minute-truncated stamp as the warehouse sync, applied only to the SALESROOM
            // row.
            mapper.executeUpdate("UPDATE vs_egais_rests SET replyId = null, sync_time = ? WHERE type = ?",
                    DateUtils.truncate(Calendar.getInstance(), Calendar.MINUTE).getTime(), RestsType.SALESROOM.name());
            log.trace("update synctime");

            mapper.commitTransaction();
            log.trace("transaction has commited");
        } catch (Exception e) {
            if (mapper.isInTransaction()) {
                mapper.rollbackTransaction();
            }
            log.error("update rests for saleroom error", e);
        }
    }

    // Upserts a producer by client reg id: it inserts when no row has that reg id and updates
    // otherwise. A null producer or a blank reg id is ignored. Errors are only logged, so the
    // calling sync or act save carries on.
    @Override
    public void saveProducer(ProducerEntity producer) {
        if (producer == null || StringUtils.isBlank(producer.getClientRegId())) {
            return;
        }
        try {
            if (mapper.selectSingle(ProducerEntity.class, producer.getClientRegId()) == null) {
                mapper.insert(producer);
            } else {
                mapper.update(producer);
            }
        } catch (Exception e) {
            log.error("Unable to save organisation {}", producer, e);
        }
    }

    @Override
    public String getNextActNumber(String actType, String suffix) {
        return mapper.selectList("select act_number from vs_egais_rests_act where act_type like ?", actType + "%").stream()
                .mapToInt(s -> Integer.parseInt(StringUtils.substringBefore(s.toString(), "-")) + 1)
                .max()
                .orElse(1) + "-" + suffix;
    }

    @Override
    public void saveAct(RestsActEntity restsActEntity) {
        try {
            if (restsActEntity.getId() == null) {
                mapper.insert(restsActEntity);
                for (RestsActPositionEntity pos : restsActEntity.getPositions()) {
                    mapper.insert(pos);
                    saveProducer(pos.getProducer());
                }
            } else {
                mapper.update(restsActEntity);
            }
            saveProducer(restsActEntity.getConsignee());
        } catch (Exception e) {
            log.error("cannot save unsended packet: {}", restsActEntity, e);
        }
    }

    // Inserts the position, then copies the generated id back to the caller's object, so that
    // later updatePosition or deletePosition calls reach this row. The position's producer is
    // upserted afterwards.
    public void addPosition(EgaisRestsActPosition position) {
        RestsActPositionEntity pos = new RestsActPositionEntity(position);
        mapper.insert(pos);
        position.setId(pos.getId());
        saveProducer(pos.getProducer());
    }

    // Writes the position row through a fresh entity built from the domain object, so the
    // position's id must already be set, as addPosition does. Its producer is upserted as well.
    @Override
    public void updatePosition(EgaisRestsActPosition position) {
        RestsActPositionEntity pos = new RestsActPositionEntity(position);
        mapper.update(pos);
        saveProducer(pos.getProducer());
    }

    @Override
    public List<RestsActEntity> getAllRestsActs() {
        List<RestsActEntity> result = mapper.selectList(RestsActEntity.class);
        for (RestsActEntity actEntity : result) {
            EgaisActType type = EgaisActType.fromType(actEntity.getActType());
            // A consignee is loaded only for invoice act types. Any other type, or a type string
            // that EgaisActType.fromType does not know, leaves the consignee null.
            actEntity.setConsignee(type != null && type.isInvoice() ? mapper.selectSingleByCondition(ProducerEntity.class,
                    "where clientregid = (select consignee from vs_egais_rests_act where id = :Id)",
                    actEntity.getId()) : null);
            List<RestsActPositionEntity> positions = mapper.selectListByCondition(RestsActPositionEntity.class,
                    "WHERE id_act = :actId", actEntity.getId());
            for (RestsActPositionEntity pos : positions) {
                pos.setProducer(mapper.selectSingleByCondition(ProducerEntity.class,
                        "where clientregid = (select producer from vs_egais_rests_act_positions where id = :posId)",
                        pos.getId()));
                // Current balances are attached only to acts without a reply id. Warehouse-side
                // types also get the list of stamps held for the same alc code and form 2.
                if (actEntity.getReplyId() == null) {
                    EgaisActType egaisActType = EgaisActType.fromType(actEntity.getActType());
                    if (egaisActType != null) {
                        pos.setRestQuantity(getRests(egaisActType, pos.getAlcCode(), pos.getInformF2RegId()));
                        if (egaisActType.isWarehouse()) {
                            pos.setRestExciseBarcodes(getExcises(pos.getAlcCode(), pos.getInformF2RegId()));
                        }
                    }
                }
            }
            actEntity.getPositions().addAll(positions);
        }
        return result;
    }

    // Deletes through an entity rebuilt from the domain position, so the position's id must be
    // set.
    public void deletePosition(EgaisRestsActPosition position) {
        mapper.deleteFrom(new RestsActPositionEntity(position));
    }

    @Override
    public EgaisProducer getProducerByRegId(String producerRegId) {
        ProducerEntity producerEntity = mapper.selectSingleByCondition(ProducerEntity.class,
                "where clientregid = :producerRegId", producerRegId);
        return producerEntity != null ? new EgaisProducer()
                .setType(EgaisProducerType.valueOf(producerEntity.getType()))
                .setClientRegId(producerEntity.getClientRegId())
                .setInn(producerEntity.getInn())
                .setKpp(producerEntity.getKpp())
                .setFullName(producerEntity.getFullName())
                .setShortName(producerEntity.getShortName())
                .setCountry(producerEntity.getCountry())
                .setRegionCode(producerEntity.getRegionCode())
                .setAddress(producerEntity.getAddress())
                : null;
    }

    // The substring is wrapped as "%substring%" so it can match anywhere. Only fullname is matched
    // case-insensitively (ilike); reg id, INN and KPP use case-sensitive like. The ORs are grouped
    // in parentheses so the type filter applies to all of them. Types A and B add "AND
    // (producertype in ('A','B'))", and no types adds no filter. Results for which
    // EgaisProducer.of returns null are dropped.
    public Stream<EgaisProducer> searchProducer(String substring, int rowCount, EgaisProducerType... types) {
        String param = "%" + substring + "%";
        String typesFilter = types.length == 0 ? StringUtils.EMPTY
                : "AND (producertype in ('" + Stream.of(types).map(Enum::name).collect(Collectors.joining("','")) + "'))";
        return mapper.selectListByCondition(ProducerEntity.class, "where (clientregid like ?" +
                        " OR fullname ilike ?" +
                        " OR inn like ?" +
                        " OR kpp like ?" + ')' + typesFilter, param, param, param, param).stream()
                .map(EgaisProducer::of)
                .filter(Objects::nonNull);
    }

    @Override
    public void deleteAct(EgaisRestsAct act) {
        mapper.deleteFrom(RestsActEntity.class, "WHERE id = ?", act.getId());
    }

    // Reads the current balance for a position's alc code and form 2, using the rests table that
    // matches the act type.
    @Override
    public BigDecimal getRests(EgaisActType actType, EgaisRestsActPosition position) {
        return getRests(actType, position.getAlcCode(), position.getInformF2RegId());
    }

    // Warehouse-side act types read the warehouse table by alc code and form 2, and return zero
    // when form 2 is null, since warehouse rows are looked up by both. Sales-room types read by
    // alc code alone. Any other type, a null type or a missing row gives zero. For example,
    // WRITE_OFF_WAREHOUSE with a null form 2 gives zero without a query.
    private BigDecimal getRests(EgaisActType actType, String alcCode, String informF2RegId) {
        if (actType == null) {
            return BigDecimal.ZERO;
        }
        WarehouseEntity warehouseRest;
        SaleroomEntity saleroomRest;
        switch (actType) {
            case INVENTORY_WAREHOUSE:
            case RETURN_TO_SHIPPER:
            case INVOICE_FROM_ME:
            case WRITE_OFF_WAREHOUSE:
            case MOVE_TO_SALEROOM:
                if (informF2RegId == null) {
                    return BigDecimal.ZERO;
                }
                warehouseRest = mapper.selectSingleByCondition(WarehouseEntity.class,
                        "WHERE AlcCode = :alccode and InformF2RegId = :informF2RegId", alcCode, informF2RegId);
                return warehouseRest != null ? warehouseRest.getQuantity() : BigDecimal.ZERO;
            case INVENTORY:
            case WRITE_OFF_SALEROOM:
            case MOVE_FROM_SALEROOM:
                saleroomRest = mapper.selectSingleByCondition(SaleroomEntity.class,
                        "WHERE AlcCode = :alccode", alcCode);
                return saleroomRest != null ? saleroomRest.getQuantity() : BigDecimal.ZERO;
            default:
                return BigDecimal.ZERO;
        }
    }

    // Builds an act position from a sale report line, with packed or unpacked chosen by the keg
    // flag, and at most one stamp taken from the line. Only write-off acts are then enriched from
    // the rests tables. A blank alc code returns the unenriched position.
    @Override
    public EgaisRestsActPosition mapFromRests(EgaisRestsAct act, SaleAlcoholReportPosition position) {
        EgaisRestsActPosition result = new EgaisRestsActPosition(act)
                .setIdentity(null)
                .setAlcCode(StringUtils.trimToEmpty(position.getAlcCode()))
                .setUnitType(position.isKeg() ? EgaisUnitType.UNPACKED : EgaisUnitType.PACKED)
                .setProductType(ProductType2.АП.value())
                .setFullName(position.getName())
                .setShortName(position.getName())
                .setAlcVolume(position.getAlcoholicContent())
                .setCapacity(position.getVolume())
                .setProductVCode(position.getVCode())
                .setQuantity(position.getAmount())
                .setPrice(position.getPrice())
                .setProducer(position.getProducer())
                .setInformF2RegId(position.getForm2())
                .setExciseBarcodes(position.getExciseBarcode() != null ?
                        Collections.singletonList(position.getExciseBarcode()) :
                        Collections.emptyList());
        if (StringUtils.isEmpty(position.getAlcCode())) {
            return result;
        }
        ProducerEntity wbProducer = null;
        // For a sales-room write-off, the producer and the balance come from the row whose alc
        // code matches. If there is no such row, the rest quantity stays unset.
        if (act.getActType() == EgaisActType.WRITE_OFF_SALEROOM) {
            wbProducer = mapper.selectSingleByCondition(ProducerEntity.class,
                    "where clientregid = (select producer from vs_egais_rests_saleroom where alccode = :alccode)",
                    position.getAlcCode());
            SaleroomEntity wbPos = mapper.selectSingleByCondition(SaleroomEntity.class,
                    "WHERE AlcCode = ?", position.getAlcCode());
            if (wbPos != null) {
                result.setRestQuantity(wbPos.getQuantity());
            }
        } else if (act.getActType() == EgaisActType.WRITE_OFF_WAREHOUSE) {
            // Warehouse rows can share an alc code across form 2 values, so the producer
            // sub-select takes one row with limit 1.
            wbProducer = mapper.selectSingleByCondition(ProducerEntity.class,
                    "where clientregid = (select producer from vs_egais_rests_warehouse where alccode = :alccode limit 1)",
                    position.getAlcCode());
            // Only warehouse rows that can cover the requested amount are kept. The quantity, form
            // 1 and a missing form 2 are filled in only when exactly one row qualifies. For
            // example, rows of 2 and 10 with an amount of 5 leave only the 10 row, so it is used.
            // Rows of 6 and 10 both qualify, so nothing is filled.
            List<WarehouseEntity> data = mapper.selectListByCondition(WarehouseEntity.class,
                    "WHERE AlcCode = ?", position.getAlcCode()).stream()
                    .filter(sr -> sr.getQuantity().compareTo(position.getAmount()) >= 0)
                    .collect(Collectors.toList());
            if (data.size() == 1) {
                WarehouseEntity wbPos = data.get(0);
                result.setRestQuantity(wbPos.getQuantity()).setInformF1RegId(wbPos.getInformF1RegId());
                if (result.getInformF2RegId() == null && wbPos.getInformF2RegId() != null) {
                    result.setInformF2RegId(wbPos.getInformF2RegId());
                }
            }
        }
        // A producer found in the rests replaces the one copied from the report line. When none is
        // found, the report's producer is kept.
        if (wbProducer != null) {
            result.setProducer(EgaisProducer.of(wbProducer));
        }
        return result;
    }

    @Override
    public LocalDateTime getRestsLastSyncTime() {
        Date date = (Date) mapper.selectSingle("SELECT sync_time FROM vs_egais_rests WHERE type = ?", RestsType.SALESROOM.name());
        if (date == null) {
            date = (Date) mapper.selectSingle("SELECT sync_time FROM vs_egais_rests WHERE type = ?", RestsType.WAREHOUSE.name());
        }
        return DateConverters.toLocalDateTime(date);
    }

    @Override
    public String getRequestRestsReplyId(RestsType restsType) {
        return (String) mapper.selectSingle("SELECT replyId FROM vs_egais_rests WHERE type = ?", restsType.name());
    }

    @Override
    public void setRequestRestsReplyId(RestsType restsType, String replyId) {
        mapper.executeUpdate("UPDATE vs_egais_rests SET replyId = ? WHERE type = ?", replyId, restsType.name());
    }

    @Override
    public Path excelExportRest(Path path) throws Exception {
        RestExcelExport report = new RestExcelExport(StartProductInfo.getInstance().getShortVersionWithProductName(), path);
        report.addWarehouseSheet();
        mapper.selectList(WarehouseEntity.class).forEach(r -> {
            ProducerEntity producer = mapper.selectSingleByCondition(ProducerEntity.class,
                    "where clientregid = (select producer from vs_egais_rests_warehouse where AlcCode = :AlcCode and InformF2RegId = :InformF2RegId)",
                    r.getAlcCode(), r.getInformF2RegId());
            report.addRecord(r, producer);
        });
        report.addSaleroomSheet();
        mapper.selectList(SaleroomEntity.class).forEach(r -> {
            ProducerEntity producer = mapper.selectSingleByCondition(ProducerEntity.class,
                    "where clientregid = (select producer from vs_egais_rests_saleroom where AlcCode = :AlcCode)",
                    r.getAlcCode());
            report.addRecord(r, producer);
        });
        if (report.getRecordCount() <= 0) {
            throw new Exception(V.L("Export.EmptyProducts"));
        }
        LocalDateTime date = getRestsLastSyncTime();
        LocalDateTime syncDate = date != null ? getRestsLastSyncTime() : Now.localDateTime();
        return report.store(path, "rests-" + syncDate.format(DateTimeFormatter.ofPattern("yyyyMMdd_HHmm")) + ".xlsx");
    }

    // An empty substring returns an empty list at once. A null type searches both tables, with
    // rowCount used as a LIMIT on each table, so up to twice rowCount items can come back. The
    // fullname match is case-insensitive and the alc code match is case-sensitive. Each hit gets
    // its producer attached, and duplicates are removed by SearchProductResultItem equality.
    public List<SearchProductResultItem> search(RestsType restsType, String substring, int rowCount) {
        if (StringUtils.isEmpty(substring)) {
            return Collections.emptyList();
        }
        List<SearchProductResultItem> result = new ArrayList<>();
        final String param = '%' + substring + '%';
        if (restsType == null || restsType == RestsType.WAREHOUSE) {
            mapper.selectList(WarehouseEntity.class, "SELECT " +
                    "alccode, informf1regid, informf2regid, quantity, " +
                    "unittype, producttype, fullname, shortname, alcvolume, capacity, productvcode, producer " +
                    "FROM vs_egais_rests_warehouse WHERE " +
                    "fullname ILIKE ? OR " +
                    "AlcCode LIKE ? " +
                    "LIMIT " + rowCount, param, param)
                    .forEach(item -> {
                        mapWarehouseEntityProducer(item);
                        result.add(new SearchProductResultItem(RestsType.WAREHOUSE, item));
                    });
        }
        if (restsType == null || restsType == RestsType.SALESROOM) {
            mapper.selectList(SaleroomEntity.class, "SELECT " +
                    "alccode, quantity, " +
                    "unittype, producttype, fullname, shortname, alcvolume, capacity, productvcode, producer " +
                    "FROM vs_egais_rests_saleroom WHERE " +
                    "fullname ILIKE ? OR " +
                    "AlcCode LIKE ? " +
                    "LIMIT " + rowCount, param, param)
                    .forEach(item -> {
                        mapSalesRoomEntityProducer(item);
                        result.add(new SearchProductResultItem(RestsType.SALESROOM, item));
                    });
        }
        return result.stream().distinct().collect(Collectors.toList());
    }

    // Exact alc code lookup. The form 2 filter applies only to the warehouse table, and the
    // parameter array matches the number of placeholders: one value without form 2, two with it. A
    // null type searches both tables.
    public List<SearchProductResultItem> searchByAlcCode(RestsType restsType, String alcCode, String form2) {
        if (StringUtils.isEmpty(alcCode)) {
            return Collections.emptyList();
        }
        List<SearchProductResultItem> result = new ArrayList<>();
        if (restsType == null || restsType == RestsType.WAREHOUSE) {
            mapper.selectListByCondition(WarehouseEntity.class,
                    "WHERE AlcCode = ?" + (form2 != null ? " AND informf2regid = ?" : ""),
                    form2 != null ? new Object[]{alcCode, form2} : new Object[]{alcCode})
                    .forEach(entity -> {
                        mapWarehouseEntityProducer(entity);
                        result.add(new SearchProductResultItem(RestsType.WAREHOUSE, entity));
                    });
        }
        if (restsType == null || restsType == RestsType.SALESROOM) {
            mapper.selectListByCondition(SaleroomEntity.class,
                    "WHERE AlcCode = ?", alcCode)
                    .forEach(entity -> {
                        mapSalesRoomEntityProducer(entity);
                        result.add(new SearchProductResultItem(RestsType.SALESROOM, entity));
                    });
        }
        return result.stream().distinct().collect(Collectors.toList());
    }

    // Exact alc code lookup over each of the given places, without a form 2 filter.
    public List<SearchProductResultItem> searchByAlcCode(Set<RestsType> restsTypes, String alcCode) {
        // A null element in the set would search both tables, and distinct removes the overlap.
        return restsTypes.stream().flatMap(restsType -> searchByAlcCode(restsType, alcCode, null).stream())
                .distinct().collect(Collectors.toList());
    }

    // Any type other than WAREHOUSE, including null, reads the sales-room table. A null isExcise
    // keeps every row. true or false keeps only the rows whose product v-code EgaisUtils.isExcise
    // classifies the same way.
    public List<EgaisRestsActPosition> allRestsToAct(RestsType restsType, Boolean isExcise) {
        Stream<EgaisRestsActPosition> resultStream;
        if (restsType == RestsType.WAREHOUSE) {
            resultStream = mapper.selectList(WarehouseEntity.class).stream()
                    .map(row -> new EgaisRestsActPosition(mapWarehouseEntityProducer(row)));
        } else {
            resultStream = mapper.selectList(SaleroomEntity.class).stream()
                    .map(row -> new EgaisRestsActPosition(mapSalesRoomEntityProducer(row)));
        }
        if (isExcise != null) {
            resultStream = resultStream.filter(e -> EgaisUtils.isExcise(e.getProductVCode()) == isExcise);
        }
        return resultStream.collect(Collectors.toList());
    }

    // Runs the database function fn_move_all_to_saleroom in its own transaction. A failure rolls
    // back, is logged, and is rethrown as an EgaisException.
    public void moveRestsForInventory() throws EgaisException {
        try {
            mapper.startTransaction();
            mapper.selectSingle("SELECT fn_move_all_to_saleroom()");
            mapper.commitTransaction();
        } catch (Exception e) {
            if (mapper.isInTransaction()) {
                mapper.rollbackTransaction();
            }
            log.error("move items from warehouse to salesroom error", e);
            throw new EgaisException("Ошибка изменения остатков склада и торгового зала");
        }
    }

    @Override
    public void saveWayBillActExcises(EgaisWayBill wayBill) {
        try {
            log.debug("Save excises by WayBill № {} (FormB: {})", wayBill.getNumber(), wayBill.getWBRegId());
            mapper.startTransaction();
            wayBill.getPositions().values().forEach(pos -> {
                if (pos.isExcise()) {
                    List<String> excises = pos.getScannedExciseBarcodes().isEmpty() ?
                            pos.getExciseBarcodes() : pos.getScannedExciseBarcodes();
                    excises.forEach(excise -> {
                        ExciseEntity found = mapper.selectSingle(ExciseEntity.class, excise);
                        if (found == null) {
                            mapper.insert(new ExciseEntity(excise, pos.getProductAlcCode(), pos.getInformBRegId()));
                            log.debug("Insert excise {} for AlcoCode {} and Form2 {}", excise, pos.getProductAlcCode(), pos.getInformBRegId());
                        } else {
                            // An existing stamp keeps its alc code and its form 2. The waybill's
                            // form B reg id is used only when the stored form 2 is null.
                            String form2 = ObjectUtils.defaultIfNull(found.getForm2(), pos.getInformBRegId());
                            mapper.update(new ExciseEntity(excise, found.getAlcCode(), form2));
                            log.warn("Excise {} already exists on rests and will be updated with for AlcoCode {} and Form2 {}",
                                    excise, found.getAlcCode(), form2);
                        }
                    });
                }
            });
            mapper.commitTransaction();
        } catch (Exception e) {
            if (mapper.isInTransaction()) {
                mapper.rollbackTransaction();
            }
            log.error("save excises to rests by WayBill № {} (FormB: {}) error", wayBill.getNumber(), wayBill.getWBRegId(), e);
            throw new EgaisException("Ошибка сохранения остатков акцизных марок");
        }
    }

    @Override
    public void saveRestsActExcises(EgaisRestsAct act) {
        try {
            log.debug("Save excises by {} № {}", act.getActType().getType(), act.getNumber());
            mapper.startTransaction();
            act.getPositions().values().forEach(pos -> {
                pos.getExciseBarcodes().forEach(excise -> {
                    ExciseEntity found = mapper.selectSingle(ExciseEntity.class, excise);
                    if (act.isChargeOn()) {
                        if (found == null) {
                            mapper.insert(new ExciseEntity(excise, pos.getAlcCode(), pos.getInformF2RegId()));
                            log.debug("Insert excise {} for AlcoCode {}", excise, pos.getAlcCode());
                        } else {
                            // As with waybills, a stored form 2 wins, and the position's form 2
                            // fills it only when it is null.
                            String form2 = ObjectUtils.defaultIfNull(found.getForm2(), pos.getInformF2RegId());
                            mapper.update(new ExciseEntity(excise, found.getAlcCode(), form2));
                            log.warn("Excise {} already exists on rests and will be updated with AlcoCode {} and Form2 {}",
                                    excise, pos.getAlcCode(), form2);
                        }
                    } else {
                        if (found != null) {
                            mapper.deleteFrom(new ExciseEntity(excise, pos.getAlcCode(), pos.getInformF2RegId()));
                            log.debug("Delete excise {} for AlcoCode {}", excise, pos.getAlcCode());
                        } else {
                            log.warn("Excise {} has absent in rests", excise);
                        }
                    }
                });
            });
            mapper.commitTransaction();
        } catch (Exception e) {
            if (mapper.isInTransaction()) {
                mapper.rollbackTransaction();
            }
            log.error("save excises to rests by {} № {} error", act.getActType().getType(), act.getNumber(), e);
            throw new EgaisException("Ошибка сохранения остатков акцизных марок");
        }
    }

    @Override
    public void saveExcises(String alcoCode, String form2, List<String> excises) {
        try {
            mapper.startTransaction();
            for (String excise : excises) {
                mapper.deleteFrom(ExciseEntity.class, "WHERE excise = ?", excise);
                mapper.insert(new ExciseEntity(excise, alcoCode, form2));
            }
            mapper.commitTransaction();
        } catch (Exception e) {
            mapper.rollbackTransaction();
        }
    }

    @Override
    public void saveExcise(ExciseEntity exciseEntity, boolean insert) {
        try {
            log.debug("Save excise {}", exciseEntity);
            mapper.startTransaction();
            ExciseEntity found = mapper.selectSingle(ExciseEntity.class, exciseEntity.getExcise());
            if (insert) {
                if (found == null) {
                    mapper.insert(exciseEntity);
                    log.debug("Insert excise {} for AlcoCode {} and Form2 {}", exciseEntity.getExcise(), exciseEntity.getAlcCode(), exciseEntity.getForm2());
                } else {
                    log.warn("Excise {} for AlcoCode {} and Form2 {} already exists on rests", found.getExcise(), found.getAlcCode(), found.getForm2());
                }
            } else {
                if (found != null) {
                    mapper.deleteFrom(found);
                    log.debug("Delete excise {} for AlcoCode {} and Form2 {} from rests", found.getExcise(), found.getAlcCode(), found.getForm2());
                } else {
                    log.warn("Excise {} has absent in rests", exciseEntity.getExcise());
                }
            }
            mapper.commitTransaction();
        } catch (Exception e) {
            if (mapper.isInTransaction()) {
                mapper.rollbackTransaction();
            }
            log.error("save excise {} to rests error", exciseEntity, e);
            throw new EgaisException("Ошибка сохранения остатков акцизных марок");
        }
    }

    // A null form 2 is matched with IS NULL, because an "= NULL" comparison in SQL matches no row.
    public List<String> getExcises(String alcCode, String form2) {
        List<ExciseEntity> data = form2 != null
                ? mapper.selectListByCondition(ExciseEntity.class, "WHERE alccode = :alccode AND form2 = :form2", alcCode, form2)
                : mapper.selectListByCondition(ExciseEntity.class, "WHERE alccode = :alccode AND form2 IS NULL", alcCode);
        return data.stream().map(ExciseEntity::getExcise).collect(Collectors.toList());
    }

    @Override
    public String getAlcoCode(String exciseBarcode) {
        ExciseEntity exciseEntity = mapper.selectSingle(ExciseEntity.class, exciseBarcode);
        return exciseEntity != null ? exciseEntity.getAlcCode() : null;
    }

    // Fills the producer by looking up the rests row with the same alc code and form 2. It returns
    // the same entity so it can be used inside stream map calls.
    private WarehouseEntity mapWarehouseEntityProducer(WarehouseEntity entity) {
        entity.setProducer(mapper.selectSingleByCondition(ProducerEntity.class,
                "where clientregid = (select producer from vs_egais_rests_warehouse where alccode = :alccode and InformF2RegId = :InformF2RegId)",
                entity.getAlcCode(), entity.getInformF2RegId()));
        return entity;
    }

    // Sales-room version of the producer fill-in: it looks up by alc code only and returns the
    // same entity.
    private SaleroomEntity mapSalesRoomEntityProducer(SaleroomEntity entity) {
        entity.setProducer(mapper.selectSingleByCondition(ProducerEntity.class,
                "where clientregid = (select producer from vs_egais_rests_saleroom where alccode = :alccode)",
                entity.getAlcCode()));
        return entity;
    }

    // Missing alcohol volume and capacity become zero, a missing product type becomes АП, and a
    // missing unit type becomes PACKED. The quantity is copied as given. Any exception is logged
    // with the product's details and turns the position into null, which the sync then drops.
    private Function<StockPositionType2, WarehouseEntity> mapWarehouseEntity() {
        return pos -> {
            try {
                final ProductInfoReplyV2 product = pos.getProduct();
                final WarehouseEntity entity = new WarehouseEntity();
                entity.setAlcCode(product.getAlcCode())
                        .setInformF1RegId(pos.getInformF1RegId())
                        .setInformF2RegId(pos.getInformF2RegId())
                        .setQuantity(pos.getQuantity())
                        .setFullName(product.getFullName())
                        .setShortName(product.getShortName())
                        .setAlcVolume(product.getAlcVolume() != null ? product.getAlcVolume() : BigDecimal.ZERO)
                        .setCapacity(product.getCapacity() != null ? product.getCapacity() : BigDecimal.ZERO)
                        .setProductType(product.getType() != null ? product.getType().value() : ProductType2.АП.value())
                        .setUnitType(product.getUnitType()!=null?product.getUnitType().value():WbUnitType3.PACKED.value())
                        .setProductVCode(product.getProductVCode())
                        .setProducer(getProducerEntity(product.getProducer()));
                return entity;
            } catch (Exception e) {
                log.error("error map to WarehouseEntity {} AlcCode:[{}] Form2:[{}] quantity:[{}]",
                        pos.getProduct().getFullName(), pos.getProduct().getAlcCode(), pos.getInformF2RegId(),
                        pos.getQuantity(), e);
                return null;
            }
        };
    }

    // Same defaults as the warehouse mapping, plus a null quantity becomes zero. Form ids are not
    // set here.
    private Function<ShopPositionType, SaleroomEntity> mapSaleroomEntity() {
        return pos -> {
            try {
                final ProductInfoReplyV2 product = pos.getProduct();
                final SaleroomEntity entity = new SaleroomEntity();
                entity.setAlcCode(product.getAlcCode())
                        .setQuantity(pos.getQuantity() != null ? pos.getQuantity() : BigDecimal.ZERO)
                        .setFullName(product.getFullName())
                        .setShortName(product.getShortName())
                        .setAlcVolume(product.getAlcVolume() != null ? product.getAlcVolume() : BigDecimal.ZERO)
                        .setCapacity(product.getCapacity() != null ? product.getCapacity() : BigDecimal.ZERO)
                        .setProductType(product.getType() != null ? product.getType().value() : ProductType2.АП.value())
                        .setUnitType(product.getUnitType()!=null?product.getUnitType().value():WbUnitType3.PACKED.value())
                        .setProductVCode(product.getProductVCode())
                        .setProducer(getProducerEntity(product.getProducer()));
                return entity;
            } catch (Exception e) {
                log.error("error map to SaleroomEntity {} AlcCode:[{}] quantity:[{}]",
                        pos.getProduct().getFullName(), pos.getProduct().getAlcCode(), pos.getQuantity(), e);
                return null;
            }
        };
    }

    // Takes the first non-null of UL, FL, FO and TS in that order and tags the producer with that
    // letter pair. If none is set, the entity has no reg id, so saveProducer skips it. A null
    // argument or any other exception is logged and gives null.
    private ProducerEntity getProducerEntity(OrgInfoReplyV2 pos_producer) {
        try {
            ProducerEntity producer = new ProducerEntity();
            if (pos_producer.getUL() != null) {
                ULReplyType data = pos_producer.getUL();
                OrgAddressTypeULFLReply address = data.getAddress();
                producer.setClientRegId(data.getClientRegId())
                        .setType("UL")
                        .setInn(data.getINN())
                        .setKpp(data.getKPP())
                        .setFullName(data.getFullName())
                        .setShortName(data.getShortName());
                if (address != null) {
                    producer.setCountry(address.getCountry())
                            .setRegionCode(address.getRegionCode())
                            .setAddress(address.getDescription());
                    // When the address has no region code, it falls back to the first two
                    // characters of the KPP, so "123456789" gives "12", or to "00" when there is
                    // no KPP. This happens only when an address is present.
                    if (StringUtils.isEmpty(producer.getRegionCode())) {
                        producer.setRegionCode(StringUtils.isNotEmpty(producer.getKpp())
                                ? StringUtils.substring(producer.getKpp(), 0, 2) : "00");
                    }
                }
            } else if (pos_producer.getFL() != null) {
                FLReplyType data = pos_producer.getFL();
                OrgAddressTypeULFLReply address = data.getAddress();
                producer.setClientRegId(data.getClientRegId())
                        .setType("FL")
                        .setInn(data.getINN())
                        .setFullName(data.getFullName())
                        .setShortName(data.getShortName());
                if (address != null) {
                    producer.setCountry(address.getCountry())
                            .setRegionCode(address.getRegionCode())
                            .setAddress(address.getDescription());
                    if (StringUtils.isEmpty(producer.getRegionCode())) {
                        producer.setRegionCode(StringUtils.isNotEmpty(producer.getKpp())
                                ? StringUtils.substring(producer.getKpp(), 0, 2) : "00");
                    }
                }
            } else if (pos_producer.getFO() != null) {
                FOType data = pos_producer.getFO();
                OrgAddressTypeFOTS address = data.getAddress();
                producer.setClientRegId(data.getClientRegId())
                        .setType("FO")
                        .setFullName(data.getFullName())
                        .setShortName(data.getShortName());
                if (address != null) {
                    producer.setCountry(data.getAddress().getCountry())
                            .setAddress(data.getAddress().getDescription());
                }
            } else if (pos_producer.getTS() != null) {
                TSReplyType data = pos_producer.getTS();
                OrgAddressTypeFOTS address = data.getAddress();
                // A TS producer's INN field carries the TSNUM value, or an empty string when TSNUM
                // is absent.
                producer.setClientRegId(data.getClientRegId())
                        .setType("TS")
                        .setInn(data.getTSNUM() != null ? data.getTSNUM().getValue() : "")
                        .setFullName(data.getFullName())
                        .setShortName(data.getShortName());
                if (address != null) {
                    producer.setCountry(data.getAddress().getCountry())
                            .setAddress(data.getAddress().getDescription());
                }
            }
            return producer;
        } catch (Exception e) {
            log.error("error map Producer", e);
        }
        return null;
    }
}
