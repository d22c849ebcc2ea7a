/*
 * Immutable product-search input built from a rests type and the alcCode and form2 of a rests
 * search result; all values are stored as given, nulls included.
 */
package ru.vallera.viki.core.scenarios.acceptance.egais.rests.search;

import ru.vallera.pos.egais.RestsType;

public class SearchProductParam {
	private final RestsType restsType;
	private final String alcCode;
	private final String form2;

	public SearchProductParam(RestsType restsType, String alcCode, String form2) {
		this.restsType = restsType;
		this.alcCode = alcCode;
		this.form2 = form2;
	}

	public RestsType getRestsType() {
		return restsType;
	}

	public String getAlcCode() {
		return alcCode;
	}

	public String getForm2() {
		return form2;
	}
}
