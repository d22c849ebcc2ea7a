/*
 * Collects transaction slips under a localized name, with the ribbon width and the font and width
 * used for slip lines. getSortedSlips orders the stored list by creation time.
 */
package ru.vallera.pos.fiscalprinter.datastruct.documents;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import ru.vallera.pos.fiscalprinter.Font;

public class SlipsContainer {

	private static final Comparator<TransactionData> TRANSACTION_DATA_COMPARATOR =
			Comparator.comparing(TransactionData::getCreateTime);

	private String localizedName;
	/**
	 * Used when no width is set; setRibbonWidth and setDefaultWidth both overwrite it.
	 */
	private int ribbonWidth = 40;
	private List<TransactionData> slips = new ArrayList<>();
	/** font and width (in its characters) of the slip lines */
	private Font slipFont = Font.DEFAULT;
	private int slipWidth;

	public SlipsContainer(String localizedName) {
		this.localizedName = localizedName;
	}

	public String getLocalizedName() {
		return localizedName;
	}

	public void setLocalizedName(String localizedName) {
		this.localizedName = localizedName;
	}

	public List<TransactionData> getSlips() {
		return slips;
	}

	/**
	 * Sorts the stored list in place and returns it, so the order seen later through getSlips
	 * changes too.
	 */
	public List<TransactionData> getSortedSlips() {
		slips.sort(TRANSACTION_DATA_COMPARATOR);
		return slips;
	}

	public void setSlips(List<TransactionData> slips) {
		this.slips = slips;
	}

	public void add(TransactionData data) {
		getSlips().add(data);
	}

	public int getRibbonWidth() {
		return ribbonWidth;
	}

	public void setRibbonWidth(int ribbonWidth) {
		this.ribbonWidth = ribbonWidth;
	}

	/**
	 * Width of the header lines, in the default font.
	 */
	public void setDefaultWidth(int defaultWidth) {
		// Writes the same field as setRibbonWidth; the two setters are interchangeable.
		setRibbonWidth(defaultWidth);
	}

	public Font getSlipFont() {
		return slipFont;
	}

	public void setSlipFont(Font slipFont) {
		this.slipFont = slipFont;
	}

	public void setSlipWidth(int slipWidth) {
		this.slipWidth = slipWidth;
	}
}
