package ru.vallera.pos.check;

/**
 * Способы добавления товара и приоритеты обновления
 */
public enum InsertType {
	/**
	 * Отсканирован
	 */
	Scanner('S', 0), 
	/**
	 * Добавлен вручную
	 */
	Hand('H', 4),  
	/**
	 * Добавлена через меню
	 */
	Menu('M', 5), 
	/**
	 * Добавлена из справочника
	 */
	Directory('D', 5), 
	/**
	 * Добавлен с помощью ввода кода товара с клавиатуры
	 */
	BarcodeByHand('B', 4),
	/**
	 * Добавлена из справочника по вводу цены с помощью клавиатуры
	 */
	DirectoryByPrice('P', 2),
	/**
	 * Быстрая клавиша
	 */
	Key('K', 0),
	/**
	 * Вводом цены с помощью клавиатуры
	 */
	ByPrice('P', 2),
	/**
	 * Добавлена через кабинет
	 */
	Kabinet('A', 3),
	/**
	 * Артикул
	 */
	Article('I', 1),
	
	/**
	 * Ручной ввод
	 */
	Manual('C', 1);
	
	/**
	 * The symbol belongs to a shared enum constant, so changing it affects every user for the rest
	 * of the run.
	 */
	public void setSymbol(char symbol) {
		this.symbol = symbol;
	}

	public char getSymbol(){
		return symbol;
	}

	/**
	 * The symbol is not unique. DirectoryByPrice and ByPrice both use 'P', so a symbol alone
	 * cannot identify the constant.
	 */
	private char symbol;

	/** Вернет true если добавлено сканером или вводом штрихкода вручную */
	public boolean isByBarcode() {
		return this == Scanner || this == BarcodeByHand;
	}

	/** Вернет true если добавлено вручную по артикулу */
	public boolean isByArticle() {
		return this == Article;
	}

	/**
	 * Значение приоритета обновления.
	 */
	private final int priority;

	InsertType(char symbol, int priority) {
		setSymbol(symbol);
		this.priority = priority;
	}

	/**
	 * Получение значения приоритета обновления.
	 * @return Значение приоритета обновления, */
	public int getPriority() {
		return priority;
	}
}
