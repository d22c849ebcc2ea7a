/*
 * Holds one waybill line: declared and counted quantity, cost, tax, and a tree of EdoBarcodeData
 * entries in which CIS entries are mark codes and other entries, such as transport packages, group
 * child entries. setBarcodes stores the tree, derives the block, pack or plain product barcode
 * from parsed mark codes, and sets quantity to the number of top-level entries. The excise queries
 * flatten the tree to the set of CIS code strings, which isNeedBarcode and getExcisesLabel compare
 * with the scanned set. Product type, marking group and measure unit are inferred from those codes
 * when they are not set explicitly.
 */
package ru.cynelin.edo;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.StringJoiner;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.lang3.StringUtils;

import ru.vallera.pos.check.BigDecimalConverter;
import ru.vallera.pos.kabinet.ProductType;
import ru.vallera.pos.start.CRPTProductGroup;
import ru.vallera.utils.CSStringUtils;
import ru.cynelin.start.catalog.Tax;

public class EdoWayBillPosition {

    /**
     * Formats amounts with a space between thousands, a comma as decimal separator and up to four
     * fraction digits, with trailing zeros dropped: 1234.5 becomes 1 234,5.
     */
    private final DecimalFormat descFormatter;
    private String identity;
    private BigDecimal quantity;
    private BigDecimal realQuantity;
    private BigDecimal cost;
    private String productName;
    /* от АПИ */
    private Collection<EdoBarcodeData> barcodes = new ArrayList<>();
    /* отсканированные акцизные штрих коды */
    private Set<String> scannedExciseBarcodes;
    private String item;
    /* штрих код пачки */
    private String boxBarcode;
    /* штрих код блока */
    private String blockBarcode;
    /* штрих код data matrix simple */
    private String simpleBarcode;
    private Tax tax;
    private ProductType productType;
    private CRPTProductGroup crptProductGroup;

    public EdoWayBillPosition() {
        DecimalFormatSymbols otherSymbols = new DecimalFormatSymbols();
        otherSymbols.setDecimalSeparator(',');
        otherSymbols.setGroupingSeparator(' ');
        this.descFormatter = new DecimalFormat("#,##0.0000", otherSymbols);
        descFormatter.setMinimumFractionDigits(0);
    }

    @Override
    public Object clone() throws CloneNotSupportedException {
        return super.clone();
    }

    /**
     * True while fewer marks have been scanned than the tree holds: 5 expected and 3 scanned gives
     * true. Both sides are sets, so a code scanned twice counts once, and the expected set is
     * rebuilt from the tree on each call.
     */
    public boolean isNeedBarcode() {
        return getScannedExciseBarcodes().size() < getExciseBarcodes().size();
    }

    public String getIdentity() {
        return identity;
    }

    public EdoWayBillPosition setIdentity(String identity) {
        this.identity = identity;
        return this;
    }

    public BigDecimal getQuantity() {
        return quantity;
    }

    /**
     * Only the first call, while realQuantity is still null, seeds realQuantity with the same
     * value; after setQuantity(10) and setRealQuantity(8), a later setQuantity(12) leaves the
     * counted 8 alone.
     */
    public EdoWayBillPosition setQuantity(BigDecimal quantity) {
        this.quantity = quantity;
        return realQuantity == null ? setRealQuantity(quantity) : this;
    }

    public BigDecimal getRealQuantity() {
        // Falls back to the declared quantity if realQuantity was set back to null.
        return realQuantity == null ? quantity : realQuantity;
    }

    public EdoWayBillPosition setRealQuantity(BigDecimal realQuantity) {
        this.realQuantity = realQuantity;
        return this;
    }

    public BigDecimal getCost() {
        return cost;
    }

    public EdoWayBillPosition setCost(BigDecimal cost) {
        this.cost = cost;
        return this;
    }

    public String getProductName() {
        return productName;
    }

    public EdoWayBillPosition setProductName(String productName) {
        this.productName = productName;
        return this;
    }

    public boolean hasDifferences() {
        // Compares whole parts only, so 2.5 counted against 2 declared reports no difference;
        // quantity must be set whenever realQuantity is.
        return realQuantity != null && (realQuantity.longValue() != quantity.longValue());
    }

    public Set<String> getScannedExciseBarcodes() {
        // Created on first access and returned live, so callers can add scanned codes to it
        // directly.
        if (scannedExciseBarcodes == null) {
            scannedExciseBarcodes = new HashSet<>();
        }

        return scannedExciseBarcodes;
    }

