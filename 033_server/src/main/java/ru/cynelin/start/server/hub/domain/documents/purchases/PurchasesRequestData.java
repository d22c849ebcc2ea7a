/*
 * Holds the purchases sent in a purchases request. Each holder becomes a PurchaseData once, at
 * construction, and the list keeps the order of the input.
 */
package ru.cynelin.start.server.hub.domain.documents.purchases;

import java.util.List;
import java.util.stream.Collectors;

import ru.cynelin.domain.BaseRequestData;

class PurchasesRequestData implements BaseRequestData {

	private static final long serialVersionUID = 9021187738935750318L;

	private final List<PurchaseData> purchases;

	PurchasesRequestData(List<PurchaseHolder> purchases, boolean optionInfoActivated) {
		this.purchases = purchases
				.stream()
				.map(p -> new PurchaseData(p, optionInfoActivated))
				.collect(Collectors.toList());
	}

}
