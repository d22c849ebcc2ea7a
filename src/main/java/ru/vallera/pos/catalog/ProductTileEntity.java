/*
 * A plain holder for what a quick tile needs about one product; its setters return the object so
 * it can be filled in one chain.
 */
package ru.vallera.pos.catalog;

/**
 * A product as a quick tile shows it: name, amount, price and image.
 */
public class ProductTileEntity {

	private String item;
	private String name;
	/**
	 * Price is a primitive, so a price that was never set reads as 0.
	 */
	private long price;
	/**
	 * Amount is a Long and, unlike price, may be null.
	 */
	private Long amount;
	private String remoteId;
	private String url;
	private String imageContent;

	public String getItem() {
		return item;
	}

	/**
	 * Returns this, so setItem(...).setName(...).setAmount(...) can be chained.
	 */
	public ProductTileEntity setItem(String item) {
		this.item = item;
		return this;
	}

	public String getName() {
		return name;
	}

	public ProductTileEntity setName(String name) {
		this.name = name;
		return this;
	}

	public long getPrice() {
		return price;
	}

	public Long getAmount() {
		return amount;
	}

	public ProductTileEntity setAmount(Long amount) {
		this.amount = amount;
		return this;
	}

	public ProductTileEntity setRemoteId(String remoteId) {
		this.remoteId = remoteId;
		return this;
	}

	public String getUrl() {
		return url;
	}

	public ProductTileEntity setUrl(String url) {
		this.url = url;
		return this;
	}

	public String getImageContent() {
		return imageContent;
	}

	public ProductTileEntity setImageContent(String imageContent) {
		this.imageContent = imageContent;
		return this;
	}
}
