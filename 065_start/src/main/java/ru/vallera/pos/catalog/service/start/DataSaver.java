/*
 * Runs catalog imports against the database under one lock. Each import clears the import tables,
 * runs a caller-supplied processor, applies the result through the savers or a database function,
 * clears the tables again and reloads the measure cache. The three savers are given this instance
 * when they are built. The SQL helpers go through the shared dataTransport and rethrow
 * SQLException as RuntimeException. dataTransport and transportConnection are filled only by their
 * setters, so both must be set before any SQL or import method runs.
 */
package ru.vallera.pos.catalog.service.start;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Collections;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.locks.ReentrantLock;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.vallera.pos.catalog.handlers.MeasureEntityCache;
import ru.vallera.pos.catalog.service.finder.PostgreSQLForTransport;
import ru.vallera.pos.catalog.service.start.savers.BarcodeSaver;
import ru.vallera.pos.catalog.service.start.savers.GoodsGroupSaver;
import ru.vallera.pos.catalog.service.start.savers.GoodsSaver;
import ru.vallera.pos.start.loyal.StartDiscountActionVO;
import ru.vallera.pos.start.loyal.StartLoyalService;
import ru.cynelin.utils.time.StopTimer;

public class DataSaver {
    private static final Logger log = LoggerFactory.getLogger(DataSaver.class);
    
    private PostgreSQLForTransport dataTransport;
    private Connection transportConnection;
    private final GoodsSaver goodsSaver;
    private final GoodsGroupSaver goodsGroupSaver;
    private final BarcodeSaver barcodeSaver;
    /**
     * Guards the import methods and the ERP and kabinet product deletes so that these run one at a
     * time.
     */
    private final ReentrantLock lock = new ReentrantLock();
    private final StartLoyalService loyalty;

    /**
     * Each saver gets a reference to this object here, while the transport fields are still null;
     * the setters fill them in later.
     */
    public DataSaver(StartLoyalService startLoyalService) {
        loyalty = startLoyalService;
        goodsSaver = new GoodsSaver(this);
        goodsGroupSaver = new GoodsGroupSaver(this);
        barcodeSaver = new BarcodeSaver(this);
    }

