/*
 * Holds the field values of one goods position, starting from random or fixed defaults that
 * callers can override through chainable setters, several of which validate their argument. The
 * package-level build methods turn the current values into document elements: two full position
 * layouts, and two short references made of identity plus wbRegID. Each build creates new element
 * objects, so one builder can be built again after more setter calls. Setting fullName also resets
 * shortName, so call shortName afterwards if the short name must differ.
 */
package ru.vallera.pos.egais.remote;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.RandomUtils;
import org.apache.commons.lang3.StringUtils;

import ru.vallera.pos.egais.documents.AMCforDocType;
import ru.vallera.pos.egais.documents.BoxamcType;
import ru.vallera.pos.egais.documents.InformBPositionType;
import ru.vallera.pos.egais.documents.InformF1Type;
import ru.vallera.pos.egais.documents.InformF2PositionType;
import ru.vallera.pos.egais.documents.InformF2Type;
import ru.vallera.pos.egais.documents.InformF2TypeItem;
import ru.vallera.pos.egais.documents.InformF2TypeItemBC;
import ru.vallera.pos.egais.documents.MarkInfoTypeBC;
import ru.vallera.pos.egais.documents.PositionType5;
import ru.vallera.pos.egais.documents.PositionType7;
import ru.vallera.pos.egais.documents.ProductInfoV2;
import ru.vallera.pos.egais.documents.ProductType2;

public class PositionBuilder implements Serializable {
    private static final long serialVersionUID = 1L;

    private String identity = BuilderUtils.getRandom("POS", 15);
    private String alcCode = BuilderUtils.getRandom(19);
    private String vCode = BuilderUtils.getRandom(3);
    private BigDecimal quantity = BigDecimal.ONE;
    private String wbRegID = BuilderUtils.getRandom("FB", 15);
    private String form1RegId = BuilderUtils.getRandom("FA", 15);
    private String fullName = BuilderUtils.getRandomWords(5, 20);
    /**
     * The default short name is the first 20 characters of the random full name.
     * StringUtils.substring returns shorter strings whole.
     */
    private String shortName = StringUtils.substring(fullName, 0, 20);
    private BigDecimal alcVolume = BigDecimal.valueOf(40);
    private BigDecimal capacity = BigDecimal.ONE;
    /**
     * RandomUtils.nextInt excludes its upper bound, so the default price ranges from 0.00 to 99.99
     * in cents. For example, 1234 gives 12.34.
     */
    private BigDecimal price = BigDecimal.valueOf(RandomUtils.nextInt(0, 10000) / 100d);
    private ProducerBuilder producerBuilder = ProducerBuilder.make();
    /**
     * Starts empty, so the version-3 build leaves out the excise mark list unless exciseMarks is
     * called.
     */
    private List<String> exciseMarks = new ArrayList<>();

    private PositionBuilder() {
    }

    public static PositionBuilder make() {
        return new PositionBuilder();
    }

    /**
     * The producer builder is asked for a new producer element on every waybill position build.
     */
    public PositionBuilder withProducer(ProducerBuilder producerBulder) {
        this.producerBuilder = producerBulder;
        return this;
    }

    public PositionBuilder wbRegID(String wbRegID) {
        this.wbRegID = wbRegID;
        return this;
    }

    public PositionBuilder form1RegID(String form1RegId) {
        this.form1RegId = form1RegId;
        return this;
    }

    public PositionBuilder identity(String identity) {
        this.identity = identity;
        return this;
    }

    /**
     * StringUtils.length returns 0 for null, so null is rejected here as well as any string that
     * is not exactly 19 characters long.
     */
    public PositionBuilder alcCode(String alcCode) {
        if (StringUtils.length(alcCode) != 19)
            throw new IllegalArgumentException("alcCode length must be 19 symbols");
        this.alcCode = alcCode;
        return this;
    }

    /**
     * As with alcCode, null and any length other than 3 throw.
     */
    public PositionBuilder vCode(String vCode) {
        if (StringUtils.length(vCode) != 3)
            throw new IllegalArgumentException("vCode length must be 3 symbols");
        this.vCode = vCode;
        return this;
    }

