/*
 * Holds one waybill position with its declared and real quantities, product data, boxes and
 * scanned excise barcodes, and derives display values from those fields. Setting quantity also
 * resets real quantity, and real quantity falls back to quantity while it is unset. Name, hint and
 * excise label are rebuilt on each call, with name and hint passed to V.L under fixed keys. Excise
 * barcodes are gathered from the boxes, while scanned ones live in their own list, and excise
 * status comes from EgaisUtils applied to productVCode.
 */
package ru.vallera.pos.egais;

import java.io.Serializable;
import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.StringJoiner;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;

import ru.vallera.pos.egais.rests.EgaisProducer;
import ru.vallera.pos.start.catalog.StartCatalogService;
import ru.vallera.viki.lang.V;

public class EgaisWayBillPosition implements Serializable, Cloneable {

    private static final long serialVersionUID = 1L;

    /**
     * Used only by getName. It uses a comma decimal separator, space grouping and zero to four
     * fraction digits, so 0.5 prints as 0,5 and 1234.5 as 1 234,5.
     */
    private final DecimalFormat descFormatter;

    private String identity;
    private String informARegId;
    private String informBRegId;
    private BigDecimal quantity;
    private BigDecimal realQuantity;
    private BigDecimal price;
    private String productFullName;
    private String productShortName;
    private BigDecimal capacity;
    private BigDecimal alcVolume;
    private String productVCode;
    private String productAlcCode;
    private boolean keg;
    private String barcode;
    private EgaisProducer producer;
    private List<String> scannedExciseBarcodes;
    private String item;
    /** Alcocodes of all the waybill positions with this barcode (set when they are joined into one product). */
    private Set<String> alcocodes;

    /**
     * Created lazily by getBoxes and read by getExciseBarcodes to gather the excise barcodes of
     * all boxes.
     */
    private List<EgaisWayBillPositionBox> boxes;

    public EgaisWayBillPosition() {
        DecimalFormatSymbols otherSymbols = new DecimalFormatSymbols();
        otherSymbols.setDecimalSeparator(',');
        otherSymbols.setGroupingSeparator(' ');
        descFormatter = new DecimalFormat("#,##0.0000", otherSymbols);
        descFormatter.setMinimumFractionDigits(0);
    }

    @Override
    public Object clone() throws CloneNotSupportedException {
        // Object.clone copies fields shallowly, so the copy shares the boxes list, the scanned
        // barcode list, the alcocodes set, the producer and the formatter with the original.
        return super.clone();
    }

    public String getIdentity() {
        return identity;
    }

    public String getName() {
        // The second argument is a capacity suffix: empty for a zero capacity, otherwise, for
        // example, capacity 0.75 gives " (0,75 л)" with a non-breaking space before the unit.
        return V.L("Acceptance.ItemDescription", new Object[]{
                getProductFullName(),
                BigDecimal.ZERO.equals(getCapacity()) ? "" :
                        " (" + descFormatter.format(getCapacity() != null ? getCapacity().doubleValue() : "0") + "\u00A0л)"
        });
    }

    public String getMeasureCode() {
        // Returns the keg unit when keg is set, otherwise the piece unit, matching isUnpacked.
        return isKeg() ? "дал" : "шт";
    }

    public void setIdentity(String identity) {
        this.identity = identity;
    }

    public String getInformBRegId() {
        return informBRegId;
    }

    public void setInformBRegId(String informBRegId) {
        this.informBRegId = informBRegId;
    }

    public BigDecimal getQuantity() {
        return quantity;
    }

    public void setQuantity(BigDecimal quantity) {
        this.quantity = quantity;

        // Overwrites any real quantity set earlier, so setRealQuantity must be called after
        // setQuantity or the counted value is lost.
        setRealQuantity(quantity);
    }

    public BigDecimal getRealQuantity() {
        // Falls back to the declared quantity while no real quantity is set, so callers see the
        // declared amount until a count is recorded.
        return realQuantity == null ? quantity : realQuantity;
    }

