package ru.vallera.pos.fiscalprinter.templates;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BiFunction;

import ru.vallera.pos.fiscalprinter.FontLine;
import ru.vallera.pos.fiscalprinter.datastruct.documents.Check;
import ru.vallera.pos.fiscalprinter.datastruct.documents.Goods;
import ru.vallera.pos.fiscalprinter.datastruct.documents.Payment;
import ru.vallera.pos.fiscalprinter.exception.FiscalPrinterException;
import ru.vallera.pos.fiscalprinter.templates.parser.Section;

/**
 * Renders a check section by section. One Datasets instance is shared by all sections, so values
 * put by an earlier section stay visible to later ones.
 */
public class PurchaseDocumentTemplate extends DocumentTemplate<Check> {

	/**
	 * Keys are lower-case section ids. Each value builds the printable lines for that section.
	 */
	private final Map<String, BiFunction<Section, Check, List<FontLine>>> sectionMethodsMap = new HashMap<>();

	private final Datasets dataset = new Datasets();

	/**
	 * "logo", "fiscal" and "cut" are mapped to nullProcessor so these ids are known and do not
	 * raise NoSuchMethodException. The method references fit BiFunction only because
	 * FiscalPrinterException is unchecked.
	 */
	public PurchaseDocumentTemplate() {
        sectionMethodsMap.put("logo", nullProcessor);
        sectionMethodsMap.put("header", this::processHeaderSection);
        sectionMethodsMap.put("position", this::processPositionSection);
        sectionMethodsMap.put("payment", this::processPaymentSection);
        sectionMethodsMap.put("discount", this::processDiscountSection);
        sectionMethodsMap.put("total", this::processTotalSection);
        sectionMethodsMap.put("fiscal", nullProcessor);
        sectionMethodsMap.put("footer", this::processFooterSection);
        sectionMethodsMap.put("text", (section, document) -> processTextSection(section));
        sectionMethodsMap.put("slip", this::processSlipSection);
        sectionMethodsMap.put("cut", nullProcessor);
	}

    @Override
    public List<FontLine> processSection(Section s, Check document) throws NoSuchMethodException {
        // Section ids are matched case-insensitively, so "Header" and "HEADER" both select the
        // header handler.
        BiFunction<Section, Check, List<FontLine>> method = sectionMethodsMap.get(s.getId().toLowerCase());

		// An id missing from the map is an error, not a skipped section.
		if (method == null) {
			throw new NoSuchMethodException();
		}

		return method.apply(s, document);
	}

	@Override
	public Map<String, Object> getDocumentValuesMap() throws FiscalPrinterException {
		return dataset.putLogicalInfo(fiscalDocument);
	}

	/**
	 * Обработка сегмента с информацией о чеке, ИНН, адресе магазина и т.п.
	 * @param s - секция
	 * @return Список строк для печати
	 * @throws FiscalPrinterException
	 */
    private List<FontLine> processHeaderSection(Section s, Check check) throws FiscalPrinterException {

		// настроек для этой секции нет
		if (s.getLine() == null) {
			// Null means the section prints nothing. Callers get null here, not an empty list.
			return null;
		}

		// Logical info from the passed check is put first. Only the map returned by
		// putDocumentInfo reaches the lines.
		dataset.putLogicalInfo(check);

		return processLines(s.getLine(), dataset.putDocumentInfo(fiscalDocument));
	}	

	/**
	 * Обработка сегмента с табличной частью документа
	 *
	 * @param s
	 *            - секция
	 * @return - список строк табличной части
	 * @throws FiscalPrinterException
	 */
    private List<FontLine> processPositionSection(Section s, Check check) throws FiscalPrinterException {

		// настроек для этой секции нет
		if (s.getList() == null) {
			return null;
		}

		List<FontLine> list = new ArrayList<>();

		// парсим позиции чека
		if (fiscalDocument.getGoods() != null && !fiscalDocument.getGoods().isEmpty()) {
			if (s.getList().getHeader() != null) {
			    // Header and footer rows are rendered with whatever the dataset holds at that
			    // moment, not with a particular position.
			    list.addAll(processList(s.getList().getHeader(), dataset.getMap()));
            }

			for (Goods position : fiscalDocument.getGoods()) {
			    // Deleted positions are left off the check. Each remaining position reloads the
			    // dataset before its rows are rendered.
			    if (!position.isDeleted()) {
			        list.addAll(processList(s.getList(), dataset.putPositionInfo(position)));
                }
			}

            if (s.getList().getFooter() != null) {
                list.addAll(processList(s.getList().getFooter(), dataset.getMap()));
            }
		}

		return list;
	}

