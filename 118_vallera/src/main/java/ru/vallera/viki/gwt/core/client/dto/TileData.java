/*
 * Holds the data for one tile: a name, an optional amount, an optional image as a Base64 string, a
 * read-only flag for the amount and a precision value. It is serializable for GWT RPC, and its
 * setters return this for chaining.
 */
package ru.vallera.viki.gwt.core.client.dto;

import com.google.gwt.user.client.rpc.IsSerializable;

public class TileData implements IsSerializable {

	/**
	 * One shared instance, visible within the package, with every field at its default value.
	 */
	static final TileData EMPTY_TILE = new TileData();

	private String name;
	private Long amount;
	private String imageBase64;
	private boolean amountReadOnly;
	private double precision;

	public String getName() {
		return name;
	}

	public TileData setName(String name) {
		this.name = name;
		return this;
	}

	/**
	 * Reports the image only as a withImage marker instead of printing the Base64 text.
	 */
	@Override
	public String toString() {
		return "Product{" +
				"name='" + name + '\'' +
				"amount='" + amount + '\'' +
				(imageBase64 != null ? ", withImage" : "") +
				'}';
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		return o != null && getClass() == o.getClass();
	}

	public String getImageBase64() {
		return imageBase64;
	}

	public TileData setImageBase64(String imageBase64) {
		this.imageBase64 = imageBase64;
		return this;
	}

	public Long getAmount() {
		return amount;
	}

	public TileData setAmount(Long amount) {
		this.amount = amount;
		return this;
	}

	public TileData setAmountReadOnly(boolean amountReadOnly) {
		this.amountReadOnly = amountReadOnly;
		return this;
	}

	public boolean isAmountReadOnly() {
		return amountReadOnly;
	}

	public TileData setPrecision(double precision) {
		this.precision = precision;
		return this;
	}

	public double getPrecision() {
		return precision;
	}
}
