/*
 * Immutable carrier: the constructor sets all seven values once, and the getters return them
 * unchanged. ValidateMarkCodeScenario takes this type as its first type argument.
 */
package ru.vallera.viki.core.scenarios.purchase.products.marked;

import ru.cynelin.edo.ParsedExciseBarcode;
import ru.vallera.pos.fiscalprinter.ValidateInOISMMode;
import ru.vallera.pos.start.CRPTProductGroup;

/**
 * A marking code to check with the fiscal storage before sale or refund, with what the check
 * needs: quantity, partial content, measure tag, product group and OISM mode.
 */
public class ValidateMarkCodeParam {
	/**
	 * Holds the code already parsed into a ParsedExciseBarcode rather than as raw text.
	 */
	private final ParsedExciseBarcode markCode;
	/**
	 * A plain long: it is never null, and the class does no range check on it.
	 */
	private final long quantity;
	/**
	 * Boxed, so unlike measureTag it may be null when there is no partial content.
	 */
	private final Integer partialContent;
	private final int measureTag;
	private final CRPTProductGroup productGroup;
	private final ValidateInOISMMode validateInOISMMode;
	/**
	 * True marks a refund check and false marks a sale check; nothing else in the class depends on
	 * it.
	 */
	private final boolean refund;

	public ValidateMarkCodeParam(ParsedExciseBarcode markCode, long quantity, Integer partialContent, int measureTag,
			CRPTProductGroup productGroup, ValidateInOISMMode validateInOISMMode, boolean refund) {
		this.markCode = markCode;
		this.quantity = quantity;
		this.partialContent = partialContent;
		this.measureTag = measureTag;
		this.productGroup = productGroup;
		this.validateInOISMMode = validateInOISMMode;
		this.refund = refund;
	}

	public ParsedExciseBarcode getMarkCode() {
		return markCode;
	}

	public long getQuantity() {
		return quantity;
	}

	public Integer getPartialContent() {
		return partialContent;
	}

	public int getMeasureTag() {
		return measureTag;
	}

	public CRPTProductGroup getProductGroup() {
		return productGroup;
	}

	public ValidateInOISMMode getValidateInOISMMode() {
		return validateInOISMMode;
	}

	public boolean isRefund() {
		return refund;
	}
}
