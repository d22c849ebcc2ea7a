package ru.vallera.pos.prismabridge.packets;

import ru.vallera.pos.check.PositionEntity;
import ru.vallera.pos.check.PurchaseEntity;
import ru.vallera.pos.currency.CurrencyUtil;

/**
 * Пакет, отправляемый при каких-либо действиях с позицией. В зависимости от
 * способа,
 * которым добавленна позиция в чек и/или действия с позицией возникает разный
 * тип операции.
 */
public class PositionStatePacket extends DefaultPacket {

	static final long POSITION_ADD = 6;
	static final long POSITION_ADD_ON_ARTICLE = 65;
	static final long POSITION_ADD_ON_BARCODE_BY_HAND = 66;
	static final long POSITION_ADD_BY_SCANNER = 67;
	static final long POSITION_ADD_FROM_DIRECTORY = 68;
	static final long POSITION_ADD_FROM_DIRECTORY_ON_PRICE = 69;
	static final long POSITION_CANCEL = 9;
	static final long POSITION_CHANGE_QUANTITY = 12;
	static final long POSITION_CHANGE_PRICE = 15;
	static final long POSITION_DELETE = 18;
	static final long POSITION_ADD_AUTO = 90;
	static final long POSITION_EXCISE_CANCEL = 89;
	static final long ATTEMPING_SALE_DENITED_GOODS = 70;

	/**
	 * The DIRECTORY field is true for a sale (1) and false for a return (0).
	 */
	private static final boolean OPERATION_TYPE_SALE = true;
	private static final boolean OPERATION_TYPE_RETURN = false;

	private static final long POSITION_CHANGE_QUANTITY_DENIDED = 11;
	private final long mode;
	private final boolean operationType;
	private long currentCheckSum;

	/**
	 * Instances are made through the static factories, which fix mode and operation type.
	 */
	protected PositionStatePacket(long mode, boolean operationType) {
		this.mode = mode;
		this.operationType = operationType;
	}

	/*
	 * Поле DIRECTORY. Вид операции: 1, продажа 0, возврат
	 */
	public boolean getOperationType() {
		return operationType;
	}

	/*
	 * Поле MODE. Вид действия с позицией
	 */
	@Override
	public long getMode() {
		return mode;
	}

	/**
	 * Создает пакет для добавленной позиции; вид действия зависит от способа
	 * добавления позиции (по умолчанию POSITION_ADD)
	 * 
	 * @param position
	 *            - позиция
	 * @param purchase
	 * @return - объект пакета
	 */
	public static PositionStatePacket createPositionAddPacket(PositionEntity position, PurchaseEntity purchase) {
		long mode = POSITION_ADD;
		// Insert types not listed keep POSITION_ADD, and this switch never picks
		// POSITION_ADD_ON_ARTICLE. A null insert type throws NullPointerException.
		switch (position.getInsertType()) {
		case BarcodeByHand:
			mode = POSITION_ADD_ON_BARCODE_BY_HAND;
			break;
		case Scanner:
			mode = POSITION_ADD_BY_SCANNER;
			break;
		case Directory:
			mode = POSITION_ADD_FROM_DIRECTORY;
			break;
		case DirectoryByPrice:
			mode = POSITION_ADD_FROM_DIRECTORY_ON_PRICE;
			break;
		default:
			break;
		}

		// A refund check gives the return operation type.
		PositionStatePacket instance = new PositionStatePacket(mode, !purchase.isRefund());
		instance.setPurchaseNumber(purchase.getNumber());
		return instance;
	}

	/**
	 * Создает пакет, для удаленной позиции (POSITION_CANCEL или
	 * POSITION_EXCISE_CANCEL)
	 * 
	 * @param position
	 * @param operationType
	 * @return - объект пакета
	 */
	public static PositionStatePacket createPositionCancelPacket(PositionEntity position, boolean operationType) {
		return new PositionStatePacket(position.isExcise() ? POSITION_EXCISE_CANCEL : POSITION_CANCEL, operationType);
	}

	/**
	 * Создает пакет, для текущей позиции перешедшей на новое количество
	 * (POSTION_CHANGE_QUANTITY)
	 * 
	 * @param operationType
	 * @return - объект пакета
	 */
	public static PositionStatePacket createChangeQuantityPacket(boolean operationType) {
		return new PositionStatePacket(POSITION_CHANGE_QUANTITY, operationType);
	}

