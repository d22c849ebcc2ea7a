/*
 * Mutable tile edit outcome holding a name and an amount; both start null, and the setters return
 * this so calls chain.
 */
package ru.vallera.viki.core.scenarios.catalog;

public class EditTileResult {

	private String tileName;
	private Long tileAmount;

	public String getTileName() {
		return tileName;
	}

	public EditTileResult setTileName(String tileName) {
		this.tileName = tileName;
		return this;
	}

	public Long getTileAmount() {
		return tileAmount;
	}

	public EditTileResult setTileAmount(Long tileAmount) {
		this.tileAmount = tileAmount;
		return this;
	}
}
