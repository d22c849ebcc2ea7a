/*
 * Carries the alcohol type code, strength and volume for a minimum retail price lookup. It also
 * stores the local UTC offset in minutes, captured when the object is created and not refreshed
 * afterwards.
 */
package ru.cynelin.start.server.hub.domain.mrp;

import java.time.temporal.ChronoField;
import java.util.Objects;

import org.jetbrains.annotations.NotNull;

import ru.vallera.pos.catalog.ProductSpiritsAlcoholTypeEntity;
import ru.cynelin.domain.BaseRequestData;
import ru.cynelin.utils.time.Now;

public class MinRetailPriceRequestData implements BaseRequestData {

    private static final long serialVersionUID = 5521480361521695916L;

    private String vCode;
    private double alcoholContent;
    private double alcoholVolume;
    private Long offset;

    public MinRetailPriceRequestData(@NotNull ProductSpiritsAlcoholTypeEntity vCode,
                                     double alcoholContent, double alcoholVolume) {
        // vCode must be non-null, or calling getAlcTypeCode on it throws NullPointerException
        // before any field is set.
        this.vCode = vCode.getAlcTypeCode();
        this.alcoholContent = alcoholContent;
        this.alcoholVolume = alcoholVolume;
        // Offset seconds divided by 60 gives whole minutes. For example, +03:00 is 10800 seconds,
        // stored as 180, and +05:45 is 20700 seconds, stored as 345.
        this.offset = Now.zonedDateTime().getOffset().getLong(ChronoField.OFFSET_SECONDS) / 60;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        MinRetailPriceRequestData that = (MinRetailPriceRequestData) o;
        // offset is not compared, so two lookups for the same code, strength and volume count as
        // equal even when built under different offsets.
        return Objects.equals(vCode, that.vCode)
                && this.alcoholContent == that.alcoholContent
                && this.alcoholVolume == that.alcoholVolume;
    }

    @Override
    public int hashCode() {
        // Hashes the same three fields that equals compares and leaves offset out.
        return Objects.hash(vCode, alcoholContent, alcoholVolume);
    }
}
