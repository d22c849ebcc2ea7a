package ru.vallera.viki.core.events;

import ru.vallera.viki.core.scenarios.purchase.lottery.LotteryBarcode;

/**
 * Event callback that EventManager delivers to the current scenario.
 */
public interface LotteryBarcodeListener {
	void onLotteryBarcode(LotteryBarcode barcode);
}
