/*
 * Maps one product price row to the CG_Price table. A row has a sequence-generated id, an amount
 * kept as a whole number of hundredths, an optional validity window, a price number, a
 * three-letter currency defaulting to RUB, and the owning product joined through product_item.
 * Both the entity and its product link use Hibernate's read-write second-level cache. Setters
 * return this so a price can be built in one chained expression.
 */
package ru.vallera.pos.catalog;

import java.io.Serializable;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Date;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.SequenceGenerator;
import javax.persistence.Table;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;

import org.apache.commons.lang3.builder.ToStringBuilder;
import org.hibernate.annotations.Cache;
import org.hibernate.annotations.CacheConcurrencyStrategy;

@Entity
@Table(name = "CG_Price")
@Cache(usage = CacheConcurrencyStrategy.READ_WRITE)
public class PriceEntity implements Serializable {
    private static final long serialVersionUID = 1L;

    @Id
    @GeneratedValue(strategy=GenerationType.SEQUENCE, generator="hib_seq")
    @SequenceGenerator(name="hib_seq", sequenceName="catalog_hibernate_sequence")
    private Long id;

    @Column(name = "price", nullable = false)
    private Long price;

    @Column(name = "beginDate")
    @Temporal(TemporalType.TIMESTAMP)
    private Date beginDate;

    @Column(name = "endDate")
    @Temporal(TemporalType.TIMESTAMP)
    private Date endDate;

    @Column(name = "price_number")
    private Integer number;

    @Column(name = "id_currency", length = 3)
    private String currency = "RUB";

    @ManyToOne
    @JoinColumn(name="product_item")
    @Cache(usage = CacheConcurrencyStrategy.READ_WRITE)
    private ProductEntity product;

    @Override
    public boolean equals(Object obj) {
        // super here is Object.equals, so two PriceEntity instances are equal only when they are
        // the same object, even with identical ids.
        return (obj instanceof PriceEntity) && super.equals(obj);
    }

    public boolean isActive(Long beforeStartActiveDelay) {
        // A price with no dates at all counts as active whatever delay is passed.
        if (null == beginDate && null == endDate) {
            return true;
        }

        long now = System.currentTimeMillis();
        if (endDate.getTime() > now) {
            return true;
        } else if ((beginDate.getTime() - beforeStartActiveDelay) <= now) {
            return true;
        } else if (((beginDate.getTime() - beforeStartActiveDelay) <= now) && (endDate.getTime() > now)) {
            return true;
        }

        return false;
    }

    @Override
    public int hashCode() {
        // Hash buckets follow the amount alone, so distinct prices of the same value collide while
        // equals still tells them apart by identity.
        return price.intValue();
    }

    @Override
    public String toString() {
        return ToStringBuilder.reflectionToString(this);
    }

    public Long getId() {
        return id;
    }

    public PriceEntity setId(Long id) {
        this.id = id;
        return this;
    }

    public long getPrice() {
        return price;
    }

    public PriceEntity setPrice(long price) {
        this.price = price;
        return this;
    }

    public BigDecimal getPriceBigDecimal() {
        // Scale 2 turns hundredths back into currency units: a stored 12345 becomes 123.45.
        return BigDecimal.valueOf(price, 2);
    }

    // Цена хранится в сотых долях, округление HALF_EVEN
    public PriceEntity setPriceBigDecimal(BigDecimal bdprice) {
        // HALF_EVEN sends exact halves to the even neighbour: 10.125 becomes 1012.5 and rounds to
        // 1012, while 10.135 becomes 1013.5 and rounds to 1014. Finer fractions are rounded, never
        // rejected.
        this.price = bdprice.multiply(BigDecimal.valueOf(100, 0)).setScale(0, RoundingMode.HALF_EVEN).longValue();
        return this;
    }

    public Date getBeginDate() {
        return beginDate;
    }

    public PriceEntity setBeginDate(Date startDate) {
        this.beginDate = startDate;
        return this;
    }

    public Date getEndDate() {
        return endDate;
    }

    public PriceEntity setEndDate(Date endDate) {
        this.endDate = endDate;
        return this;
    }

    public Integer getNumber() {
        return number;
    }

    public PriceEntity setNumber(Integer number) {
        this.number = number;
        return this;
    }

    public ProductEntity getProduct() {
        return product;
    }

    public PriceEntity setProduct(ProductEntity product) {
        this.product = product;
        return this;
    }

    public String getCurrency() {
        return currency;
    }

    public PriceEntity setCurrency(String currency) {
        this.currency = currency;
        return this;
    }

}
