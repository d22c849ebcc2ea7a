package ru.vallera.pos.catalog;

/**
 * Определяет параметры для поиска
 *
 */
public enum SearchType {

	NAME_LIKE("По\u00a0части\u00a0наименования", "наименованию"), ITEM("По\u00a0коду\u00a0товара"), ARTICLE("По\u00a0артикулу", "артикулу"), BARCODE("По\u00a0штрихкоду", "штрихкоду"), PRICE("По\u00a0цене", "цене"),
	ITEM_LIKE("По\u00a0части\u00a0кода"), ARTICLE_LIKE("По\u00a0части\u00a0артикула", "артикулу"), BARCODE_LIKE("По\u00a0части\u00a0штрихкода", "штрихкоду");

	private String description;
	private String hint;

	SearchType(String description, String hint){
		this.description = description;
		this.hint = hint;
	}

	SearchType(String description){
		// Constants built with a single argument, ITEM and ITEM_LIKE, get a null hint.
		this(description, null);
	}

	public String getDescription(){
		return description;
	}

	public String getHint() {
		return hint;
	}

}
