package ru.vallera.pos.kabinet;

import java.io.Serializable;

/**
 * Alcohol attributes, as returned by getAlcoholMeta.
 */
public interface KabinetProductSpiritsMeta extends Serializable
{
    String getAlcCode();

    String getAlcTypeCode();

    Double getCapacity();

    Double getAlcContent();
}
