package ru.cynelin.utils.barcodes;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.concurrent.ThreadLocalRandom;

import javax.imageio.ImageIO;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.WriterException;
import com.google.zxing.client.j2se.MatrixToImageWriter;

import ru.cynelin.utils.validators.Validators;

/**
 * EAN check digits and barcode pictures (PNG bytes).
 */
public class BarcodeUtils {

	/**
	 * The check digit of an EAN/UPC code: from the right, data digits are weighted 3, 1, 3, ...
	 *
	 * @param data   the code without its check digit
	 * @param length the full length of the code, check digit included
	 */
	public static int calcEANCheckSum(String data, int length) {
		int sum = 0;
		for (int i = 0; i < length - 1; i++) {
			sum += (data.charAt(length - 2 - i) - '0') * (i % 2 == 0 ? 3 : 1);
		}
		return (10 - sum % 10) % 10;
	}

	/** Whether the text is an EAN-13, EAN-8 or UPC-A code with a right check digit. */
	public static boolean isProductBarcode(String barcode) {
		return Validators.isEAN13correct(barcode) || Validators.isEAN8correct(barcode) || Validators.isUPC12correct(barcode);
	}

	/** A random EAN code of the given length with its check digit. */
	public static String generateEan(int length) {
		StringBuilder sb = new StringBuilder().append(1 + ThreadLocalRandom.current().nextInt(9));
		while (sb.length() < length - 1) {
			sb.append(ThreadLocalRandom.current().nextInt(10));
		}
		return sb.append(calcEANCheckSum(sb.toString(), length)).toString();
	}

	/** EAN-13 bars, 350 x 100; withText writes the digits under them. */
	public static byte[] generateEan13Image(String barcode, boolean withText) {
		BufferedImage image = render(barcode, BarcodeFormat.EAN_13, 350, 100);
		if (withText) {
			Graphics2D g = image.createGraphics();
			g.setColor(Color.WHITE);
			g.fillRect(0, 80, 350, 20);
			g.setColor(Color.BLACK);
			g.setFont(new Font(Font.MONOSPACED, Font.PLAIN, 16));
			g.drawString(barcode, (350 - g.getFontMetrics().stringWidth(barcode)) / 2, 96);
			g.dispose();
		}
		return png(image);
	}

	public static byte[] generateQrCode(String text, int width, int height) {
		return png(render(text, BarcodeFormat.QR_CODE, width, height));
	}

	public static byte[] generateDatamatrixImage(String text, int width, int height) {
		return png(render(text, BarcodeFormat.DATA_MATRIX, width, height));
	}

	private static BufferedImage render(String text, BarcodeFormat format, int width, int height) {
		try {
			return MatrixToImageWriter.toBufferedImage(new MultiFormatWriter().encode(text, format, width, height));
		} catch (WriterException e) {
			throw new IllegalArgumentException("Can't encode " + text + " as " + format, e);
		}
	}

	private static byte[] png(BufferedImage image) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try {
			ImageIO.write(image, "png", out);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
		return out.toByteArray();
	}
}
