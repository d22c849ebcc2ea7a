package ru.cynelin.payment_systems;

import com.google.common.io.ByteStreams;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;
import java.time.LocalDateTime;
import java.util.Collections;
import java.util.List;

import javax.imageio.ImageIO;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;

import ru.vallera.pos.HardwareModule;
import ru.vallera.pos.bank.BankTerminal;
import ru.vallera.pos.bank.datastruct.AuthorizationData;
import ru.vallera.pos.bank.datastruct.BankOperationType;
import ru.vallera.pos.bank.datastruct.RefundData;
import ru.vallera.pos.bank.exception.BankException;
import ru.vallera.pos.fiscalprinter.FiscalPrinter;
import ru.vallera.pos.techprocess.CloseShiftListener;

/**
 * A payment system (QR/SBP processing): the sale by QR, its result, refund and reports.
 */
public interface PaymentSystemPlugin extends BankTerminal, HardwareModule {

	/** ribbon width used when the fiscal printer is not known */
	int DEFAULT_RIBBON_WIDTH = 32;

	List<? extends ReportOperation> getAvailableOperations();

	List<String> dailyLog(LocalDateTime startTime, CloseShiftListener closeShiftListener) throws BankException;

	void validateConnection() throws BankException;

	boolean isUnConfigured();

	String getSaleQRCode(PaymentSystemSaleData saleData) throws BankException;

	AuthorizationData initSale(PaymentSystemSaleData saleData) throws BankException;

	AuthorizationData waitOrderStatus(PaymentSystemSaleData saleData) throws BankException;

	AuthorizationData getPaymentStatus(PaymentSystemSaleData saleData);

	void interrupt(PaymentSystemSaleData saleData);

	AuthorizationData refund(RefundData refundData) throws BankException;

	Logger getLog();

	boolean isSupported();

	String getTag();

	String getHelpText();

	String getPaymentInstructionForDialog();

	String getPaymentInstructionForPrint();

	String getPaymentHintForPrint();

	/**
	 * Whether the result of the last sale can be asked for again (e.g. after a lost connection).
	 */
	default boolean canCheckStatus() {
		return false;
	}

	default void validateUserToken() throws BankException {
	}

	/**
	 * The processing's own answer about the sale's state.
	 */
	default Object getCheckPaymentStatus(PaymentSystemSaleData saleData) {
		return null;
	}

	/**
	 * icon.png next to the implementing class as a data URI, null when there is none.
	 */
	default String getIcon() {
		try (InputStream stream = getClass().getResourceAsStream("icon.png")) {
			return stream == null ? null : "data:image/png;base64," + Base64.encodeBase64String(ByteStreams.toByteArray(stream));
		} catch (IOException e) {
			return null;
		}
	}

	/**
	 * image.png next to the implementing class, null when there is none.
	 */
	default BufferedImage getImage() {
		try (InputStream stream = getClass().getResourceAsStream("image.png")) {
			return stream == null ? null : ImageIO.read(stream);
		} catch (IOException e) {
			return null;
		}
	}

	/**
	 * Characters in a line of the fiscal printer's ribbon.
	 */
	default int getRibbonWidth(FiscalPrinter fiscalPrinter) {
		try {
			return fiscalPrinter == null ? DEFAULT_RIBBON_WIDTH : fiscalPrinter.getMaxCharRow();
		} catch (Exception e) {
			return DEFAULT_RIBBON_WIDTH;
		}
	}

	/**
	 * A name on the left and its value on the right of a line of the given width.
	 */
	default String format(int width, String name, String value) {
		String left = StringUtils.defaultString(name);
		String right = StringUtils.defaultString(value);
		return left + StringUtils.leftPad(right, Math.max(1, width - left.length()));
	}

	default String getOperationDescription(BankOperationType type) {
		switch (type) {
			case SALE:
				return "ОПЛАТА";
			case REFUND:
				return "ВОЗВРАТ";
			default:
				return "ОТМЕНА";
		}
	}
}
