/*
 * Alcohol data for a product: a single code plus a set of codes, type code, capacity and alcohol
 * content.
 */
package ru.vallera.pos.kabinet;

import java.io.Serializable;
import java.util.Set;

public interface KabinetProductSpiritsMeta extends Serializable
{
    String getAlcCode();

    String getAlcTypeCode();

    Double getCapacity();

    Double getAlcContent();

    Set<String> getAlcCodes();
}
