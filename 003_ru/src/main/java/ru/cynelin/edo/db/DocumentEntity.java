/*
 * Stores one waybill document and its line positions in table vs_edo_documents, and can be built
 * straight from an EdoWayBill. The constructor copies the header fields and creates one
 * DocumentPositionEntity for each waybill position, pointing each one back at this document,
 * because the positions table holds the link. Status flags are changed through fluent setters that
 * return this, and needHubSend reads two of them together. The positions set is final, so it is
 * only filled in place: by the constructor here, or by EdoDAOImpl.getDocument after loading.
 */
package ru.cynelin.edo.db;

import java.time.LocalDateTime;
import java.util.HashSet;
import java.util.Set;
import java.util.stream.Collectors;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.OneToMany;
import javax.persistence.OrderBy;
import javax.persistence.SequenceGenerator;
import javax.persistence.Table;

import ru.cynelin.edo.EdoBarcodeData;
import ru.cynelin.edo.EdoWayBill;
import ru.cynelin.edo.EdoWayBillPosition;

@Entity
@Table(name = "vs_edo_documents")
public class DocumentEntity
{
    /**
     * Stays null until the row is stored; EdoDAOImpl.saveDocument relies on a null id to choose
     * insert over update.
     */
    @SequenceGenerator(name = "hib_seq", sequenceName = "catalog_hibernate_sequence")
    @GeneratedValue(strategy = GenerationType.SEQUENCE, generator = "hib_seq")
    @Id
    private Long id;

    @Column(name = "doc_flow_id")
    private String docFlowId;

    @Column(name = "doc_id")
    private String docId;

    @Column(name = "number")
    private String number;

    @Column(name = "date")
    private LocalDateTime date;

    @Column(name = "shipper")
    private String shipper;

    @Column(name = "confirmed_notice")
    private boolean confirmedNotice;

    @Column(name = "accepted")
    private boolean accepted;

    @Column(name = "accepted_notice")
    private boolean acceptedNotice;

    @Column(name = "send_customer_info")
    private boolean sendCustomerInfo;

    @Column(name = "send_customer_notice")
    private boolean sendCustomerNotice;

    @Column(name = "corrected")
    private boolean corrected;

    /**
     * mappedBy means the foreign key lives in vs_edo_document_positions.id_document, so this side
     * writes no column. Callers get this live set from getPositions and add to it directly.
     */
    @OneToMany(mappedBy = "document", cascade = CascadeType.ALL)
    @OrderBy("identity ASC")
    private final Set<DocumentPositionEntity> positions = new HashSet<>();

    @Column(name = "hub_sent")
    private boolean hubSent;

    public DocumentEntity()
    {
    }

    /**
     * Only hubSent is taken from the waybill's status; the other flags keep their default false.
     */
    public DocumentEntity(EdoWayBill wayBill)
    {
        docFlowId = wayBill.getDocFlowId();
        docId = wayBill.getDocId();
        number = wayBill.getNumber();
        date = wayBill.getDate();
        shipper = wayBill.getShipperName();
        hubSent = wayBill.isHubSent();

        for (EdoWayBillPosition pos : wayBill.getPositions().values())
        {
            // setSimpleBarcode has to run before setBoxBarcode, because a non-blank box barcode
            // overwrites the simple barcode. Reversing the two calls would let the simple barcode
            // win.
            getPositions().add(
                    new DocumentPositionEntity()
                            .setDocument(this)
                            .setIdentity(pos.getIdentity())
                            .setProductName(pos.getProductName())
                            .setCost(pos.getCost())
                            .setQuantity(pos.getQuantity())
                            .setRealQuantity(pos.getRealQuantity())
                            .setSimpleBarcode(pos.getSimpleBarcode())
                            .setBoxBarcode(pos.getBoxBarcode())
                            .setBlockBarcode(pos.getBlockBarcode())
                            .setExciseBarcodesList(pos.getBarcodes().stream().map(EdoBarcodeData::getBarcode).collect(Collectors.toSet()))
                            .setScannedExcises(pos.getScannedExciseBarcodes())
                            .setTaxValue(pos.getTax())
            );
        }
    }

    public Long getId()
    {
        return id;
    }

    public String getDocFlowId()
    {
        return docFlowId;
    }

    public DocumentEntity setDocFlowId(String docFlowId)
    {
        this.docFlowId = docFlowId;
        return this;
    }

    public String getDocId()
    {
        return docId;
    }

    public DocumentEntity setDocId(String docId)
    {
        this.docId = docId;
        return this;
    }

    public String getNumber()
    {
        return number;
    }

    public DocumentEntity setNumber(String number)
    {
        this.number = number;
        return this;
    }

    public LocalDateTime getDate()
    {
        return date;
    }

    public DocumentEntity setDate(LocalDateTime date)
    {
        this.date = date;
        return this;
    }

    public String getShipper()
    {
        return shipper;
    }

    public DocumentEntity setShipper(String shipper)
    {
        this.shipper = shipper;
        return this;
    }

    public boolean isConfirmedNotice()
    {
        return confirmedNotice;
    }

    public DocumentEntity setConfirmedNotice(boolean confirmedNotice)
    {
        this.confirmedNotice = confirmedNotice;
        return this;
    }

    public boolean isAccepted()
    {
        return accepted;
    }

    public DocumentEntity setAccepted(boolean accepted)
    {
        this.accepted = accepted;
        return this;
    }

    public boolean isAcceptedNotice()
    {
        return acceptedNotice;
    }

    public DocumentEntity setAcceptedNotice(boolean acceptedNotice)
    {
        this.acceptedNotice = acceptedNotice;
        return this;
    }

    public boolean isCorrected()
    {
        return corrected;
    }

    public DocumentEntity setCorrected(boolean corrected)
    {
        this.corrected = corrected;
        return this;
    }

    /**
     * Returns the field itself rather than a copy, which is how the constructor and
     * EdoDAOImpl.getDocument attach positions.
     */
    public Set<DocumentPositionEntity> getPositions()
    {
        return positions;
    }

    public boolean isSendCustomerInfo()
    {
        return sendCustomerInfo;
    }

    public DocumentEntity setSendCustomerInfo(boolean sendCustomerInfo)
    {
        this.sendCustomerInfo = sendCustomerInfo;
        return this;
    }

    public boolean isSendCustomerNotice()
    {
        return sendCustomerNotice;
    }

    public DocumentEntity setSendCustomerNotice(boolean sendCustomerNotice)
    {
        this.sendCustomerNotice = sendCustomerNotice;
        return this;
    }

    /**
     * Returns void, unlike the other setters, so it cannot be chained.
     */
    public void setHubSent(boolean hubSent)
    {
        this.hubSent = hubSent;
    }

    public boolean isHubSent()
    {
        return hubSent;
    }

    /**
     * True only for a document that is accepted and not yet sent. For example, accepted=true and
     * hubSent=false gives true; after setHubSent(true) it gives false, and a document that is not
     * accepted always gives false.
     */
    public boolean needHubSend()
    {
        return accepted && !hubSent;
    }
}