    public EdoWayBillPosition setScannedExciseBarcodes(Collection<String> scannedExciseBarcodes) {
        // Copies into a fresh set, so later changes to the argument don't reach this position, and
        // duplicate codes collapse.
        this.scannedExciseBarcodes = new HashSet<>(scannedExciseBarcodes);
        return this;
    }

    public void setItem(String item) {
        this.item = item;
    }

    public String getExcisesLabel() {
        // Gives the scanned count over the expected count, such as 3/5, and uses a dash for the
        // total when the position has no mark codes.
        return CSStringUtils.defaultIf(getExciseBarcodes(), t -> !t.isEmpty(),
                t -> getScannedExciseBarcodes().size() + "/" + t.size(),
                getScannedExciseBarcodes().size() + "/—");
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        EdoWayBillPosition that = (EdoWayBillPosition) o;
        // Compares the formatter and scalar fields only; the barcode tree, derived product
        // barcodes, tax, product type and group are left out. These fields are mutable, so a
        // position changed after being put into a hash set may no longer be found there.
        return Objects.equals(descFormatter, that.descFormatter) && Objects.equals(identity, that.identity) && Objects.equals(quantity, that.quantity) && Objects.equals(realQuantity, that.realQuantity)
                && Objects.equals(cost, that.cost) && Objects.equals(productName, that.productName) && Objects.equals(scannedExciseBarcodes, that.scannedExciseBarcodes) && Objects.equals(item, that.item);
    }

    @Override
    public int hashCode() {
        return Objects.hash(descFormatter, identity, quantity, realQuantity, cost, productName, scannedExciseBarcodes, item);
    }

    public String getSimpleBarcode() {
        return simpleBarcode;
    }

    public EdoWayBillPosition setSimpleBarcode(String simpleBarcode) {
        // Blank input is stored as null.
        this.simpleBarcode = StringUtils.trimToNull(simpleBarcode);
        return this;
    }

    public String getBoxBarcode() {
        return boxBarcode;
    }

    public EdoWayBillPosition setBoxBarcode(String boxBarcode) {
        this.boxBarcode = StringUtils.trimToNull(boxBarcode);
        // trimToNull has already turned blanks into null, so this fires for any real pack code,
        // which then also serves as the plain barcode; a blank pack code leaves the plain one as
        // it was.
        if (StringUtils.isNotBlank(this.boxBarcode)) {
            simpleBarcode = this.boxBarcode;
        }
        return this;
    }

    public String getBlockBarcode() {
        return blockBarcode;
    }

    public EdoWayBillPosition setBlockBarcode(String blockBarcode) {
        this.blockBarcode = StringUtils.trimToNull(blockBarcode);
        return this;
    }

    public String getMeasureUnit() {
        // A transport entry at the top level wins over block, pack and shoe detection; the noun
        // form follows the whole part of quantity, and anything else is counted in pieces.
        if (barcodes.stream().anyMatch(b -> b.getBarcodeDataType() == BarcodeDataType.TRANSPORT)) {
            return CSStringUtils.declension(quantity.longValue(), "место", "места", "мест");
        } else if (isBlock()) {
            return CSStringUtils.declension(quantity.longValue(), "блок", "блока", "блоков");
        } else if (isBox()) {
            return CSStringUtils.declension(quantity.longValue(), "пачка", "пачки", "пачек");
        } else if (isShoes()) {
            return CSStringUtils.declension(quantity.longValue(), "пара", "пары", "пар");
        }
        return "шт";
    }

    public String getMeasureCode() {
        return "шт";
    }

    public boolean isTobacco() {
        // An explicit product type decides; without one, any tobacco mark code does.
        // Optional.orElse evaluates its argument eagerly, so the mark codes are scanned even when
        // the type is set.
        return Optional.ofNullable(productType)
                .map(p -> p == ProductType.TOBACCO)
                .orElse(getExciseBarcodes().stream().anyMatch(EdoUtils::isTobacco));
    }

    public boolean isBlock() {
        // Only tobacco, or a position with no type yet, can be a block; isBox follows the same
        // rule.
        return (productType == null || productType == ProductType.TOBACCO) && getExciseBarcodes().stream().anyMatch(EdoUtils::isBlock);
    }

