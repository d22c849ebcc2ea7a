package ru.vallera.viki.core.scenarios.purchase.lottery;

/**
 * A scanned lottery ticket: its verification code and the lottery product code.
 */
public class LotteryBarcode {
	private final String verificationCode;
	private final String productCode;

	public LotteryBarcode(String verificationCode, String productCode) {
		this.verificationCode = verificationCode;
		this.productCode = productCode;
	}

	public String getVerificationCode() {
		return verificationCode;
	}

	public String getProductCode() {
		return productCode;
	}
}