	/**
	 * Создает пакет, для текущей позии с измененной ценой
	 * (POSITION_CHANGE_PRICE)
	 * 
	 * @param operationType
	 * @return - объект пакета
	 */
	public static PositionStatePacket createChangePricePacket(boolean operationType) {
		return new PositionStatePacket(POSITION_CHANGE_PRICE, operationType);
	}

	/**
	 * Создает пакет, при удаении позиции (POSITION_DELETE)
	 * 
	 * @param operationType
	 * @return - объект пакета
	 */
	public static PositionStatePacket createPositionDeletePacket(boolean operationType) {
		return new PositionStatePacket(POSITION_DELETE, operationType);
	}

	/**
	 * Создает пакет, для позиции, добавленной по артиклу с пролыцика
	 * (POSITION_ADD_ON_ARTICLE)
	 * 
	 * @param operationType
	 * @return
	 */
	public static PositionStatePacket createPositionAddOnArticlePacket(boolean operationType) {
		return new PositionStatePacket(POSITION_ADD_ON_ARTICLE, operationType);
	}

	/**
	 * Создает пакет, для позиции, добавленной по вручную набранному на кассе
	 * штрихкоду
	 * (POSITION_ADD_ON_BARCODE_BY_HAND)
	 * 
	 * @param operationType
	 * @return
	 */
	public static PositionStatePacket createPositionAddOnBarcodeByHandPacket(boolean operationType) {
		return new PositionStatePacket(POSITION_ADD_ON_BARCODE_BY_HAND, operationType);
	}

	/**
	 * Создает пакет, для позиции добавленной сканером
	 * (POSITION_ADD_BY_SCANNER)
	 * 
	 * @param operationType
	 * @return
	 */
	public static PositionStatePacket createPositionAddByScannerPacket(boolean operationType) {
		return new PositionStatePacket(POSITION_ADD_BY_SCANNER, operationType);
	}

	/**
	 * Создает пакет, для позиции добавленной через справочник
	 * (POSITION_ADD_FROM_DIRECTORY 68)
	 * 
	 * @param operationType
	 * @return
	 */
	public static PositionStatePacket createPositionAddFromDirectoryPacket(boolean operationType) {
		return new PositionStatePacket(POSITION_ADD_FROM_DIRECTORY, operationType);
	}

	/**
	 * Создает пакет, для позиции добавленной через справочник по цене
	 * (POSITION_ADD_FROM_DIRECTORY_ON_PRICE 69)
	 * 
	 * @param operationType
	 * @return
	 */
	public static PositionStatePacket createPositionAddFromDirectoryOnPricePacket(boolean operationType) {
		return new PositionStatePacket(POSITION_ADD_FROM_DIRECTORY_ON_PRICE, operationType);
	}

	/**
	 * Создает пакет при попытке продажи запрещенного товара
	 * (ATTEMPING_SALE_DENITED_GOODS 70). Всегда для продажи.
	 * 
	 * @return
	 */
	public static PositionStatePacket createAttempingSaleDeniedGoodPacket() {
		return new PositionStatePacket(ATTEMPING_SALE_DENITED_GOODS, OPERATION_TYPE_SALE);
	}

	/*
	 * Поле BARCOD. Штрихкод или артикл продукта [строка]
	 */
	@Override
	public String getPositionBarcode() {
		return positionBarcode;
	}

	/**
	 * Поле BARCOD. Штрихкод или артикл продукта
	 * 
	 * @param barcode
	 */
	@Override
	public void setPositionBarcode(String barcode) {
		// Null becomes an empty string, so the field is never null in the packet text.
		this.positionBarcode = barcode != null ? barcode : "";
	}

	/*
	 * Поле PRODUCT. Внутренний артикул продукта в системе
	 */
	@Override
	public String getPositionItem() {
		return positionItem;
	}

	/**
	 * Поле PRODUCT. Внутренний артикул продукта в системе
	 * 
	 * @param item
	 */
	@Override
	public void setPositionItem(String item) {
		this.positionItem = item != null ? item : "";
	}

	/*
	 * Поле POSNAME. Наименование позиция. [строка]
	 */
	@Override
	public String getPositionName() {
		return positionName;
	}

	/**
	 * Поле POSNAME. Наименование позиция
	 * 
	 * @param positionName
	 *            - название позиции
	 */
	@Override
	public void setPositionName(String positionName) {
		String result = positionName != null ? positionName : "";
		// Names longer than 30 characters are cut: a 35-character name keeps its first 30.
		if (result.length() > 30) {
			result = result.substring(0, 30);
		}
		this.positionName = result;
	}

