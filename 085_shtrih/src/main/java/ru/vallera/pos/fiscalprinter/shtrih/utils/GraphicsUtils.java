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
 * Функции преобразования картинки
 */
public class GraphicsUtils {

    private static final Logger log = LoggerFactory.getLogger(GraphicsUtils.class);

    /**
     * Dots per byte of a printed line: each byte carries eight adjacent dots.
     */
    private static final int BIT_PER_PIXEL = 8;

    /**
     * Черная точка - 1-й бит
     */
    private static final byte[] BLACK_DOTS = {
            0b00000001,
            0b00000010,
            0b00000100,
            0b00001000,
            0b00010000,
            0b00100000,
            0b01000000,
            (byte) 0b10000000
    };

    /**
     * Возвращает картинку со штрихкодом
     *
     * @param barcode штрихкод
     * @return картинка со штрихкодом
     */
    public static BitMatrix getBarcodeAsBitMatrix(BarCode barcode) {
        // A null barcode gives a null picture and nothing is logged.
        if (barcode == null) {
            return null;
        }
        @Nullable BitMatrix result;
        try {
            BarcodeFormat bf = getBarcodeFormat(barcode.getType());
            Map<EncodeHintType, Object> hints = new HashMap<>();
            // Zero margin keeps only the code modules in the matrix; placement on the ribbon is
            // left to the padding.
            hints.put(EncodeHintType.MARGIN, 0);
            // A requested size of 0x0 makes ZXing return the minimal matrix, one pixel per module.
            result = new MultiFormatWriter().encode(barcode.getValue(), bf, 0, 0, hints);
        } catch (WriterException e) {
            result = null;
            log.error(String.format("Failed to convert barcode [%s] into a picture", barcode.getValue()), e);
        }
        // An empty matrix counts as a failure. Callers therefore get either a picture at least 1x1
        // or null.
        if (result != null && (result.getWidth() < 1 || result.getHeight() < 1)) {
            result = null;
            log.error("Failed to convert barcode [{}] into a picture: 0 width", barcode.getValue());
        }
        return result;
    }

    /**
     * Возвращает тип штрихкода для генератора картинок
     *
     * @param barcodeType EAN13, EAN8, UPCA, QR, CODE39
     * @return тип штрихкода
     */
    private static BarcodeFormat getBarcodeFormat(BarCodeType barcodeType) {
        // A null type and any type not matched below both encode as CODE_39.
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
     * Преобразует картинку {@link BitMatrix} в строки байтов для передачи на печатающее устройство
     * согласно выравниванию
     *
     * @param logo             картинка
     * @param alignment        выравнивание
     * @param xMultiplier      повторить пиксель 1 раз(раза) по X
     * @param ribbonWidthInPx  ширина ленты (сколько пикселей читает печатающая головка раз)
     * @param bitsInInverseOrder обратный порядок битов в байте
     * @return строки байтов
     */
    public static List<byte[]> getPictureLines(BitMatrix logo, Alignment alignment, int xMultiplier, int ribbonWidthInPx, boolean bitsInInverseOrder) {
        List<byte[]> result=new LinkedList<>();

        int padding=getPadding(logo, alignment, xMultiplier, ribbonWidthInPx);

        for (int y = 0; y < logo.getHeight(); y++) {
            // Each row has ribbonWidthInPx/8 bytes, so 384 px gives 48 bytes. Any remainder below
            // 8 px is dropped.
            byte[] line = new byte[ribbonWidthInPx/BIT_PER_PIXEL];
            //по умолчанию любая точка должна быть пустой белой
            Arrays.fill(line, (byte) 0b00000000);
            for (int x = 0; x < logo.getWidth(); x++) {
                if (logo.get(x, y)) {
                    //точка в картинке является черной, отображаем ее в нужное кол-во раз (xMultiplier)
                    //ширина точки через индекс бита в строке
                    for (int i = 0; i < xMultiplier; i++) {
                        //текущий байт с учетом xMultiplier
                        int byteNo = (x * xMultiplier + i) / BIT_PER_PIXEL;
                        //текущий бит с учетом xMultiplier
                        int bitNo = (x * xMultiplier + i) % BIT_PER_PIXEL;
                        // With inverse order, dot 0 of each byte goes to bit 7. For x=3 and
                        // xMultiplier=2, the second copy is dot 7: byte 0, bit 0 when inverted and
                        // bit 7 otherwise.
                        if (bitsInInverseOrder) {
                            // The scaled picture must fit the row. A width*xMultiplier above
                            // ribbonWidthInPx gives zero padding and then indexes past the end of
                            // line.
                            line[padding + byteNo] |= BLACK_DOTS[7-bitNo];
                        }
                        else {
                            line[padding + byteNo] |= BLACK_DOTS[bitNo];
                        }
                    }
                }
            }
            result.add(line);
        }
        return result;
    }

    /**
     * Возвращает отступ картинки от левой границы ленты в байтах
     *
     * @param logo            картинка
     * @param alignment       выравнивание
     * @param xMultiplier     повторить пиксель 1 раз(раза) по X
     * @param ribbonWidthInPx ширина ленты (сколько пикселей читает печатающая головка раз)
     * @return отступ слева в байтах
     */
    private static int getPadding(BitMatrix logo, Alignment alignment, int xMultiplier, int ribbonWidthInPx) {
        // Only LEFT short-circuits here. Any other value, null included, is centred unless it is
        // RIGHT.
        if (Alignment.LEFT.equals(alignment)) {
            return 0;
        }
        int pictureWidth=logo.getWidth()*xMultiplier;
        // A picture wider than the ribbon gets no padding and starts at the left edge.
        if (ribbonWidthInPx < pictureWidth) {
            return 0;
        }
        int result;
        if (Alignment.RIGHT.equals(alignment)) {
            //#####________ 10-5=5
            result = (ribbonWidthInPx - pictureWidth) / BIT_PER_PIXEL;
        }
        else {
            //__#####_____ (10-5)/2=2.5, результат цел.ч.2
            result = (ribbonWidthInPx - pictureWidth) / 2 / BIT_PER_PIXEL;
        }
        return result;
    }

}
