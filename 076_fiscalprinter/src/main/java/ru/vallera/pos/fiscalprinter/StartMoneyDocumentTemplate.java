package ru.vallera.pos.fiscalprinter;

import java.util.List;

import ru.vallera.pos.fiscalprinter.datastruct.documents.Money;
import ru.vallera.pos.fiscalprinter.exception.FiscalPrinterException;
import ru.vallera.pos.fiscalprinter.templates.MoneyDocumentTemplate;
import ru.vallera.pos.fiscalprinter.templates.parser.Section;

/**
 * Сюда мы помещаем логику печати чека внесения размена
 * НЕ печатаем текстовую секцию с инвентарем, если вся внесенная сумма - это монеты.
 */
public class StartMoneyDocumentTemplate extends MoneyDocumentTemplate {

    @Override
    public List<FontLine> processInventorySection( Section section, Money money ) throws FiscalPrinterException {
        // Returns null, so no inventory section is printed, when coins make up the whole sum. For
        // example, value 500 with 500 in coins gives null, while 500 with 300 in coins prints the
        // section.
        return money.getValue() - money.getSumCoins().longValue() > 0 ? super.processInventorySection(section, money) : null;
    }
}
