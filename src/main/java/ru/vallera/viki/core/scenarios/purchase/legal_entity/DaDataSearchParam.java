package ru.vallera.viki.core.scenarios.purchase.legal_entity;

import ru.vallera.pos.check.CheckService;

/**
 * Where a legal entity search is started from, with either the text to search or the check service
 * of the purchase.
 */
public class DaDataSearchParam {
	private final String currentPlace;
	private final String searchString;
	private final CheckService checkService;

	public DaDataSearchParam(String currentPlace, String searchString) {
		this.currentPlace = currentPlace;
		this.searchString = searchString;
		this.checkService = null;
	}

	public DaDataSearchParam(String currentPlace, CheckService checkService) {
		this.currentPlace = currentPlace;
		this.searchString = null;
		this.checkService = checkService;
	}

	public String getCurrentPlace() {
		return currentPlace;
	}

	public String getSearchString() {
		return searchString;
	}

	public CheckService getCheckService() {
		return checkService;
	}
}