    public boolean isBox() {
        return (productType == null || productType == ProductType.TOBACCO) && getExciseBarcodes().stream().anyMatch(EdoUtils::isBox);
    }

    public boolean isShoes() {
        return Optional.ofNullable(productType)
                .map(p -> p == ProductType.SHOES)
                .orElse(getExciseBarcodes().stream().anyMatch(EdoUtils::isShoes));
    }

    public Tax getTax() {
        return tax;
    }

    public EdoWayBillPosition setTax(Tax tax) {
        this.tax = tax;
        return this;
    }

    public String getHint() {
        return String.format("Стоимость: %s (%s)",
                BigDecimalConverter.toString(cost.setScale(2, RoundingMode.HALF_EVEN), 2),
                tax.getDescription());
    }

    public ProductType getProductType() {
        if (productType == null) {
            // The inferred type is cached in the field, so after the first call isTobacco,
            // isBlock, isBox and isShoes go by this value and no longer look at codes added later;
            // a position with no tobacco or shoe codes is fixed as COUNTABLE.
            productType = isTobacco() ? ProductType.TOBACCO : isShoes() ? ProductType.SHOES : ProductType.COUNTABLE;
        }
        return productType;
    }

    public void setProductType(ProductType productType) {
        this.productType = productType;
    }

    /**
     * The marking group the document names; without one, tobacco and shoes are told by their mark
     * codes and other goods have none.
     */
    public CRPTProductGroup getCrptProductGroup() {
        if (crptProductGroup != null) {
            return crptProductGroup;
        }
        // Nothing is stored here, unlike getProductType, so the inferred group is worked out again
        // on each call.
        return isTobacco() ? CRPTProductGroup.tobacco : isShoes() ? CRPTProductGroup.shoes : null;
    }

    public EdoWayBillPosition setCrptProductGroup(CRPTProductGroup crptProductGroup) {
        this.crptProductGroup = crptProductGroup;
        return this;
    }

    /** The goods come with mark codes. */
    public boolean isMarked() {
        return !getExciseBarcodes().isEmpty();
    }

    /** The barcode the product is sold by: the block's for a block, the pack's for a pack, else the plain one. */
    public String getProductBarcode() {
        // Block is tested before pack, so a position with both kinds of codes reports the block
        // barcode.
        return isBlock() ? blockBarcode : isBox() ? boxBarcode : simpleBarcode;
    }

    public Collection<EdoBarcodeData> getBarcodes() {
        return barcodes;
    }

    public EdoWayBillPosition setBarcodes(Collection<EdoBarcodeData> barcodes) {
        // The given collection itself is kept, not a copy, and fillBarcodes then overwrites
        // quantity.
        this.barcodes = barcodes;
        fillBarcodes();

        return this;
    }

    public void setBarcodesOnly(Collection<EdoBarcodeData> barcodes) {
        // Unlike setBarcodes, leaves quantity and the derived product barcodes untouched.
        this.barcodes = barcodes;
    }

    public void fillBarcodes() {
        /* сбор распарсенных данных */
        fillBarcodes(barcodes);
        // Quantity counts top-level entries only: two transport packages holding ten codes each
        // give 2. A realQuantity that is already set is kept by setQuantity.
        setQuantity(BigDecimal.valueOf(barcodes.size()));
    }

    private void fillBarcodes(Collection<EdoBarcodeData> barcodes) {
        // Codes found later overwrite earlier ones, so the last valid code of each kind wins.
        for (EdoBarcodeData barcode : barcodes) {
            if (barcode.getBarcodeDataType() == BarcodeDataType.CIS) {
                ParsedExciseBarcode parsed = ParsedExciseBarcode.of(barcode.getBarcode());
                // Invalid codes contribute nothing; valid tobacco codes set the block or pack
                // barcode according to their packaging, and any other valid code sets the plain
                // one.
                if (parsed.isValid()) {
                    if (parsed.isTobacco()) {
                        if (parsed.isBlock()) {
                            setBlockBarcode(parsed.getEan());
                        } else if (parsed.isBox()) {
                            setBoxBarcode(parsed.getEan());
                        }
                    } else {
                        setSimpleBarcode(parsed.getEan());
                    }
                }
            }
            // Only the first entry with children is descended into, and the loop then stops: for
            // [CIS a, TRANSPORT t with children, CIS b], a and the children of t are read but b is
            // not.
            if (!barcode.getBarcodes().isEmpty()) {
                fillBarcodes(barcode.getBarcodes());
                break;
            }
        }
    }

