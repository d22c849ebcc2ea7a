/*
 * Copies the display-relevant fields of a check position into a detached object: name, scaled
 * quantity, starting price, measure, tax, excise and tare flags, and retail price limits. Two
 * instances are equal when their ids match. The read-only flag is not taken from the position and
 * is set separately through a chainable setter.
 */
package ru.vallera.viki.document;

import java.math.BigDecimal;
import java.util.Objects;

import org.apache.commons.lang3.StringUtils;

import ru.vallera.pos.check.BigDecimalConverter;
import ru.vallera.pos.check.PositionEntity;
import ru.vallera.pos.check.PositionSpiritsEntity;
import ru.vallera.pos.check.PositionTobaccoEntity;
import ru.vallera.pos.weight.WeightUtils;
import ru.cynelin.start.catalog.Tax;
import ru.cynelin.utils.formatters.WeightFormatter;

public class PurchaseItemData {
  private static final WeightFormatter formatter = new WeightFormatter();

  public enum Type {PIECE, WEIGHT}

  private boolean isWeight;
  private String name;
  private Long quantity;
  private Long id;
  private boolean exciseItem;
  private String measureName;
  private Long price;
  /**
   * Overwritten by map, which the constructor always calls.
   */
  private double precision = 1.0d;
  private boolean canChangeQuantity;
  private boolean tareOpen;
  private Tax tax;
  private boolean readOnly;
  /**
   * Null when the position gives none; the maximum is read only from tobacco positions.
   */
  private BigDecimal minRetailPrice = null;
  private BigDecimal maxRetailPrice = null;
  private Integer partialContent;


  public PurchaseItemData(PositionEntity item) {
    map(item);
  }

  public String getName() {
    return name;
  }

  /**
   * Unboxes the stored Long, so a position mapped with a null quantity throws NullPointerException
   * here.
   */
  public long getQuantity() {
    return quantity;
  }

  public void map(PositionEntity position) {
    // Weight is decided by the product type name, whereas getQuantityString checks the measure
    // name.
    isWeight = "ProductWeightEntity".equals(position.getProductType());
    name = position.getName();
    quantity = position.getQnty();
    price = position.getPriceStart();
    id = position.getId();
    measureName = StringUtils.lowerCase(position.getMeasure().getCode());
    precision = position.getPrecision();
    canChangeQuantity = position.isCanChangeQnty();
    // True only for spirits positions flagged as excise.
    exciseItem = position instanceof PositionSpiritsEntity && position.isExcise();
    // The position must belong to a purchase, or this line throws.
    tareOpen = position.getPurchase().isTareOpening();
    tax = position.getTax();
    minRetailPrice = position.getMinRetailPriceBigDecimal();
    if (position instanceof PositionTobaccoEntity) {
      maxRetailPrice = ((PositionTobaccoEntity) position).getMaxRetailPriceBigDecimal();
    }
    partialContent = position.getPartialContent();
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (o == null || getClass() != o.getClass()) return false;

    PurchaseItemData that = (PurchaseItemData) o;

    // Two items with null ids are equal, matching hashCode's 0 for a null id.
    return Objects.equals(id, that.id);
  }

  @Override
  public int hashCode() {
    return id != null ? id.hashCode() : 0;
  }

  @Override
  public String toString() {
    return "PurchaseItemData{" +
            "isWeight=" + isWeight +
            ", name='" + name + '\'' +
            ", quantity=" + quantity +
            ", id=" + id +
            (partialContent != null ? ", partialContent=" + partialContent : "") +
            '}';
  }

  public boolean isExciseItem() {
    return exciseItem;
  }

  public boolean isWeight() {
    return isWeight;
  }

  public String getMeasureName() {
    return measureName;
  }

  public Long getPrice() {
    return price;
  }

  public String getQuantityString(int fractionCount) {
    // The long quantity is unscaled by the scale from BigDecimalConverter; with scale 3, 1500
    // becomes 1.5. The fourth argument is fractionCount for weight measures and 1 otherwise.
    return formatter.format(BigDecimal.valueOf(quantity, BigDecimalConverter.getQuantityScale()).doubleValue(), fractionCount, WeightUtils.isWeight(measureName) ? fractionCount : 1, "");
  }

  public boolean isReadOnly() {
    return readOnly;
  }

  public PurchaseItemData setReadOnly(boolean readOnly) {
    this.readOnly = readOnly;
    return this;
  }

  public BigDecimal getMinRetailPrice() {
    return minRetailPrice;
  }

  public BigDecimal getMaxRetailPrice() {
    return maxRetailPrice;
  }

  public Tax getTax() {
    return tax;
  }

  public Integer getPartialContent() {
    return partialContent;
  }

  public Long getId() {
    return id;
  }

  public double getPrecision() {
    return precision;
  }

  public boolean isCanChangeQuantity() {
    return canChangeQuantity;
  }

  public boolean isTareOpen() {
    return tareOpen;
  }
}
