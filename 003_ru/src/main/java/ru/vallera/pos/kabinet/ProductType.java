/*
 * Lists product kinds, each with a numeric index, the catalogue entity class that stores it and a
 * Russian description. The index is the lookup key for of and the number shown in the spreadsheet
 * hint. The entity's simple class name serves as a discriminator.
 */
package ru.vallera.pos.kabinet;

import java.util.stream.Collectors;
import java.util.stream.Stream;

import ru.vallera.pos.catalog.ProductClothesEntity;
import ru.vallera.pos.catalog.ProductMilkEntity;
import ru.vallera.pos.catalog.ProductPieceEntity;
import ru.vallera.pos.catalog.ProductServiceEntity;
import ru.vallera.pos.catalog.ProductShoesEntity;
import ru.vallera.pos.catalog.ProductSpiritsEntity;
import ru.vallera.pos.catalog.ProductTobaccoEntity;
import ru.vallera.pos.catalog.ProductWeightEntity;

public enum ProductType {

    COUNTABLE(0, ProductPieceEntity.class, "Штучный"),
    SCALABLE(1, ProductWeightEntity.class, "Весовой"),
    ALCOHOL(2, ProductSpiritsEntity.class, "Алкогольная продукция"),
    CLOTHES(3, ProductClothesEntity.class, "Одежда"),
    SHOES(4, ProductShoesEntity.class, "Обувь"),
    SERVICE(5, ProductServiceEntity.class, "Услуга"),
    TOBACCO(6, ProductTobaccoEntity.class, "Табачная продукция"),
    MILK(7, ProductMilkEntity.class, "Молочная продукция");

    private final int index;
    private final Class<?> clazz;
    private final String description;

    ProductType(int index, Class<?> clazz, String description) {
        this.index = index;
        this.clazz = clazz;
        this.description = description;
    }

    /**
     * Searches by index in declaration order. Any unknown index, such as 42 or -1, falls back to
     * COUNTABLE instead of failing.
     */
    public static ProductType of(int index) {
        for (ProductType p : values())
            if (p.index == index)
                return p;

        return ProductType.COUNTABLE;
    }

    /**
     * Builds one line per type in declaration order, each written as index, dash and description;
     * for example, the first line is "0 — Штучный".
     */
    public static String getExcelHint() {
        return Stream.of(values()).map(ProductType::getHint).collect(Collectors.joining("\n"));
    }

    private String getHint() {
        return index + " — " + description;
    }

    /**
     * For ALCOHOL this gives "ProductSpiritsEntity".
     */
    public String getDiscriminator() {
        return clazz.getSimpleName();
    }

    /**
     * Alcohol and tobacco are sold from 18; other types have no age limit.
     */
    public Integer getDefaultMinAge() {
        return this == ALCOHOL || this == TOBACCO ? 18 : null;
    }

    public int getIndex() {
        return index;
    }

    public String getDescription() {
        return description;
    }
}