	/**
	 * Обработка сегмента с информацией об оплате
	 *
	 * @param s
	 *            - секция
	 * @return - список строк с інформацией об оплате
	 * @throws FiscalPrinterException
	 */
    private List<FontLine> processPaymentSection(Section s, Check check) throws FiscalPrinterException {

		// настройки для этой секции отсутвуют
		if (s.getList() == null) {
			return null;
		}

		List<FontLine> list = new ArrayList<>();

		// Despite its name, this gates the whole section: with null or no payments the result is
		// an empty list.
		if (needPrintPaymentHeader()) {

            if (s.getList().getHeader() != null) {
                list.addAll(processList(s.getList().getHeader(), dataset.getMap()));
            }

			for (Payment p : fiscalDocument.getPayments()) {
                list.addAll(processList(s.getList(), dataset.putPaymentInfo(p)));
			}

            if (s.getList().getFooter() != null) {
                list.addAll(processList(s.getList().getFooter(), dataset.getMap()));
            }
		}

		return list;
	}

	/**
	 * Проверка, нужно ли печатать секцию платежей. Требуется в том случае, если в документе есть хотя бы одна оплата
	 *
	 * @return - true, если нужно печатать
	 */
	private boolean needPrintPaymentHeader() {
		return fiscalDocument.getPayments() != null && !fiscalDocument.getPayments().isEmpty();
	}

	/**
	 * Обработка сегмента со скидками
	 *
	 * @param s
	 *            - секция
	 * @return - список строк секции со скидками
	 * @throws FiscalPrinterException
	 */
    private List<FontLine> processDiscountSection(Section s, Check check) throws FiscalPrinterException {

        if (s.getLine() == null) {
            return null;
        }

		// Discount values are stored in the shared dataset, and the lines read them back through
		// getMap().
		dataset.putDiscountInfo(fiscalDocument);

        return processLines(s.getLine(), dataset.getMap());
	}

	/**
	 * Обработка сегмента с итоговой информацией
	 *
	 * @param s
	 *            - секция
	 * @return - список строк секции
	 * @throws FiscalPrinterException
	 */
    private List<FontLine> processTotalSection(Section s, Check check) throws FiscalPrinterException {
        return s.getLine() == null ? null : processLines(s.getLine(), dataset.putTotalsInfo(fiscalDocument));
    }

	/**
	 * Обработка сегмента с подвалом
	 *
	 * @param s
	 *            - секция
	 * @return - список строк секции
	 * @throws FiscalPrinterException
	 */
    private List<FontLine> processFooterSection(Section s, Check check) throws FiscalPrinterException {
        return s.getLine() == null ? null : processLines(s.getLine(), dataset.putFooterMap(fiscalDocument));
    }

	/**
	 * Обработка сегмента со слипом
	 *
	 * @param s
	 *            - секция
	 * @return - список строк секции
	 * @throws FiscalPrinterException
	 */
    @SuppressWarnings("Duplicates")
    private List<FontLine> processSlipSection(Section s, Check check) throws FiscalPrinterException {
        // hasPaymentWithSlipInCheck holds whenever the payment list is non-null, even if it is
        // empty.
        if (s.getLine() != null && hasPaymentWithSlipInCheck(check)) {

            List<FontLine> lines = null;
            // A second copy prints the second slip set, otherwise the first.
            List<FontLine> slips = check.isSecondCopy() ? check.getSecondSlipFromCheck() : check.getFirstSlipFromCheck();
            // With no slip lines the section returns null, so no header, text or footer is
            // printed.
            if (!slips.isEmpty()) {
                lines = new ArrayList<>();

                // Output order is list header, the section's own text lines, the slip lines as
                // given, then list footer.
                if (s.getList() != null && s.getList().getHeader() != null) {
                    lines.addAll(processList(s.getList().getHeader(), dataset.getMap()));
                }

                lines.addAll(processTextSection(s));
                lines.addAll(slips);

                if (s.getList() != null && s.getList().getFooter() != null) {
                    lines.addAll(processList(s.getList().getFooter(), dataset.getMap()));
                }
            }

            return lines;
        }

        return null;
    }

    private boolean hasPaymentWithSlipInCheck(Check check) {
        return check.getPayments() != null;
    }

}
