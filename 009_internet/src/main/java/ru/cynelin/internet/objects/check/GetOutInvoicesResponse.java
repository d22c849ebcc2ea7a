/*
 * Maps a w3s.response holding outgoing invoices onto the base response fields plus a field-bound
 * list; the getter creates the list on demand.
 */
package ru.cynelin.internet.objects.check;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

import ru.cynelin.internet.objects.base.BaseResponse;

/**
 * Ответ со списком исходящих счетов (invoices).
 */
@XmlRootElement(name = "w3s.response")
@XmlAccessorType(XmlAccessType.FIELD)
public class GetOutInvoicesResponse extends BaseResponse {

    @XmlElement(name = "invoices")
    private List<OutInvoice> invoices;

    /**
     * Stores an empty list on first call and returns that same instance, so anything the caller
     * adds stays in the response.
     */
    public List<OutInvoice> getInvoices() {
        if (invoices == null) {
            invoices = new ArrayList<>();
        }
        return invoices;
    }

    @Override
    public String toString() {
        // Reads the field directly, so it prints null rather than creating a list when no invoices
        // element was unmarshalled.
        return "GetOutInvoicesResponse{" +
                "reqNumber=" + getReqNumber() +
                ", result=" + getResult() +
                ", resultDescription='" + getResultDescription() + '\'' +
                ", invoices=" + invoices +
                '}';
    }
}
