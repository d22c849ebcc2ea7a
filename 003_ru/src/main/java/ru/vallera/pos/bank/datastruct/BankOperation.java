package ru.vallera.pos.bank.datastruct;

import java.io.Serializable;
import java.util.List;
import java.util.function.Supplier;

public class BankOperation implements Serializable {

	private String title;
	private Supplier<List<List<String>>> operation;

	public BankOperation(String title, Supplier<List<List<String>>> operation) {
		this.title = title;
		this.operation = operation;
	}

	public String getTitle() {
		return title;
	}

	/**
	 * Runs the supplier on every call; results are not cached.
	 */
	public List<List<String>> execute() {
		return operation.get();
	}

}
