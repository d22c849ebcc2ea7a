package ru.vallera.pos.catalog;

import java.io.Serializable;
import java.math.BigDecimal;

import javax.persistence.Entity;
import javax.persistence.Table;
import javax.persistence.Transient;

import org.apache.commons.lang3.builder.ToStringBuilder;
import org.hibernate.annotations.Cache;
import org.hibernate.annotations.CacheConcurrencyStrategy;

/**
 * Вторичные коды (артикулы и штрихкоды) товара. Простые штрихкоды указывают
 * на одну позицию товара. В более сложных случаях, возможны следующие типы
 * штрихкодов (определяемые по полю type):
 * ASSORTMENT_TYPE - Штрихкод относится к соответствующему артикулу штучно
 * 
 * REDUCTION_TYPE - Штрихкод указывает на то количество, которое надо списать 
 * со склада и применить для него "родительскую" цену. Нужно для продажи упаковок
 * товара, к примеру, банки заставлены бутылками. Когда продается бутылка с чужим
 * штрихкодом (по родительской цене), то на самом деле происходит списание всей 
 * упаковки (банки). Такие коды используются для создания/редактирования упаковок.
 * Например через данный тип кода можно задать, что у нас в упаковке будет 96 бутылок
 * 
 * REMARKING_TYPE - Штрихкод используется для перемаркировки. К примеру, у нас 
 * есть на складе 12 пакетов туалетной бумаги, а прайс такой: штучно = 3р, упаковка = 10р.
 * В этом случае для создания/редактирования упаковок (если иные способы неактуальны)
 * можно воспользоваться таким типом. Перемаркировав 10 пакетов, как одну упаковку,
 * продадут ее за 10р, а на остаток по прайсу штучно: 2п. * 3р.
 * 
 * SHORT_TYPE - Сокращение для артикула. Являются уникальными на набор 
 * филиалов/рабочих мест, т.е. для конкретного набора filialCodes не могут 
 * дублироваться
 */
@Entity
@Table(name = "CG_Barcode")
@Cache(usage = CacheConcurrencyStrategy.READ_WRITE)
public class BarcodeEntity implements Serializable {
    private static final long serialVersionUID = -7795732968496610956L;

	public static final String ASSORTMENT_TYPE = "ASSORTMENT_TYPE";
	public static final String REDUCTION_TYPE = "REDUCTION_TYPE";
	public static final String REMARKING_TYPE = "REMARKING_TYPE";
	public static final String REPACKING_TYPE = "REPACKING_TYPE";
	public static final String SHORT_TYPE = "SHORT_TYPE";

    private String barCode;
	private String type = ASSORTMENT_TYPE;
	/**
	 * Thousandths of a unit: 1000 is one piece, and a pack of 96 bottles is 96000.
	 */
	private long count = 1000;   //в тысячных долях
	
	/**
	 * Not persisted; 1000 stands for one to one.
	 */
	@Transient
	private long ratio = 1000; // 1:1
	
	public BarcodeEntity() {}

    public BarcodeEntity(String barCode) {
      this.barCode = barCode;
   }

   @Override
    public boolean equals(Object object) {
        boolean result = false;
        // Only the barcode string is compared; type and count are ignored. An entity with a null
        // barcode equals no entity, not even itself.
        if(object instanceof BarcodeEntity && ((BarcodeEntity)object).getBarCode() != null) {
            if(((BarcodeEntity)object).getBarCode().equals(getBarCode()))
                result = true;
        }
        return result;
    }

    @Override
    public int hashCode() {
    	// Hash uses the barcode alone, matching equals.
    	return barCode != null ? barCode.hashCode() : 0;
    }

    @Override
    public String toString() {
    	return ToStringBuilder.reflectionToString(this);
    }

	public String getType() {
		return type;
	}

	/**
	 * Setters return this so calls can be chained.
	 */
	public BarcodeEntity setType(String type) {
		this.type = type;
		return this;
	}

	public long getCount() {
		return count;
	}

	public BigDecimal getCountBigDecimal() {
		// Scale 3 turns thousandths into units: 1500 becomes 1.500.
		return BigDecimal.valueOf(count, 3);
	}

	public BarcodeEntity setCount(long count) {
		this.count = count;
		return this;
	}

	public String getBarCode() {
		return barCode;
	}

	public BarcodeEntity setBarCode(String barCode) {
		this.barCode = barCode;
		return this;
	}

	public long getRatio() {
		return ratio;
	}

	public BarcodeEntity setRatio(long ratio) {
		this.ratio = ratio;
		return this;
	}
	
	/**
	 * This check and isBarcode are exact opposites. Only SHORT_TYPE is an article. All other
	 * types, REPACKING_TYPE and a null type included, count as barcodes.
	 */
	public boolean isArticle() {
		return SHORT_TYPE.equals(getType());
	}

	public boolean isBarcode() {
		return !SHORT_TYPE.equals(getType());
	}
}
