/*
 * Holds a scheme code paired with a goods or group code. validate() only checks the goods or group
 * code: it must be non-null and at most 20 characters. The scheme code is not checked.
 */
package ru.vallera.pos.catalog.service.start.atolparser.types;

import ru.vallera.pos.catalog.service.start.CatalogParserException;

public class WaresParamsParsed implements ParsedDataType {
	
	private Long schemeCode;	
	private String goodsOrGroupCode;
	
	public WaresParamsParsed(Long schemeCode, String goodsOrGroupCode) {
		this.schemeCode = schemeCode;
		this.goodsOrGroupCode = goodsOrGroupCode;
	}
	
	public void setGoodsOrGroupCode(String goodsOrGroupCode) {
		this.goodsOrGroupCode = goodsOrGroupCode;
	}

	public String getGoodsOrGroupCode() {
		return goodsOrGroupCode;
	}

	public Long getSchemeCode() {
		return schemeCode;
	}

	public void setSchemeCode(Long schemeCode) {
		this.schemeCode = schemeCode;
	}

	@Override
	public void validate() {
		if(getGoodsOrGroupCode() == null) {
			throw new CatalogParserException("Goods o group with null code");
		}
		// A code of exactly 20 characters passes.
		if(getGoodsOrGroupCode().length() > 20) {
			throw new CatalogParserException("Goods or group code longer 20 chars");
		}	
	}
	
	
}
