/*
 * Extends TileData with a product item, a price, a remote id and a URL. Its setters, including the
 * overridden ones, return TileProduct, so chained calls keep the subclass type.
 */
package ru.vallera.viki.gwt.core.client.dto;

public class TileProduct extends TileData {

	private String item;

	private long price;

	/**
	 * Separate from the amount field in TileData; getAmount and setAmount here read and write only
	 * this field.
	 */
	private Long amount;

	private String remoteId;
	private String url;

	public String getItem() {
		return item;
	}

	public TileProduct setItem(String item) {
		this.item = item;
		return this;
	}

	public long getPrice() {
		return price;
	}

	public TileProduct setPrice(long price) {
		this.price = price;
		return this;
	}

	@Override
	public Long getAmount() {
		return amount;
	}

	@Override
	public TileProduct setAmount(Long amount) {
		this.amount = amount;
		return this;
	}

	@Override
	public TileProduct setImageBase64(String imageBase64) {
		super.setImageBase64(imageBase64);
		return this;
	}

	@Override
	public TileProduct setName(String name) {
		super.setName(name);
		return this;
	}

	@Override
	public String toString() {
		return "Product{" +
				"name='" + getName() + '\'' +
				"price='" + getPrice() + '\'' +
				"amount='" + getAmount() + '\'' +
				", item='" + item + '\'' +
				(getImageBase64() != null ? ", withImage" : "") +
				'}';
	}

	/**
	 * Two products are equal when their item strings are equal. Name, price, amount and the other
	 * fields do not count, and hashCode also uses only item.
	 */
	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (o == null || getClass() != o.getClass()) return false;

		TileProduct product = (TileProduct) o;

		return item.equals(product.item);
	}

	@Override
	public int hashCode() {
		return item.hashCode();
	}

	public String getRemoteId() {
		return remoteId;
	}

	public TileProduct setRemoteId(String remoteId) {
		this.remoteId = remoteId;
		return this;
	}

	public String getUrl() {
		return url;
	}

	public TileProduct setUrl(String url) {
		this.url = url;
		return this;
	}
}
