/*
 * Holds a range of marketing action codes parsed for deletion; setters return this so calls chain,
 * and validate requires a begin code and, when an end is given, that the two are in order.
 */
package ru.vallera.pos.catalog.service.start.atolparser.types;

import ru.vallera.pos.catalog.service.start.CatalogParserException;

public class DeleteMarketingActionParsed implements ParsedDataType {

    private Long codeBegin;
    private Long codeEnd;

    @Override public void validate() {
        if (codeBegin == null) {
            throw new CatalogParserException("Код начальной маркетинговой акции должен иметь значение");
        } else if (codeEnd != null && codeBegin > codeEnd) {
            throw new CatalogParserException("Код начальной маркетинговой акции не должен быть больше конечного");
        }
    }

    public Long getCodeBegin() {
        return codeBegin;
    }

    public DeleteMarketingActionParsed setCodeBegin(Long codeBegin) {
        this.codeBegin = codeBegin;
        return this;
    }

    public Long getCodeEnd() {
        return codeEnd;
    }

    public DeleteMarketingActionParsed setCodeEnd(Long codeEnd) {
        this.codeEnd = codeEnd;
        return this;
    }
}
