/*
 * Runs product synchronization actions as PostgreSQL function calls through the cached-statement
 * path of PostgreSQLDAO. Each method binds one parameter, either a string id or a varchar array
 * built from a list of ids. It then runs a SELECT of the function and closes the result without
 * reading it. The delete methods log SQL errors and rethrow them. The marking, counting and reset
 * methods log them and return normally, so their callers never see the failure.
 */
package ru.vallera.pos.catalog.service.finder;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;

import ru.cynelin.utils.time.StopTimer;

/** методы для работы с PostgreSQL на транспорте */
public abstract class PostgreSQLForTransport extends PostgreSQLDAO{

    /**
     * Functions are called via SELECT because runStatement uses executeQuery, which requires the
     * statement to return a result set.
     */
    private static final String DELETE_PRODUCT_BY_REMOTE_ID =  "SELECT fn_delete_kabinet_product(?)";
    private static final String DELETE_PRODUCT_BY_ERP_ID =  "SELECT fn_delete_erp_product(?)";
    private static final String DELETE_PRODUCT_LIKE_ERP_ID =  "SELECT fn_delete_erp_product_like(?)";
    private static final String MARK_PRODUCTS_AS_SENT = "SELECT fn_mark_products_as_sent(?)";
    private static final String MARK_PRODUCTS_AS_SENT_ERP = "SELECT fn_mark_products_as_sent_erp(?)";
    private static final String INC_PRODUCTS_HUB_TRY_COUNT = "SELECT fn_inc_products_hub_try_count(?)";
    private static final String INC_PRODUCTS_ERP_TRY_COUNT = "SELECT fn_inc_products_erp_try_count(?)";

    public void deleteProductByRemoteId(String remoteId) throws Exception {
        log.debug("Delete product with remote id = '{}'", remoteId);
        // The returned rows are never read; try-with-resources closes the result set while the
        // cached statement stays open for the next call.
        try (ResultSet resultSet = runStatement(DELETE_PRODUCT_BY_REMOTE_ID, st -> st.setString(1, remoteId))) {
            log.debug("resultSet is {}", resultSet);
        } catch (SQLException sqle) {
            logSQLException("deleteProductByRemoteId()", sqle);
            // Rethrown after logging, so callers see the failure, unlike the list-based methods
            // below.
            throw sqle;
        }
    }

    public void deleteProductByErpId(String erpId) throws Exception {
        log.debug("Delete product with erp id = '{}'", erpId);
        try (ResultSet resultSet = runStatement(DELETE_PRODUCT_BY_ERP_ID, st -> st.setString(1, erpId))) {
            log.debug("resultSet is {}", resultSet);
        } catch (SQLException sqle) {
            logSQLException("deleteProductByErpId()", sqle);
            throw sqle;
        }
    }

    public void deleteProductLikeErpId(String erpId) throws Exception {
        log.debug("Delete product with erp id like '{}'", erpId);
        // Passes erpId unchanged; no wildcard characters are added here.
        try (ResultSet resultSet = runStatement(DELETE_PRODUCT_LIKE_ERP_ID, st -> st.setString(1, erpId))) {
            log.debug("resultSet is {}", resultSet);
        } catch (SQLException sqle) {
            logSQLException("deleteProductByErpId()", sqle);
            throw sqle;
        }
    }

    /** исполняет переданный запрос сброса товаров и логирует число изменённых строк */
    public void resetWrongSentProducts(String query) {
        try {
            StopTimer t = new StopTimer();
            // The setter does nothing, so the query must contain no placeholders. execStatement
            // caches the statement and then closes it after the update.
            int count = execStatement(query, st -> {});
            // Logs the affected row count and the time StopTimer measured since just before the
            // update.
            log.debug("resetWrongSentProducts({}) update {} products in {}", query, count, t.getElapsedTimeAsString());
        } catch (SQLException sqle) {
            logSQLException("resetWrongSentProducts", sqle);
        }
    }

    /** установка признака отправки товаров */
    public void markProductsAsSent(List<String> productItems) {
        // The list becomes a varchar array bound as the single parameter, and an empty list sends
        // an empty array. A null list throws NullPointerException, which this catch does not
        // handle.
        try (ResultSet resultSet = runStatement(MARK_PRODUCTS_AS_SENT, st -> st.setArray(1, createVarcharArray(productItems)))) {
            log.debug("resultSet is {}", resultSet);
        } catch (SQLException sqle) {
            // Swallowed after logging, so the caller cannot tell whether the flag was set.
            logSQLException("markProductsAsSent exception", sqle);
        }
    }

    /** увеличение счетчика попыток для hub */
    public void incProductsHubTryCount(List<String> productItems) {
        // Same single-array call as markProductsAsSent, with errors likewise logged and swallowed.
        try (ResultSet resultSet = runStatement(INC_PRODUCTS_HUB_TRY_COUNT, st -> st.setArray(1, createVarcharArray(productItems)))) {
            log.debug("resultSet is {}", resultSet);
        } catch (SQLException sqle) {
            logSQLException("incProductsHubTryCount exception", sqle);
        }
    }

    /** установка признака отправки товаров в ERP */
    public void markProductsAsSentToErp(List<String> productItems) {
        // Same pattern, calling the ERP variant of the sent-flag function.
        try (ResultSet resultSet = runStatement(MARK_PRODUCTS_AS_SENT_ERP, st -> st.setArray(1, createVarcharArray(productItems)))) {
            log.debug("resultSet is {}", resultSet);
        } catch (SQLException sqle) {
            logSQLException("markProductsAsSent exception", sqle);
        }
    }

    /** увеличение счетчика попыток для ERP */
    public void incProductsErpTryCount(List<String> productItems) {
        // Same pattern, calling the ERP try-count function; a failure only produces a log entry.
        try (ResultSet resultSet = runStatement(INC_PRODUCTS_ERP_TRY_COUNT, st -> st.setArray(1, createVarcharArray(productItems)))) {
            log.debug("resultSet is {}", resultSet);
        } catch (SQLException sqle) {
            logSQLException("incProductsHubTryCount exception", sqle);
        }
    }

}
