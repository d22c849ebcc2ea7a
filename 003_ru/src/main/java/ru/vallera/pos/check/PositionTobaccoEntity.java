/*
 * Describes a tobacco (excise) check position that extends the marked position with a maximum
 * retail price, stored as a whole number in hundredths and shown as a two-decimal BigDecimal. The
 * constructor tags every instance as an excise product, and split clones keep the excise barcode.
 */
package ru.vallera.pos.check;

import java.math.BigDecimal;
import java.math.RoundingMode;

import javax.persistence.Column;
import javax.persistence.DiscriminatorValue;
import javax.persistence.Entity;
import javax.persistence.Table;

import ru.cynelin.start.catalog.GoodsAttribute;
import ru.cynelin.start.catalog.GoodsType;

/**
 * Этот класс представляет табачную(акцизную) позицию
 */
@Entity
@Table(name = "CH_PositionTobacco")
@DiscriminatorValue("ProductTobaccoEntity")
public class PositionTobaccoEntity extends PositionMarkedEntity {
   private static final long serialVersionUID = -4773373663116877364L;

   @Column(name = "max_retail_price")
   private Long maxRetailPrice;

   public PositionTobaccoEntity() {
      super();
      // goodsAttribute is inherited, so the tag is set after super() has run.
      goodsAttribute = GoodsAttribute.EXCISE_PRODUCT;
   }

   @Override
   public PositionTobaccoEntity cloneSplitted() {
      PositionTobaccoEntity positionEntity = (PositionTobaccoEntity) super.cloneSplitted();
      // Explicitly carries the excise barcode over to the split copy, so both halves of a split
      // position keep the same excise code.
      positionEntity.setExciseBarcode(this.getExciseBarcode());

      return positionEntity;
   }

   @Override
   public GoodsType getGoodsType() {
      return GoodsType.TOBACCO;
   }

   public BigDecimal getMaxRetailPriceBigDecimal() {
      // Returns null for a missing, zero or negative price; otherwise divides by 100 at scale 2,
      // e.g. 12345 becomes 123.45.
      return ((maxRetailPrice == null) || (maxRetailPrice <= 0)) ? null : BigDecimal.valueOf(maxRetailPrice).divide(BigDecimal.valueOf(100), 2, RoundingMode.HALF_UP);
   }

   /**
    * Устанавливает МРЦ
    */
   public void setMaxRetailPrice(Long maxRetailPrice) {
      this.maxRetailPrice = maxRetailPrice;
   }

   /**
    * Возвращает установленную МРЦ
    */
   public Long getMaxRetailPrice() {
      return maxRetailPrice;
   }

   @Override
   public String getNomenclatureType() {
      return "4";
   }

   @Override
   public PositionTobaccoEntity setExciseBarcode(String exciseBarcode) {
      super.setExciseBarcode(exciseBarcode);
      // Returns this typed as PositionTobaccoEntity so chained setter calls keep the subclass
      // type.
      return this;
   }
}