    public void setRealQuantity(BigDecimal realQuantity) {
        this.realQuantity = realQuantity;
    }

    public BigDecimal getPrice() {
        return price;
    }

    public void setPrice(BigDecimal price) {
        this.price = price;
    }

    public String getProductFullName() {
        return productFullName;
    }

    public void setProductFullName(String productFullName) {
        this.productFullName = productFullName;
    }

    public String getProductShortName() {
        return productShortName;
    }

    public void setProductShortName(String productShortName) {
        this.productShortName = productShortName;
    }

    public BigDecimal getCapacity() {
        // A null capacity reads as zero, so getName takes the empty-suffix path instead of
        // formatting null.
        return capacity == null ? BigDecimal.ZERO : capacity;
    }

    public void setCapacity(BigDecimal capacity) {
        this.capacity = capacity;
    }

    public BigDecimal getAlcVolume() {
        return alcVolume;
    }

    public void setAlcVolume(BigDecimal alcVolume) {
        this.alcVolume = alcVolume;
    }

    public String getProductVCode() {
        return productVCode;
    }

    public void setProductVCode(String productVCode) {
        this.productVCode = productVCode;
    }

    public String getBarcode() {
        return barcode;
    }

    public void setBarcode(String barcode) {
        this.barcode = barcode;
    }

    public boolean isKeg() {
        return keg;
    }

    public void setKeg(boolean keg) {
        this.keg = keg;
    }

    /** Sold by volume from a keg (EGAIS unit type "Unpacked"). */
    public boolean isUnpacked() {
        // Reads the same field as isKeg, so the two can never disagree.
        return keg;
    }

    /** The alcocodes joined into this position; its own alcocode when none were joined. */
    public Set<String> getAlcocodes() {
        if (alcocodes == null) {
            // With no joined set, returns an empty set for a blank alcocode, otherwise a
            // one-element set of it. Both of these are immutable, so callers must not add to them.
            return StringUtils.isBlank(productAlcCode) ? Collections.emptySet() : Collections.singleton(productAlcCode);
        }
        return alcocodes;
    }

    public EgaisWayBillPosition setAlcocodes(Set<String> alcocodes) {
        this.alcocodes = alcocodes;
        return this;
    }

    public String getProductAlcCode() {
        return productAlcCode;
    }

    public void setProductAlcCode(String productAlcCode) {
        this.productAlcCode = productAlcCode;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o)
            return true;
        if (o == null || getClass() != o.getClass())
            return false;

        EgaisWayBillPosition that = (EgaisWayBillPosition) o;

        // Only identity, the numeric value of quantity, productVCode and productAlcCode take part.
        // Positions that differ only in real quantity, barcode, boxes or scanned barcodes compare
        // equal.
        if (!identity.equals(that.identity))
            return false;
        if (quantity.compareTo(that.quantity) != 0)
            return false;
        if (!productVCode.equals(that.productVCode))
            return false;

