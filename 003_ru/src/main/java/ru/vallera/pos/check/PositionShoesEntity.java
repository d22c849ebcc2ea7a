/*
 * Shoe position stored in its own table: a marked position of goods type SHOES whose split copies
 * keep the excise barcode.
 */
package ru.vallera.pos.check;

import javax.persistence.DiscriminatorValue;
import javax.persistence.Entity;
import javax.persistence.Table;

import ru.cynelin.start.catalog.GoodsType;

@Entity
@Table(name = "CH_PositionShoes")
@DiscriminatorValue("ProductShoesEntity")
public class PositionShoesEntity extends PositionMarkedEntity {

    private static final long serialVersionUID = -6849081323505424162L;

    @Override
    public PositionShoesEntity cloneSplitted() {
        PositionShoesEntity positionEntity = (PositionShoesEntity) super.cloneSplitted();
        // Copies the excise barcode onto the split copy as well.
        positionEntity.setExciseBarcode(getExciseBarcode());
        return positionEntity;
    }

    @Override
    public PositionShoesEntity setExciseBarcode(String exciseBarcode) {
        super.setExciseBarcode(exciseBarcode);
        return this;
    }

    @Override
    public GoodsType getGoodsType() {
        return GoodsType.SHOES;
    }
}
