/*
 * Turns the rows of v_spirit_product for one item into a ProductSpiritsEntity. The product, its
 * volume, alcohol content, alc code and any producer come from the first row, while each row
 * supplies an alcohol type. getQueryProductByItem hands the base deserializer the query whose one
 * parameter is the item.
 */
package ru.vallera.pos.catalog.service.transport;

import java.sql.ResultSet;
import java.sql.SQLException;

import org.apache.commons.lang3.StringUtils;

import ru.vallera.pos.catalog.ProductEntityDeserializer;
import ru.vallera.pos.catalog.ProductSpiritsAlcoholTypeEntity;
import ru.vallera.pos.catalog.ProductSpiritsEntity;
import ru.vallera.pos.catalog.ProductSpiritsProducerEntity;
import ru.vallera.pos.egais.rests.EgaisProducerType;

public class ProductSpiritsEntityDeserializer extends ProductEntityDeserializer {

    private static final String SPIRITS_QUERY = "SELECT item, alcoholic_content, volume, is_excise, alc_type_code, alc_type_name, alc_code, " +
            "producer_regid, producer_type, producer_inn, producer_kpp, producer_fullname, " +
            "producer_shortname, producer_country, producer_regioncode, producer_address " +
            "FROM v_spirit_product WHERE item = ?";


    @Override
    public ProductSpiritsEntity processProduct(ResultSet resultSet) throws SQLException {
        ProductSpiritsEntity product = null;
        while (resultSet.next()) {
            if(product == null) {
                // Volume uses getDouble, so SQL NULL reads as 0.0, while alcoholic_content goes
                // through getObject and can stay null.
                product = new ProductSpiritsEntity()
                        .setVolume(resultSet.getDouble("volume"))
                        .setAlcoholicContent((Double) resultSet.getObject("alcoholic_content"))
                        .setAlcCode(resultSet.getString("alc_code"));
                product.setItem(resultSet.getString("item"));
                String producer_regid = resultSet.getString("producer_regid");
                // A producer is built only for a non-blank registration id; otherwise the product
                // keeps no producer.
                if(StringUtils.isNotBlank(producer_regid)) {
                    product.setProducer(new ProductSpiritsProducerEntity()
                            .setClientRegId(producer_regid)
                            .setType(EgaisProducerType.forName(resultSet.getString("producer_type")))
                            .setInn(resultSet.getString("producer_inn"))
                            .setKpp(resultSet.getString("producer_kpp"))
                            .setFullName(resultSet.getString("producer_fullname"))
                            .setShortName(resultSet.getString("producer_shortname"))
                            .setCountry(resultSet.getString("producer_country"))
                            .setRegionCode(resultSet.getString("producer_regioncode"))
                            .setAddress(resultSet.getString("producer_address")));
                }
            }
            // Runs for every row, so with three type rows setAlcTypeCode is called three times on
            // the same product.
            ProductSpiritsAlcoholTypeEntity alcType = new ProductSpiritsAlcoholTypeEntity();
            alcType.setAlcTypeCode(resultSet.getString("alc_type_code"));
            alcType.setName(resultSet.getString("alc_type_name"));
            alcType.setExcise(resultSet.getBoolean("is_excise"));
            product.setAlcTypeCode(alcType);
        }
        return product;
    }

    @Override
    public String getQueryProductByItem() {
        return SPIRITS_QUERY;
    }
}