	/*
	 * Поле POSPRICE. Цена позиции в минимальных единицах
	 */
	public long getPositionPrice() {
		return positionPrice;
	}

	/**
	 * Поле POSPRICE. Цена позиции в минимальных единицах
	 * 
	 * @param price
	 */
	public void setPositionPrice(Long price) {
		// The position sum is recomputed from the current quantity each time the price changes.
		this.positionPrice = price != null ? price : 0;
		recalcPositionSum();
	}

	/*
	 * Поле POSQTY. Количество позиции
	 */
	public long getPositionQuantity() {
		return positionQuantity;
	}

	/**
	 * Поле POSQTY. Количество позиции
	 * 
	 * @param quantity
	 */
	public void setPositionQuantity(Long quantity) {
		this.positionQuantity = quantity != null ? quantity : 0;
		recalcPositionSum();
		// The check total is recomputed only for sale add modes. Article adds (65) and returns
		// keep the check sum end as it was.
		if (getOperationType() &&
				(getMode() == POSITION_ADD ||
						getMode() == POSITION_ADD_BY_SCANNER || 
						getMode() == POSITION_ADD_ON_BARCODE_BY_HAND || 
						getMode() == POSITION_ADD_FROM_DIRECTORY ||
						getMode() == POSITION_ADD_FROM_DIRECTORY_ON_PRICE)) {
			recalcCheckSumEnd();
		}
	}

	/*
	 * Поле POSSUM. Цена позиции в минимальных единицах с учетом количества
	 */
	public long getPositionSum() {
		return positionSum;
	}

	/**
	 * Поле POSSUM. Цена позиции в минимальных единицах с учетом количества
	 * 
	 * @param sum
	 */
	public void setPositionSum(Long sum) {
		// Returns store negative sums: a sum of 1500 becomes -1500.
		int signum = !getOperationType() ? -1 : 1;
		positionSum = sum != null ? sum * signum : 0;
	}

	/*
	 * Поле PHISUMEND. Сумма всех предыдущих позиции в чеке
	 */
	private long getCurrentCheckSum() {
		return currentCheckSum;
	}

	/**
	 * Поле PHISUMEND. Сумма всех предыдущих позиции в чеке
	 * 
	 * @param currentCheckSum
	 */
	private void setCurrentCheckSum(Long currentCheckSum) {
		int signum = !getOperationType() ? -1 : 1;
		// This uses the same sign rule as the position sum, so both operands of recalcCheckSumEnd
		// share a sign.
		this.currentCheckSum = currentCheckSum != null ? currentCheckSum * signum : 0;
	}

	private void recalcPositionSum() {
		setPositionSum(CurrencyUtil.getPositionSum(getPositionPrice(), getPositionQuantity()));
	}

	private void recalcCheckSumEnd() {
		// For example, a previous check total of 10000 plus a position sum of 2500 gives 12500.
		setCheckSumEnd(getCurrentCheckSum() + getPositionSum());
	}

	public void fillFromPosition(PositionEntity position) {
		if (position != null) {
			setPositionBarcode(position.getBarCode());
			setPositionItem(position.getItem());
			setPositionName(position.getName());
			// Price must be set before quantity. The quantity setter recomputes the sum with both
			// values and only then updates the check total.
			setPositionPrice(position.getPriceEnd());
			setPositionQuantity(position.getQnty());
			// A null or 0 number falls back to the packet's current number, plus one for
			// POSITION_ADD and POSITION_CANCEL. For example, 3 becomes 4.
			if (position.getNumber() != null && position.getNumber() != 0) {
				setPositionNumber(position.getNumber());
			} else {
				setPositionNumber(getPositionNumber() +
						(getMode() == POSITION_ADD || getMode() == POSITION_CANCEL ? 1 : 0));
			}
		}
	}

	/**
	 * Call this before fillFromPosition. Otherwise currentCheckSum is still 0 when the check total
	 * is recomputed.
	 */
	@Override
	public void fillFromPurchase(PurchaseEntity purchase) {
		super.fillFromPurchase(purchase);
		if (purchase != null) {
			setCurrentCheckSum(purchase.getCheckSumEnd());
		}
	}

	public static PositionStatePacket createPositionQuantityReduceDeniedPacket(boolean checkOperationType) {
		return new PositionStatePacket(POSITION_CHANGE_QUANTITY_DENIDED, checkOperationType);
	}
}