    /**
     * Delegates to the transport and returns its int result; processSQL logs that number next to
     * its message.
     */
    public int execSQLAndReturn(String sql) throws RuntimeException{
        try {
            return dataTransport.execSQLAndReturn(sql);
        } catch (SQLException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Wraps the name as a call with no arguments, so fn_truncate_import_tables becomes SELECT
     * fn_truncate_import_tables(), and logs the elapsed time on both success and failure. The
     * statement is closed by try-with-resources, but the connection taken from the transport is
     * left open.
     */
    private void runVoidFunction(String procedure) throws RuntimeException{
    	StopTimer timer = new StopTimer();
    	final String sql = "SELECT " + procedure + "()";
    	try(Statement stmt = dataTransport.getConnection().createStatement()) {
    		stmt.executeQuery(sql);
    		log.debug("stmt.executeQuery({}) complete in {}", sql, timer.getElapsedTimeAsStringAndRestart());
    	} catch (SQLException e) {
    		log.error("stmt.executeQuery({}) error in {}. Error: {}", sql, timer.getElapsedTimeAsStringAndRestart(), e.getMessage());
    		throw new RuntimeException(String.format("Can't execute query \"SELECT %s()\": %s", procedure, e.getMessage()), e);
    	}
    }

    /**
     * The caller passes the function call text with exactly one placeholder, such as a name
     * followed by (?), and the boolean is bound to that first parameter.
     */
    public void runVoidFunctionWithParam(String sql, boolean param) throws RuntimeException{
        try(PreparedStatement stmt = dataTransport.getConnection().prepareStatement("SELECT " + sql)) {
            stmt.setBoolean(1, param);
            stmt.execute();
        } catch (SQLException e) {
            throw new RuntimeException(e);
        }
    }

    public void execSQL(String sql) throws RuntimeException{
        try {
            dataTransport.execSQL(sql);
        } catch (SQLException e) {
            throw new RuntimeException(e);
        }
    }

    public void processSQL(String logMessage, String sql) {
        log.debug("{} ({})", logMessage, execSQLAndReturn(sql));
    }

    public Connection getTransportConnection() {
        return transportConnection;
    }

    public void setTransportConnection(Connection transportConnection) {
        this.transportConnection = transportConnection;
    }

    public PostgreSQLForTransport getDataTransport() {
        return dataTransport;
    }

    public void setDataTransport(PostgreSQLForTransport dataTransport) {
        this.dataTransport = dataTransport;
    }

    GoodsSaver getGoodsSaver() {
        return goodsSaver;
    }

    private GoodsGroupSaver getGoodsGroupSaver() {
        return goodsGroupSaver;
    }

    private BarcodeSaver getBarcodeSaver() {
        return barcodeSaver;
    }

    private void clearImportTables() {
		runVoidFunction("fn_truncate_import_tables");
	}

    /**
     * Applies a parsed 1C result in a fixed order: groups, then alcocode deletions, goods and
     * barcodes, each step using the handler's delete-all flag and delete lists. Discount actions
     * go to the loyalty service only when the set is non-empty, and that call is timed.
     */
    private void saveResult1S(GoodsFileHandler result){
        getGoodsGroupSaver().importGroups();
        getGoodsSaver().deleteRequiredAlcocodes(result.isNeedToDeleteAllAlcocodes(), result.getAlcocodesToDeleteByGoodsCode(), result.getAlcocodesToDeleteByAlcocode());
        getGoodsSaver().importGoods(result.isNeedToDeleteAllGoods(), result.getGoodsToDelete());
        getBarcodeSaver().importBarcodes(result.isNeedToDeleteAllBarcodes(), result.getBarcodesToDeleteByGoodsCode(), result.getBarcodesToDeleteByGoodsCodeAndBarcode());
        Set<StartDiscountActionVO> discountsToSave = result.getDiscountsToSave();
        if (!discountsToSave.isEmpty()) {
            StopTimer timer = new StopTimer();
            log.debug("Start to loyalty.saveDiscountActions. Count is {}", discountsToSave.size());
            loyalty.saveDiscountActions(discountsToSave);
            log.debug("loyalty.saveDiscountActions complete in {}", timer.getElapsedTimeAsStringAndRestart());
        }
    }

    /**
     * Clearing before the processor runs removes rows left by an earlier run that threw before its
     * second clear. If any step throws, the later steps are skipped and only the lock is released.
     */
    public void importFrom1s(Callable<GoodsFileHandler> processor) throws Exception {
        lock.lock();
        try {
            clearImportTables();
            GoodsFileHandler handler = processor.call();
            log.debug("processor.call() complete");
            saveResult1S(handler);
            clearImportTables();
            MeasureEntityCache.load(transportConnection);
        } finally {
            lock.unlock();
        }
    }
    
    /**
     * Same sequence as importFrom1s, except that the loaded rows are applied by the database
     * function import_products_egais instead of the Java savers.
     */
    public void importFromEgais(Callable<Void> processor) throws Exception {
    	lock.lock();
    	try {
    		clearImportTables();
    		processor.call();
    		runVoidFunction("import_products_egais");
    		clearImportTables();
    		MeasureEntityCache.load(transportConnection);
    	} finally {
    		lock.unlock();
    	}
    }
    
    /**
     * Imports groups through the group saver, then runs the named database function. The name is
     * given without parentheses, because runVoidFunction appends them.
     */
    public void importWithVoid(Callable<Void> processor, String importSQLFunction) throws Exception {
        lock.lock();
        try {
            clearImportTables();
            processor.call();
            getGoodsGroupSaver().importGroups();
            runVoidFunction(importSQLFunction);
            clearImportTables();
            MeasureEntityCache.load(transportConnection);
        } finally {
            lock.unlock();
        }
    }

    /**
     * Takes the lock only around the processor: no import tables are cleared and the measure cache
     * is not reloaded.
     */
    public void importDiscountsWithVoid(Callable<Void> processor) throws Exception {
        lock.lock();
        try {
            processor.call();
        } finally {
            lock.unlock();
        }
    }

    /**
     * Deletes by barcode alone: the goods-code set is empty and the single barcode goes in the
     * second set. Unlike the import methods, this method and removeProduct do not take the lock.
     */
    public void removeBarcodes(String barcode) {
        getBarcodeSaver().deleteRequiredBarcodes(Collections.emptySet(), Collections.singleton(barcode));
    }
    
    public void removeProduct(String item) {
        getBarcodeSaver().deleteProduct(item);
    }

    public void deleteKabinetProduct(String remoteId) throws Exception {
        lock.lock();
        try {
            dataTransport.deleteProductByRemoteId(remoteId);
        } finally {
            lock.unlock();
        }
    }

    public void deleteErpProduct(String erpId) throws Exception {
        lock.lock();
        try {
            dataTransport.deleteProductByErpId(erpId);
        } finally {
            lock.unlock();
        }
    }
}
