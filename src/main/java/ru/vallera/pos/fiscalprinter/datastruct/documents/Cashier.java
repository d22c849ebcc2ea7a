/*
 * Holds the name, tabNum and inn of a cashier, either copied once from a CashierInterface user or
 * set through the setters.
 */
package ru.vallera.pos.fiscalprinter.datastruct.documents;

import java.io.Serializable;

import ru.vallera.pos.user.CashierInterface;

/**
 * The cashier named on a fiscal document.
 */
public class Cashier implements CashierInterface, Serializable {

	private static final long serialVersionUID = 1L;

	private String name;
	private String tabNum;
	private String inn;

	public Cashier() {
	}

	/**
	 * A null user leaves all three fields null instead of failing.
	 */
	public Cashier(CashierInterface user) {
		if (user != null) {
			name = user.getName();
			tabNum = user.getTabNum();
			inn = user.getInn();
		}
	}

	/**
	 * Builds a new object on each call, so a caller may change it without touching the shared
	 * default user.
	 */
	public static Cashier getDefault() {
		return new Cashier(CashierInterface.DEFAULT_USER);
	}

	@Override
	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	@Override
	public String getTabNum() {
		return tabNum;
	}

	public void setTabNum(String tabNum) {
		this.tabNum = tabNum;
	}

	@Override
	public String getInn() {
		return inn;
	}

	public void setInn(String inn) {
		this.inn = inn;
	}

	@Override
	public String toString() {
		// makeToString is the interface's default method, and AtolUtils.cashiers2String uses this
		// text for logging.
		return makeToString();
	}
}
