/*
 * Runs a callback inside a Spring transaction in four shapes: with or without the
 * TransactionStatus, and with or without a result.
 */
package ru.cynelin.start.services.db;

import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;

import org.springframework.transaction.TransactionStatus;

public interface SimpleTransactionTemplate {
	void inTransaction(Consumer<TransactionStatus> action);

	void voidTransaction(Runnable action);

	<T> T getInTransaction(Function<TransactionStatus, T> action);

	<T> T inTransaction(Supplier<T> action);
}
