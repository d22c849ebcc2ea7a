package ru.vallera.pos.expirable;

import java.time.Period;
import java.util.function.Predicate;

import ru.cynelin.utils.time.Now;

/**
 * A document expires when its date is older than the cut-off period back from today.
 */
public class ExpireDocumentChecker {

	private final Period cutOffPeriod;

	public ExpireDocumentChecker(Period cutOffPeriod) {
		this.cutOffPeriod = cutOffPeriod;
	}

	public boolean isExpired(ExpirableDocument document) {
		return document.getDocumentDate() != null && document.getDocumentDate().isBefore(Now.localDate().minus(cutOffPeriod));
	}

	public Predicate<ExpirableDocument> isExpired() {
		return this::isExpired;
	}
}
