/*
 * Adapts a Spring TransactionTemplate over a DataSourceTransactionManager to lambda-friendly
 * methods. Each method runs its action in one transaction on the given DataSource. The transaction
 * commits when the action returns and rolls back when it throws a runtime exception. The two
 * generic methods return the action's result.
 */
package ru.cynelin.start.services.db;

import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;

import javax.sql.DataSource;

import org.springframework.jdbc.datasource.DataSourceTransactionManager;
import org.springframework.transaction.TransactionStatus;
import org.springframework.transaction.support.TransactionCallbackWithoutResult;
import org.springframework.transaction.support.TransactionTemplate;

/**
 *
 * Обертка транзакционности
 *
 */
public class SimpleTransactionTemplateImpl implements SimpleTransactionTemplate {
    private final TransactionTemplate tt;

    public SimpleTransactionTemplateImpl(DataSource ds) {
        // The transaction covers only JDBC work that gets its connection through Spring from this
        // same DataSource, such as the templates in DBHandlerImpl.
        tt = new TransactionTemplate(new DataSourceTransactionManager(ds));
    }

    public void inTransaction(Consumer<TransactionStatus> action) {
        tt.execute(new TransactionCallbackWithoutResult() {
            @Override
            protected void doInTransactionWithoutResult(TransactionStatus status) {
                action.accept(status);
            }
        });
    }

    @Override
    public void voidTransaction(Runnable action) {
        tt.execute(new TransactionCallbackWithoutResult() {
            @Override
            protected void doInTransactionWithoutResult(TransactionStatus status) {
                action.run();
            }
        });
    }

    public <T> T getInTransaction(Function<TransactionStatus, T> action) {
        // The method reference adapts the Function to Spring's TransactionCallback, handing it the
        // TransactionStatus.
        return tt.execute(action::apply);
    }

    public <T> T inTransaction(Supplier<T> action) {
        return tt.execute((s)-> action.get());
    }
}
