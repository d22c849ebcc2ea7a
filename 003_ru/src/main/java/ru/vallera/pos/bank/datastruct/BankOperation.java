/*
 * Pairs a title with a function that runs the operation, passing its progress to a listener and
 * returning rows of strings.
 */
package ru.vallera.pos.bank.datastruct;

import java.io.Serializable;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;

public class BankOperation implements Serializable {

	private String title;
	private Function<Consumer<String>, List<List<String>>> operation;

	public BankOperation(String title, Supplier<List<List<String>>> operation) {
		this.title = title;
		// The supplier form ignores the listener, so it reports no progress.
		this.operation = listener -> operation.get();
	}

	/**
	 * An operation that reports its progress to the listener it is run with.
	 */
	public BankOperation(String title, Function<Consumer<String>, List<List<String>>> operation) {
		this.title = title;
		this.operation = operation;
	}

	public String getTitle() {
		return title;
	}

	public List<List<String>> execute() {
		// Passes a listener that drops every message.
		return execute(s -> {});
	}

	public List<List<String>> execute(Consumer<String> listener) {
		return operation.apply(listener);
	}

}
