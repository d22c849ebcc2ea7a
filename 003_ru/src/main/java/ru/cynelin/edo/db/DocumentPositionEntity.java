/*
 * Stores one line of a document in table vs_edo_document_positions, linked to its DocumentEntity
 * through id_document. The two barcode sets are stored as newline-joined text and split back into
 * sets when read. Single barcodes are trimmed on both write and read, so a blank value becomes
 * null. Tax is stored as an int id and converted to and from Tax. Setters return this so the
 * DocumentEntity constructor can build a position in one chained expression.
 */
package ru.cynelin.edo.db;

import java.math.BigDecimal;
import java.util.HashSet;
import java.util.Set;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.SequenceGenerator;
import javax.persistence.Table;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.compress.utils.Sets;
import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.Nullable;

import ru.cynelin.start.catalog.Tax;

@Entity
@Table(name = "vs_edo_document_positions")
public class DocumentPositionEntity
{
    @SequenceGenerator(name = "hib_seq", sequenceName = "catalog_hibernate_sequence")
    @GeneratedValue(strategy = GenerationType.SEQUENCE, generator = "hib_seq")
    @Id
    private Long id;

    @Column(name = "identity")
    private String identity;

    @Column(name = "product_name")
    private String productName;

    @Column(name = "cost")
    private BigDecimal cost;

    @Column(name = "quantity")
    private BigDecimal quantity;

    @Column(name = "real_quantity")
    private BigDecimal realQuantity;

    /**
     * Newline-separated barcode strings; null when the set was empty or null.
     */
    @Column(name = "excise_barcodes")
    @Nullable
    private String exciseBarcodes;

    @Column(name = "scanned_excise_barcodes")
    @Nullable
    private String scannedExciseBarcodes;

    @Column(name = "pack_barcode")
    private String boxBarcode;

    @Column(name = "block_barcode")
    private String blockBarcode;

    @Column(name = "simple_barcode")
    private String simpleBarcode;

    /**
     * Holds Tax.getId(), not the Tax object itself.
     */
    @Column(name = "tax")
    private int tax;

    /**
     * In EdoDAOImpl this column is written through the DocumentEntity type wrapper, which binds
     * the document's id.
     */
    @ManyToOne(cascade = CascadeType.ALL, fetch = FetchType.EAGER)
    @JoinColumn(name = "id_document")
    @Column(name = "id_document")
    private DocumentEntity document;

    public Long getId()
    {
        return id;
    }

    public String getIdentity()
    {
        return identity;
    }

    public DocumentPositionEntity setIdentity(String identity)
    {
        this.identity = identity;
        return this;
    }

    public String getProductName()
    {
        return productName;
    }

    public DocumentPositionEntity setProductName(String productName)
    {
        this.productName = productName;
        return this;
    }

    public BigDecimal getCost()
    {
        return cost;
    }

    public DocumentPositionEntity setCost(BigDecimal cost)
    {
        this.cost = cost;
        return this;
    }

    public BigDecimal getQuantity()
    {
        return quantity;
    }

    public DocumentPositionEntity setQuantity(BigDecimal quantity)
    {
        this.quantity = quantity;
        return this;
    }

    public BigDecimal getRealQuantity()
    {
        return realQuantity;
    }

    public DocumentPositionEntity setRealQuantity(BigDecimal realQuantity)
    {
        this.realQuantity = realQuantity;
        return this;
    }

    /**
     * Builds a new set on each call. For example, "A\nB" gives {A, B}, and null or "" gives an
     * empty set. Changing the returned set does not change the entity; call the setter to store
     * changes.
     */
    public Set<String> getExciseBarcodesList()
    {
        return StringUtils.isNotEmpty(exciseBarcodes) ? Sets.newHashSet(exciseBarcodes.split("\n")) : new HashSet<>();
    }

    public DocumentPositionEntity setExciseBarcodesList(Set<String> exciseBarcodes)
    {
        // An empty set is stored as null and reads back as an empty set. {A, B} is stored as
        // "A\nB", in the set's own iteration order.
        this.exciseBarcodes = CollectionUtils.isNotEmpty(exciseBarcodes) ? String.join("\n", exciseBarcodes) : null;
        return this;
    }

    public Set<String> getScannedExcises()
    {
        return StringUtils.isNotEmpty(scannedExciseBarcodes) ? Sets.newHashSet(scannedExciseBarcodes.split("\n")) : new HashSet<>();
    }

    public DocumentPositionEntity setScannedExcises(Set<String> scannedExciseBarcodes)
    {
        this.scannedExciseBarcodes = CollectionUtils.isNotEmpty(scannedExciseBarcodes) ? String.join("\n", scannedExciseBarcodes) : null;
        return this;
    }

    public String getSimpleBarcode()
    {
        // Trims again on read, so a value loaded from the database with surrounding spaces still
        // comes back trimmed, or null if blank.
        return StringUtils.trimToNull(simpleBarcode);
    }

    public DocumentPositionEntity setSimpleBarcode(String simpleBarcode)
    {
        this.simpleBarcode = StringUtils.trimToNull(simpleBarcode);
        return this;
    }

    public String getBoxBarcode()
    {
        return StringUtils.trimToNull(boxBarcode);
    }

    public DocumentPositionEntity setBoxBarcode(String boxBarcode)
    {
        this.boxBarcode = StringUtils.trimToNull(boxBarcode);
        // For example, setSimpleBarcode("111") followed by setBoxBarcode(" 222 ") leaves both
        // fields as "222". A blank box barcode sets boxBarcode to null and leaves simpleBarcode
        // unchanged.
        if (StringUtils.isNotBlank(this.boxBarcode))
        {
            this.simpleBarcode = this.boxBarcode;
        }
        return this;
    }

    public String getBlockBarcode()
    {
        return StringUtils.trimToNull(blockBarcode);
    }

    public DocumentPositionEntity setBlockBarcode(String blockBarcode)
    {
        this.blockBarcode = StringUtils.trimToNull(blockBarcode);
        return this;
    }

    public DocumentEntity getDocument()
    {
        return document;
    }

    public DocumentPositionEntity setDocument(DocumentEntity document)
    {
        this.document = document;
        return this;
    }

    public Tax getTaxValue()
    {
        return Tax.getById(tax);
    }

    /**
     * tax must not be null, because its id is read at once.
     */
    public DocumentPositionEntity setTaxValue(Tax tax)
    {
        this.tax = tax.getId();
        return this;
    }
}