    public Set<EdoWayBillError> getErrors() {
        Set<EdoWayBillError> result = new HashSet<>();
        flatErrors(result, barcodes);
        return result;
    }

    private void flatErrors(Set<EdoWayBillError> errors, Collection<EdoBarcodeData> barcodes) {
        // Children are visited only below entries that carry an error and whose code is not a
        // block per EdoUtils, so errors under an error-free entry are not collected; equal errors
        // collapse in the set.
        barcodes.stream().filter(b -> b.getError() != null).forEach(b -> {
            errors.add(b.getError());
            if (!EdoUtils.isBlock(b.getBarcode())) {
                flatErrors(errors, b.getBarcodes());
            }
        });
    }

    private Collection<String> getBarcodes(Collection<EdoBarcodeData> edoBarcodes) {
        Collection<String> result = new HashSet<>();
        // CIS entries give their own code and are not descended into; any other entry gives the
        // codes found beneath it.
        for (EdoBarcodeData edoBarcode : edoBarcodes) {
            if (edoBarcode.getBarcodeDataType() == BarcodeDataType.CIS) {
                result.add(edoBarcode.getBarcode());
            } else {
                result.addAll(getBarcodes(edoBarcode.getBarcodes()));
            }
        }
        return result;
    }

    private Set<EdoBarcodeData> getExciseBarcodes(Collection<EdoBarcodeData> barcodes) {
        // Returns the CIS entries at any depth; their own children are not searched.
        return barcodes.stream().flatMap(b -> b.getBarcodeDataType() == BarcodeDataType.CIS ? Stream.of(b) : getExciseBarcodes(b.getBarcodes()).stream()).collect(Collectors.toSet());
    }

    public Set<String> getExciseBarcodes() {
        // Rebuilt on every call from the whole tree, so callers such as isNeedBarcode, isMarked
        // and the type checks each walk it again.
        return getExciseBarcodes(barcodes).stream().flatMap(b -> b.getBarcodeDataType() == BarcodeDataType.CIS ? Stream.of(b.getBarcode()) : getExciseBarcodes(b.getBarcodes()).stream().map(EdoBarcodeData::getBarcode)).collect(Collectors.toSet());
    }

    private Collection<String> getExciseBarcodes(Collection<EdoBarcodeData> barcodes, String transportBarcode) {
        for (EdoBarcodeData edoBarcodeData : barcodes) {
            // Matches when the entry's code occurs inside the given string, so a scanned value
            // with extra characters around the package code still matches; a null transportBarcode
            // matches nothing.
            if (StringUtils.contains(transportBarcode, edoBarcodeData.getBarcode())) {
                /* нашли, вернем простые акцизы */
                return getBarcodes(edoBarcodeData.getBarcodes());
            }
            // The match test runs before descending, so an outer package that matches returns all
            // CIS codes beneath it; only TRANSPORT entries are searched deeper.
            if (edoBarcodeData.getBarcodeDataType() == BarcodeDataType.TRANSPORT) {
                Collection<String> list = getExciseBarcodes(edoBarcodeData.getBarcodes(), transportBarcode);
                if (list != null) {
                    return list;
                }
            }
        }
        // Returning null rather than an empty collection signals that no package matched.
        return null;
    }

    public Collection<String> getExciseBarcodes(String transportBarcode) {
        return getExciseBarcodes(barcodes, transportBarcode);
    }

    @Override
    public String toString() {
        return new StringJoiner(", ", EdoWayBillPosition.class.getSimpleName() + "[", "]")
                .add("descFormatter=" + descFormatter)
                .add("identity='" + identity + "'")
                .add("item='" + item + "'")
                .add("productType=" + productType)
                .add("productName='" + productName + "'")
                .add("quantity=" + quantity)
                .add("realQuantity=" + realQuantity)
                .add("cost=" + cost)
                .add("tax=" + tax)
                .add("boxBarcode='" + boxBarcode + "'")
                .add("blockBarcode='" + blockBarcode + "'")
                .add("simpleBarcode='" + simpleBarcode + "'")
                .add("barcodes=" + barcodes)
                .add("scannedExciseBarcodes=" + scannedExciseBarcodes)
                .toString();
    }

}
