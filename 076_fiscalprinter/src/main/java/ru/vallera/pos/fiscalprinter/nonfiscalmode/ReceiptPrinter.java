package ru.vallera.pos.fiscalprinter.nonfiscalmode;

import ru.vallera.pos.fiscalprinter.Font;
import ru.vallera.pos.fiscalprinter.datastruct.documents.BarCode;
import ru.vallera.pos.fiscalprinter.datastruct.state.StatusFP;
import ru.vallera.pos.fiscalprinter.exception.FiscalPrinterException;

/**
 * Интерфейс для нефискальных чеков.
 * Дает возможность использовать другие принтеры чеков для печати документов,
 * вместо печати нефизкальных документов на ККМ
 * */
public interface ReceiptPrinter {

    /**
     * Открывает/инициализирует документ (подготовительные мероприятия перед печатью документа)
     * Например, проверяет драйвер принтера или открывает соединение с ним
     * */
    void openDocument();

    /**
     * Закрывает последний документ и высылает его на печать
     */
    void closeDocument();

    /**
     * Рисует строку данных в документе
     *
     * @param line - строка для печати
     */
    void printLine(String line) throws FiscalPrinterException;

    /**
     * Возвращает максимальное количество символов в строке.
     *
     * @param font - шрифт для печати (парамер сделан для совместимости,
     *             можно игнорировать для максимально простых принтеров)
     */
    int getMaxCharRow(Font font);

    /**
     * Рисует строку баркода из документа
     *
     * @param code - баркод для печати
     */
    void printBarcode(BarCode code) throws FiscalPrinterException;

    /**
     * Печатает с использованием шрифта
     *
     * @param font - шрифт
     */
    void setFont(Font font) throws FiscalPrinterException;

    /**
     * Открывает денежный ящик
     */
    void openCashDrawer() throws FiscalPrinterException;

    /**
     * Reports whether the cash drawer is currently open. Unlike openDocument and closeDocument, it
     * may throw FiscalPrinterException, so a caller checking the drawer after openCashDrawer must
     * handle printer failure here too.
     */
    boolean isCashDrawerOpen() throws FiscalPrinterException;

    /**
     * Отрезает чек
     */
    void skipAndCut() throws FiscalPrinterException;

    /**
     * Возвращает статус
     *
     * @return - статус (Статус поддерживается плагином, но НЕ поддерживается принтером)
     */
    StatusFP getStatus() throws FiscalPrinterException;

    /**
     * @return true если Баркоды поддерживаются принтером,
     * игнорировать метод printBarcode, если эта функция вернула false
     */
    boolean isBarCodeSupported();

}
