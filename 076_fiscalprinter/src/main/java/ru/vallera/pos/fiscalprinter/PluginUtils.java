package ru.vallera.pos.fiscalprinter;

import ru.vallera.pos.check.DocumentNumber;
import ru.vallera.pos.currency.CurrencyUtil;
import ru.vallera.pos.fiscalprinter.datastruct.documents.BarCode;
import ru.vallera.pos.fiscalprinter.datastruct.documents.BarCodeType;
import ru.vallera.pos.fiscalprinter.datastruct.documents.Check;
import ru.cynelin.utils.formatters.Pattern;
import ru.cynelin.utils.time.DateConverters;

public class PluginUtils {

    /**
     * Used only by the deprecated getBarcode.
     */
    private static String getBarCodeText( Check check ) {
        return getDocumentNumberBarcode(check).getReadableBarcodeLabel();
    }

    /**
     * Возвращает штрихкод документа, который можно распечатать на ФР. 
	 * 
     * @param check - чек 
     */
    public static BarCode getDocumentBarcode( Check check )
    {
        return new BarCode(getDocumentNumberBarcode( check ));
    }
    
    /**
     * Возвращает QrCode, который можно распечатать на ФР.
     * Нужен для печати данных фискальной операции.
     * 
     * @param check - чек
     * @param fnNumber - номер фискального накопителя
     */
    public static BarCode getDocumentQrCode( Check check, String fnNumber )
    {
        // The document number and cash number go through %d, so they must be integral types;
        // otherwise String.format throws IllegalFormatConversionException.
        String s = String.format( "t=%s&s=%s&fn=%s&i=%d&fp=%s&n=%d",
                                check.getDateForPrint().format( Pattern.YYYYMMDDHHmm_T.formatter() ),
                                CurrencyUtil.formatSum( check.getCheckSumEnd().longValue() ),
                                fnNumber,
                                check.getFiscalDocumentNumber(),
                                check.getFiscalDocumentSign(),
                                check.getCashNumber() );
        // Size is fixed at 20 by 20 regardless of payload length.
        return new BarCode( s ).setHeight( 20 ).setWidth( 20 ).setType( BarCodeType.QR );
    }
    
    /**
     * УСТАРЕЛО. Возвращает штрихкод! для документа, который можно распечатать на ФР. 
	 * 
     * @param check - чек 
     */
    @Deprecated
    public static BarCode getBarcode( Check check ) {
        // Encodes the readable label text, unlike getDocumentBarcode, which passes the
        // DocumentNumber itself.
        return new BarCode(getBarCodeText( check ));
    }

    /**
     * Возвращает объект номера документа, который можно распечатать на ФР.
     *
     * @param check - чек
     */
    public static DocumentNumber getDocumentNumberBarcode( Check check )
    {
        // The check date is reduced to a LocalDate, so the time of day is not part of the number.
        return new DocumentNumber(
                check.getPosId(),
                check.getShiftId(),
                check.getCheckNumber(),
                DateConverters.toLocalDate( check.getDate() )
        );
    }

}