        return productAlcCode.equals(that.productAlcCode);
    }

    @Override
    public int hashCode() {
        int result = identity.hashCode();
        result = 31 * result + quantity.hashCode();
        result = 31 * result + productVCode.hashCode();
        result = 31 * result + productAlcCode.hashCode();
        return result;
    }

    public boolean isNeedBarcode() {
        // Reads the field, not getRealQuantity. An unset real quantity therefore gives false even
        // when quantity is positive; a barcode is needed only when none is set and a count above
        // zero was recorded.
        return StringUtils.isBlank(getBarcode()) && realQuantity != null && realQuantity.compareTo(BigDecimal.ZERO) > 0;
    }

    public EgaisProducer getProducer() {
        return producer;
    }

    public EgaisWayBillPosition setProducer(EgaisProducer producer) {
        this.producer = producer;
        return this;
    }

    public String getHint() {
        return V.L("Acceptance.WayBillPosition.Hint", new Object[]{
                getProductAlcCode(),
                StringUtils.defaultIfBlank(getInformBRegId(), "—")
        });
    }

    public List<String> getExciseBarcodes() {
        // Built fresh from the boxes on each call, so changing the returned list does not change
        // any box.
        return getBoxes().stream()
                .flatMap(box -> box.getExciseBarcodes().stream())
                .collect(Collectors.toList());
    }

    public boolean hasDifferences() {
        // Only integer parts are compared. For example, a real quantity of 2.7 and a quantity of
        // 2.1 both give 2, so no difference is reported. An unset real quantity never counts as a
        // difference.
        return realQuantity != null && realQuantity.longValue() != quantity.longValue();
    }

    public List<String> getScannedExciseBarcodes() {
        if (scannedExciseBarcodes == null) {
            scannedExciseBarcodes = new ArrayList<>();
        }
        return scannedExciseBarcodes;
    }

    public void setScannedExciseBarcodes(Collection<String> scannedExciseBarcodes) {
        // Stores a copy, so later changes to the argument do not reach this position. A null
        // argument throws NullPointerException.
        this.scannedExciseBarcodes = new ArrayList<>(scannedExciseBarcodes);
    }

    public void setInformARegId(String informARegId) {
        this.informARegId = informARegId;
    }

    public String getInformARegId() {
        return informARegId;
    }

    public void setItem(String item) {
        this.item = item;
    }

    public String getItem() {
        // The fallback from makeProductItem is computed on every call, even when item is set, and
        // is used only when item is null.
        return StringUtils.defaultString(item, StartCatalogService.makeProductItem(productAlcCode));
    }

    public boolean isExcise() {
        return EgaisUtils.isExcise(productVCode);
    }

    public boolean isNonExcise() {
        return !isExcise();
    }

    public boolean hasNewExcises() {
        // True when at least one barcode gathered from the boxes passes EgaisUtils.isNewExcise.
        return getExciseBarcodes().stream().anyMatch(EgaisUtils::isNewExcise);
    }

    public String getExcisesLabel() {
        // Null for non-excise positions. For example, 3 scanned barcodes with new excises and a
        // real quantity of 6 give "3/6". Without new excises the label is "3/—".
        return isExcise() ? getScannedExciseBarcodes().size() + "/" + (hasNewExcises() ? getRealQuantity().intValue() : "—") : null;
    }

    public List<EgaisWayBillPositionBox> getBoxes() {
        if (boxes == null) {
            boxes = new ArrayList<>();
        }
        return boxes;
    }

    public void setBoxes(List<EgaisWayBillPositionBox> boxes) {
        // Stores the list as given, unlike setScannedExciseBarcodes, so the caller's list and this
        // position share changes.
        this.boxes = boxes;
    }

    @Override
    public String toString() {
        // Prints raw fields, so an unset real quantity shows as null instead of the quantity
        // fallback, and boxes shows null until getBoxes has been called.
        return new StringJoiner(", ", EgaisWayBillPosition.class.getSimpleName() + "[", "]")
                .add("identity='" + identity + "'")
                .add("item='" + item + "'")
                .add("productAlcCode='" + productAlcCode + "'")
                .add("productVCode='" + productVCode + "'")
                .add("productFullName='" + productFullName + "'")
                .add("productShortName='" + productShortName + "'")
                .add("quantity=" + quantity)
                .add("realQuantity=" + realQuantity)
                .add("price=" + price)
                .add("barcode='" + barcode + "'")
                .add("capacity=" + capacity)
                .add("alcVolume=" + alcVolume)
                .add("informARegId='" + informARegId + "'")
                .add("informBRegId='" + informBRegId + "'")
                .add("keg=" + keg)
                .add("producer=" + producer)
                .add("boxes=" + boxes)
                .add("scannedExciseBarcodes=" + scannedExciseBarcodes)
                .toString();
    }
}
