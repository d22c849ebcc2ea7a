package ru.vallera.pos.fiscalprinter.shtrih.utils;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;

import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.vallera.pos.fiscalprinter.datastruct.documents.BarCode;
import ru.vallera.pos.fiscalprinter.datastruct.documents.BarCodeType;

/**
 * Класс для работы с графикой (штрихкоды).
 * Позволяет преобразовать штрихкод в bit matrix, а также
 * в инлайн-картинку ({@link #getPictureLines}).
 */
public class GraphicsUtils {

    private static final Logger log = LoggerFactory.getLogger(GraphicsUtils.class);

    private static final int BIT_PER_PIXEL = 8; // столько бит в байте
    /**
     * Entry i has only bit i set, giving the mask for dot i within a byte.
     */
    private static byte[] BLACK_DOTS = new byte[]{0x01, 0x02, 0x04, 0x08, 0x10, 0x20, 0x40, (byte) 0x80};

    /**
     * Конвертация штрихкода в матрицу для печати.
     *
     * @param barCode - штрихкод.
     * @return - матрица.
     */
    public static BitMatrix getBarcodeAsBitMatrix(BarCode barCode) {
        return getBarcodeAsBitMatrix(barCode, 0);
    }

    /**
     * Конвертация штрихкода в матрицу для печати.
     *
     * @param barCode - штрихкод.
     * @param margins - подсказка для ZXing, отступ.
     * @return - матрица.
     */
    private static BitMatrix getBarcodeAsBitMatrix(BarCode barCode, Integer margins) {
        // Zero width and height keep the encoder's natural size of one cell per module.
        return getBarcodeAsBitMatrix(barCode, 0, 0, margins);
    }

    /**
     * Конвертация штрихкода в матрицу для печати.
     *
     * @param barCode - штрихкод.
     * @param width   - подсказка для ZXing, желаемая ширина. Если результат будет меньше, он будет растянут.
     * @param height  - подсказка для ZXing, желаемая высота. Если результат будет меньше, он будет растянут.
     * @param margins - подсказка для ZXing, отступ.
     * @return - матрица.
     */
    private static BitMatrix getBarcodeAsBitMatrix(BarCode barCode, int width, int height, Integer margins) {
        if (barCode == null) {
            return null;
        }
        @Nullable BitMatrix result;
        try {
            BarcodeFormat bf = getBarcodeFormat(barCode.getType());
            // A null or negative margin leaves ZXing's default quiet zone.
            if (margins != null && margins >= 0) {
                Map<EncodeHintType, Object> hints = new HashMap<>();
                hints.put(EncodeHintType.MARGIN, margins);
                result = new MultiFormatWriter().encode(barCode.getValue(), bf, width, height, hints);
            } else {
                result = new MultiFormatWriter().encode(barCode.getValue(), bf, width, height);
            }
        } catch (WriterException e) {
            // An encoding failure yields null, so callers must handle a missing picture.
            log.error(String.format("Failed to convert barcode [%s] into a picture", barCode.getValue()), e);
            result = null;
        }

        // An empty matrix also counts as failure, so callers get either null or a printable
        // picture.
        if (result != null && (result.getWidth() < 1 || result.getHeight() < 1)) {
            log.error("Failed to convert barcode [{}] into a picture: 0 width", barCode.getValue());
            result = null;
        }
        return result;
    }

    private static BarcodeFormat getBarcodeFormat(BarCodeType barcodeType) {
        // A null type and any unlisted type fall back to CODE_39.
        if (barcodeType == null) {
            return BarcodeFormat.CODE_39;
        }
        BarcodeFormat result;
        switch (barcodeType) {
            case EAN13:
                result = BarcodeFormat.EAN_13;
                break;
            case EAN8:
                result = BarcodeFormat.EAN_8;
                break;
            case UPCA:
                result = BarcodeFormat.UPC_A;
                break;
            case QR:
            	result = BarcodeFormat.QR_CODE;
            	break;
            default:
                result = BarcodeFormat.CODE_39;
        }
        return result;
    }

    /**
     * Преобразует {@link BitMatrix} в набор строк печатаемых аппаратом.
     *
     * @param bitMatrix           - матрица (штрихкод).
     * @param alignment           - выравнивание - лево/центр/право.
     * @param scale               - кол-во точек на 1 единицу ширины матрицы (например, scale=5, width=3 => ширина в точках=15).
     * @param ribbonWidthInPx     - ширина ленты аппарата в точках.
     * @param bitsInInverseOrder  - как записываются биты для печати: 7/0 или 0/7.
     * @return - список строк.
     */
    public static List<byte[]> getPictureLines(BitMatrix bitMatrix, Alignment alignment,
                                        int scale, int ribbonWidthInPx, boolean bitsInInverseOrder) {
        List<byte[]> result = new LinkedList<>();

        int padding = getPadding(bitMatrix, alignment, scale, ribbonWidthInPx);

        for (int heightIndex = 0; heightIndex < bitMatrix.getHeight(); heightIndex++) {
            // Each matrix row becomes one print line of ribbonWidthInPx / 8 bytes, so 384 dots
            // give 48 bytes and leftover dots under a full byte are dropped.
            byte[] line = new byte[ribbonWidthInPx / BIT_PER_PIXEL]; // ширина ленты/кол-во бит в байте
            Arrays.fill(line, (byte) 0x00);
            for (int widthIndex = 0; widthIndex < bitMatrix.getWidth(); widthIndex++) {
                if (bitMatrix.get(widthIndex, heightIndex)) { // если черная точка
                    // Напечатать scale точек
                    for (int scaleIndex = 0; scaleIndex < scale; scaleIndex++) {
                        // Each module becomes scale dots; with scale 3, module 3 covers dots 9 to
                        // 11, and dot 9 is byte 1, bit 1.
                        int byteNo = (widthIndex * scale + scaleIndex) / BIT_PER_PIXEL;
                        int bitno = (widthIndex * scale + scaleIndex) % BIT_PER_PIXEL;

                        // Inverse order puts the leftmost dot of each byte in the high bit (0x80).
                        if (bitsInInverseOrder) {
                            line[padding + byteNo] |= BLACK_DOTS[BIT_PER_PIXEL - 1 - bitno];
                        } else {
                            line[padding + byteNo] |= BLACK_DOTS[bitno];
                        }
                    }
                }
            }
            result.add(line);
        }

        return result;
    }

    /**
     * Returns padding in bytes, not dots; a null alignment is centered like CENTER.
     */
    private static int getPadding(BitMatrix bitMatrix, Alignment alignment, int scale, int ribbonWidthInPx) {
        if (Alignment.LEFT.equals(alignment)) {
            return 0;
        }
        // With 100 modules at scale 2 on a 384-dot ribbon, 184 dots are free: RIGHT gives 184 / 8
        // = 23 bytes, centering gives 92 / 8 = 11 bytes.
        int pictureWidth = bitMatrix.getWidth() * scale;
        // A picture wider than the ribbon gets no padding.
        if (ribbonWidthInPx < pictureWidth) {
            return 0;
        }
        int result;
        // Отступ в байтах
        if (Alignment.RIGHT.equals(alignment)) {
            result = (ribbonWidthInPx - pictureWidth) / BIT_PER_PIXEL;
        } else {
            // for center
            result = ((ribbonWidthInPx - pictureWidth) / 2) / BIT_PER_PIXEL;
        }
        return result;
    }

}