    /**
     * isBlank rejects null, empty and whitespace-only names. The short name is then recomputed
     * from the new full name, which discards any earlier shortName call.
     */
    public PositionBuilder fullName(String fullName) {
        if (StringUtils.isBlank(fullName))
            throw new IllegalArgumentException("fullName must be not epmty");
        this.fullName = fullName;
        this.shortName = StringUtils.substring(this.fullName, 0, 20);
        return this;
    }

    /**
     * Not validated. Call it after fullName, because fullName overwrites this value.
     */
    public PositionBuilder shortName(String shortName) {
        this.shortName = shortName;
        return this;
    }

    public PositionBuilder alcVolume(BigDecimal alcVolume) {
        // compareTo ignores scale, so 0.00 is rejected just like 0. A null argument fails on
        // compareTo with a NullPointerException rather than the IllegalArgumentException.
        if (alcVolume.compareTo(BigDecimal.ZERO) <= 0)
            throw new IllegalArgumentException("alcVolume must be greater then zero");
        this.alcVolume = alcVolume;
        return this;
    }

    public PositionBuilder capacity(BigDecimal capacity) {
        // The same rule applies: the value must be strictly positive and non-null.
        if (capacity.compareTo(BigDecimal.ZERO) <= 0)
            throw new IllegalArgumentException("capacity must be greater then zero");
        this.capacity = capacity;
        return this;
    }

    public PositionBuilder quantity(BigDecimal quantity) {
        // The same rule applies: zero, negative and null quantities throw.
        if (quantity.compareTo(BigDecimal.ZERO) <= 0)
            throw new IllegalArgumentException("quantity must be greater then zero");
        this.quantity = quantity;
        return this;
    }

    public PositionBuilder price(BigDecimal price) {
        // A price set here must be above zero, even though the random default can be 0.00.
        if (price.compareTo(BigDecimal.ZERO) <= 0)
            throw new IllegalArgumentException("price must be greater then zero");
        this.price = price;
        return this;
    }

    /**
     * Builds the older position layout. It places product details inline, puts the form-1 reg id
     * in its own InformF1 element, and wraps wbRegID in an InformF2 item.
     */
    PositionType5 buildWayBillPositionV2() {
        PositionType5 position = BuilderUtils.EGAIS_BUILDER_FACTORY.createPositionType5();
        position.setIdentity(identity);
        position.setQuantity(quantity);
        position.setPrice(price);

        ProductInfoV2 productInfo = BuilderUtils.EGAIS_BUILDER_FACTORY.createProductInfoV2();
        // The product type is always this fixed enum constant, and no setter changes it.
        productInfo.setType(ProductType2.АП);
        productInfo.setAlcCode(alcCode);
        productInfo.setProductVCode(vCode);
        productInfo.setFullName(fullName);
        productInfo.setShortName(shortName);
        productInfo.setAlcVolume(alcVolume);
        productInfo.setCapacity(capacity);
        productInfo.setProducer(producerBuilder.buildForWayBill());
        position.setProduct(productInfo);

        InformF1Type form1 = BuilderUtils.EGAIS_BUILDER_FACTORY.createInformF1Type();
        form1.setRegId(form1RegId);
        position.setInformF1(form1);

        InformF2Type form2 = BuilderUtils.EGAIS_BUILDER_FACTORY.createInformF2Type();
        InformF2TypeItem informF2TypeItem = BuilderUtils.EGAIS_BUILDER_FACTORY.createInformF2TypeItem();
        informF2TypeItem.setF2RegId(wbRegID);
        form2.setInformF2Item(informF2TypeItem);
        position.setInformF2(form2);
        return position;
    }

