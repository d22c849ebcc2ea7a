/*
 * Immutable rests search input: a rests type plus an optional search string, which is null when
 * the one-argument constructor is used.
 */
package ru.vallera.viki.core.scenarios.acceptance.egais.rests.search;

import org.apache.commons.lang3.StringUtils;

import ru.vallera.pos.egais.RestsType;

public class SearchParams {
	private final RestsType restsType;
	private final String searchString;

	public SearchParams(RestsType restsType) {
		this(restsType, null);
	}

	public SearchParams(RestsType restsType, String searchString) {
		this.restsType = restsType;
		// Blank input is stored as null: "  milk " becomes "milk" and "   " becomes null.
		this.searchString = StringUtils.trimToNull(searchString);
	}

	public RestsType getRestsType() {
		return restsType;
	}

	public String getSearchString() {
		return searchString;
	}
}
