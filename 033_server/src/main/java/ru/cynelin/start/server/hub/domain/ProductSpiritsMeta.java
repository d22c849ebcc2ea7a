/*
 * Carries a product's alcohol details (codes, type code, capacity, content and a keg flag) as a
 * chainable bean behind KabinetProductSpiritsMeta. getAlcCodes merges the single code and the code
 * set, so readers see one set. equals and hashCode ignore both the keg flag and the code set.
 */
package ru.cynelin.start.server.hub.domain;

import java.util.Collections;
import java.util.Objects;
import java.util.Set;
import java.util.TreeSet;

import ru.vallera.pos.kabinet.KabinetProductSpiritsMeta;

public class ProductSpiritsMeta implements KabinetProductSpiritsMeta {

    private static final long serialVersionUID = -6260588205533323995L;

    private String alcCode;
    private String alcTypeCode;
    private Double capacity;
    private Double alcContent;
    private boolean keg;
    /**
     * Never null: the field starts as an empty TreeSet, and setAlcCodes replaces null with a new
     * empty one.
     */
    private Set<String> alcCodes = new TreeSet<>();

    @Override
    public String getAlcCode() {
        return alcCode;
    }

    public ProductSpiritsMeta setAlcCode(String alcCode) {
        this.alcCode = alcCode;
        return this;
    }

    @Override
    public String getAlcTypeCode() {
        return alcTypeCode;
    }

    public ProductSpiritsMeta setAlcTypeCode(String alcTypeCode) {
        this.alcTypeCode = alcTypeCode;
        return this;
    }

    @Override
    public Double getCapacity() {
        return capacity;
    }

    public ProductSpiritsMeta setCapacity(Double capacity) {
        this.capacity = capacity;
        return this;
    }

    @Override
    public Double getAlcContent() {
        return alcContent;
    }

    public ProductSpiritsMeta setAlcContent(Double alcContent) {
        this.alcContent = alcContent;
        return this;
    }

    @Override
    public String toString() {
        // Prints keg under the label isKeg and leaves out alcCodes.
        return "ProductSpiritsMeta{" +
                "alcCode='" + alcCode + '\'' +
                ", alcTypeCode='" + alcTypeCode + '\'' +
                ", capacity=" + capacity +
                ", alcContent=" + alcContent +
                ", isKeg=" + keg+
                '}';
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        ProductSpiritsMeta that = (ProductSpiritsMeta) o;
        return Objects.equals(alcCode, that.alcCode) &&
                Objects.equals(alcTypeCode, that.alcTypeCode) &&
                Objects.equals(capacity, that.capacity) &&
                Objects.equals(alcContent, that.alcContent);
    }

    @Override
    public int hashCode() {
        return Objects.hash(alcCode, alcTypeCode, capacity, alcContent);
    }

    public boolean isKeg() {
        return keg;
    }

    public ProductSpiritsMeta setKeg(boolean keg) {
        this.keg = keg;
        return this;
    }

    /**
     * The alcohol codes of the product; when the list is empty, the single alcCode (if any).
     */
    @Override
    public Set<String> getAlcCodes() {
        // With an empty set and alcCode "A1", the result is {"A1"}, an immutable singleton that is
        // not the field, so adding to it throws. Every other case returns the field set itself.
        if (alcCodes.isEmpty() && alcCode != null) {
            return Collections.singleton(alcCode);
        }
        return alcCodes;
    }

    public ProductSpiritsMeta setAlcCodes(Set<String> alcCodes) {
        // A non-null argument is kept as the caller's own object, so later edits the caller makes
        // to it are visible here.
        this.alcCodes = alcCodes != null ? alcCodes : new TreeSet<>();
        return this;
    }
}
