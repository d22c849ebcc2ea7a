/*
 * Adds product transport operations to the PostgreSQL DAO. Each one calls a stored database
 * function or a caller-supplied statement through runStatement or execStatement inherited from
 * PostgreSQLDAO. The two delete methods log and rethrow SQL errors, while the reset, mark and
 * try-count methods only log them, so their callers never see a failure. Batch methods pass the
 * product items as one varchar array parameter, so a whole list is handled in a single call.
 */
package ru.vallera.pos.catalog.service.finder;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;

import ru.cynelin.utils.time.StopTimer;

public abstract class PostgreSQLForTransport extends PostgreSQLDAO {
    
    /**
     * Each query wraps a function in SELECT so it runs through runStatement and returns a result
     * set, which the methods close without reading.
     */
    private static final String DELETE_PRODUCT_BY_REMOTE_ID = "SELECT fn_delete_kabinet_product(?)";
    
    private static final String DELETE_PRODUCT_BY_ERP_ID = "SELECT fn_delete_erp_product(?)";
    
    private static final String MARK_PRODUCTS_AS_SENT = "SELECT fn_mark_products_as_sent(?)";
    
    private static final String MARK_PRODUCTS_AS_SENT_ERP = "SELECT fn_mark_products_as_sent_erp(?)";
    
    private static final String INC_PRODUCTS_HUB_TRY_COUNT = "SELECT fn_inc_products_hub_try_count(?)";
    
    private static final String INC_PRODUCTS_ERP_TRY_COUNT = "SELECT fn_inc_products_erp_try_count(?)";

    public void deleteProductByRemoteId(String remoteId) throws Exception {
        log.debug("Delete product with remote id = '{}'", remoteId);
        // The result set is opened only to run the function and is closed by try-with-resources;
        // only the object itself is logged.
        try (ResultSet resultSet = runStatement(DELETE_PRODUCT_BY_REMOTE_ID, st -> st.setString(1, remoteId))) {
            log.debug("resultSet is {}", resultSet);
        } catch (SQLException e) {
            logSQLException("deleteProductByRemoteId()", e);
            throw e;
        }
    }

    public void deleteProductByErpId(String erpId) throws Exception {
        log.debug("Delete product with erp id = '{}'", erpId);
        // Same pattern as the remote id delete, calling the ERP delete function and rethrowing
        // after logging.
        try (ResultSet resultSet = runStatement(DELETE_PRODUCT_BY_ERP_ID, st -> st.setString(1, erpId))) {
            log.debug("resultSet is {}", resultSet);
        } catch (SQLException e) {
            logSQLException("deleteProductByErpId()", e);
            throw e;
        }
    }
    
    public void resetWrongSentProducts(String query) {
        try {
            StopTimer t = new StopTimer();
            // The query text comes from the caller and runs with no parameters, hence the empty
            // binder; the logged count is whatever execStatement returns, with elapsed time from
            // StopTimer.
            int count = execStatement(query, st -> {
            });
            log.debug("resetWrongSentProducts({}) update {} products in {}", query, count, t.getElapsedTimeAsString());
        } catch (SQLException sqle) {
            logSQLException("resetWrongSentProducts", sqle);
        }
    }
    
    /** Помечает продукты переданными в hub */
    public void markProductsAsSent(List<String> productItems) {
        // Errors stop here after logging, and the caller is not told the marking failed.
        try {
            try (ResultSet resultSet = runStatement(MARK_PRODUCTS_AS_SENT,
                    st -> st.setArray(1, createVarcharArray(productItems)))) {
                log.debug("resultSet is {}", resultSet);
            }
        } catch (SQLException sqle) {
            logSQLException("markProductsAsSent exception", sqle);
        }
    }
    
    /** Увеличивает число попыток передачи продукта в hub */
    public void incProductsHubTryCount(List<String> productItems) {
        // Same pattern as markProductsAsSent, calling fn_inc_products_hub_try_count with the
        // listed items.
        try {
            try (ResultSet resultSet = runStatement(INC_PRODUCTS_HUB_TRY_COUNT,
                    st -> st.setArray(1, createVarcharArray(productItems)))) {
                log.debug("resultSet is {}", resultSet);
            }
        } catch (SQLException sqle) {
            logSQLException("incProductsHubTryCount exception", sqle);
        }
    }
    
    /** Помечает продукты переданными в ERP */
    public void markProductsAsSentToErp(List<String> productItems) {
        // Same as markProductsAsSent but calls the ERP marking function, so hub and ERP status are
        // updated by separate calls.
        try {
            try (ResultSet resultSet = runStatement(MARK_PRODUCTS_AS_SENT_ERP,
                    st -> st.setArray(1, createVarcharArray(productItems)))) {
                log.debug("resultSet is {}", resultSet);
            }
        } catch (SQLException sqle) {
            logSQLException("markProductsAsSentToErp exception", sqle);
        }
    }
    
    /** Увеличивает число попыток передачи продукта в ERP */
    public void incProductsErpTryCount(List<String> productItems) {
        // Same pattern for the ERP try count: one array call, with errors only logged.
        try {
            try (ResultSet resultSet = runStatement(INC_PRODUCTS_ERP_TRY_COUNT,
                    st -> st.setArray(1, createVarcharArray(productItems)))) {
                log.debug("resultSet is {}", resultSet);
            }
        } catch (SQLException sqle) {
            logSQLException("incProductsErpTryCount exception", sqle);
        }
    }
    
}