    /**
     * Builds the newer position layout. Unlike the version-2 build, the form-1 reg id goes
     * directly on the position, and the form-2 part carries excise mark information.
     */
    PositionType7 buildWayBillPositionV3() {
        PositionType7 position = BuilderUtils.EGAIS_BUILDER_FACTORY.createPositionType7();
        position.setIdentity(identity);
        position.setQuantity(quantity);
        position.setPrice(price);

        ProductInfoV2 productInfo = BuilderUtils.EGAIS_BUILDER_FACTORY.createProductInfoV2();
        productInfo.setType(ProductType2.АП);
        productInfo.setAlcCode(alcCode);
        productInfo.setProductVCode(vCode);
        productInfo.setFullName(fullName);
        productInfo.setShortName(shortName);
        productInfo.setAlcVolume(alcVolume);
        productInfo.setCapacity(capacity);
        productInfo.setProducer(producerBuilder.buildForWayBill());
        position.setProduct(productInfo);

        position.setFARegId(form1RegId);
        InformF2TypeItemBC form2 = BuilderUtils.EGAIS_BUILDER_FACTORY.createInformF2TypeItemBC();
        form2.setF2RegId(wbRegID);
        MarkInfoTypeBC markInfo = BuilderUtils.EGAIS_BUILDER_FACTORY.createMarkInfoTypeBC();
        BoxamcType boxamcType = BuilderUtils.EGAIS_BUILDER_FACTORY.createBoxamcType();
        // One box entry is always added to the mark info. The amc list inside it is attached only
        // when at least one excise mark is set, so an empty list produces a box with no list.
        if (!exciseMarks.isEmpty()) {
            AMCforDocType amsList = BuilderUtils.EGAIS_BUILDER_FACTORY.createAMCforDocType();
            amsList.getAmc().addAll(exciseMarks);
            boxamcType.setAmclist(amsList);
        }
        markInfo.getBoxpos().add(boxamcType);
        form2.setMarkInfo(markInfo);
        position.setInformF2(form2);
        return position;
    }

    /**
     * Produces only the position identity and wbRegID as its reg id.
     */
    InformBPositionType buildFormBPosition() {
        InformBPositionType positionB2 = BuilderUtils.EGAIS_BUILDER_FACTORY.createInformBPositionType();
        positionB2.setIdentity(identity);
        positionB2.setInformBRegId(wbRegID);
        return positionB2;
    }

    /**
     * Carries the same two values as buildFormBPosition but uses the form-2 element type.
     */
    InformF2PositionType buildForm2Position() {
        InformF2PositionType positionB2 = BuilderUtils.EGAIS_BUILDER_FACTORY.createInformF2PositionType();
        positionB2.setIdentity(identity);
        positionB2.setInformF2RegId(wbRegID);
        return positionB2;
    }

    public String getIdentity() {
        return identity;
    }

    public String getAlcCode() {
        return alcCode;
    }

    public String getvCode() {
        return vCode;
    }

    public BigDecimal getQuantity() {
        return quantity;
    }

    public BigDecimal getPrice() {
        return price;
    }

    public String getWbRegID() {
        return wbRegID;
    }

    public String getForm1RegID() {
        return form1RegId;
    }

    public String getFullName() {
        return fullName;
    }

    public String getShortName() {
        return shortName;
    }

    public BigDecimal getAlcVolume() {
        return alcVolume;
    }

    public BigDecimal getCapacity() {
        return capacity;
    }

    /**
     * exciseMarks is not included in this text.
     */
    @Override
    public String toString() {
        return "PositionBuilder{" +
                "identity='" + identity + '\'' +
                ", alcCode='" + alcCode + '\'' +
                ", vCode='" + vCode + '\'' +
                ", quantity=" + quantity +
                ", wbRegID='" + wbRegID + '\'' +
                ", form1RegId='" + form1RegId + '\'' +
                ", fullName='" + fullName + '\'' +
                ", shortName='" + shortName + '\'' +
                ", alcVolume=" + alcVolume +
                ", capacity=" + capacity +
                ", price=" + price +
                ", producerBuilder=" + producerBuilder +
                '}';
    }

    /**
     * Stores the caller's list as given, not a copy. Changes the caller makes to that list later
     * show up in the next version-3 build.
     */
    public PositionBuilder exciseMarks(List<String> exciseMarks) {
        this.exciseMarks = exciseMarks;
        return this;
    }
}
