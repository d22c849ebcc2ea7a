/*
 * Lists VAT rates with an id, numeric rate, two descriptions and three position numbers, and finds
 * a constant from an id, ordinal, numeric or text rate, EDO text, name or index. Lookup maps are
 * filled once at class load, and rates 18 and 118 are added as aliases of the 20% constants. A
 * null numeric rate gives NDS_NO_TAX and most unknown input gives DEFAULT, but getByIndex returns
 * null and of throws.
 */
package ru.cynelin.start.catalog;

import java.util.Arrays;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;

public enum Tax {

    /**
     * Arguments run id, rate, description, EDO text, index, atolIndex, shtrihIndex. Calculated
     * rates are stored as 100 plus the percent, so 120 pairs with "20 / 120".
     */
    NDS_NO_TAX(0, null, "Без НДС", "без НДС", 6, 6, 4),
    NDS_0(1, 0, "НДС 0%", "0%", 5, 5, 3),
    NDS_10(2, 10, "НДС 10%", "10%", 2, 2, 2),
    NDS_20(3, 20, "НДС 20%", "20%", 1, 7, 1),
    NDS_10_CALCULATED(4, 110, "НДС Расчетная 10%", "10 / 110", 4, 4, 6),
    NDS_20_CALCULATED(5, 120, "НДС Расчетная 20%", "20 / 120", 3, 8, 5),
    NDS_5(6, 5, "НДС 5%", "5%", 7, 9, 7),
    NDS_7(7, 7, "НДС 7%", "7%", 8, 10, 8),
    NDS_5_CALCULATED(8, 105, "НДС Расчетная 5%", "5 / 105", 9, 11, 9),
    NDS_7_CALCULATED(9, 107, "НДС Расчетная 7%", "7 / 107", 10, 12, 10),
    NDS_22(10, 22, "НДС 22%", "22%", 11, 13, 11),
    NDS_22_CALCULATED(11, 122, "НДС Расчетная 22%", "22 / 122", 12, 14, 12);

    public static final Tax DEFAULT = NDS_20;

    private static final Map<Integer, Tax> cachedById;
    private static final Map<Integer, Tax> cachedByRate;
    private static final Map<String, Tax> cachedByEdoRate;
    private static final Map<Integer, Tax> cachedByIndex;

    static {
        // toMap throws on a repeated key, so ids, indexes, non-null rates and EDO texts must stay
        // distinct. NDS_NO_TAX is left out of both rate maps because its rate is null.
        cachedById = Arrays.stream(values()).collect(Collectors.toMap(Tax::getId, Function.identity()));
        cachedByIndex = Arrays.stream(values()).collect(Collectors.toMap(Tax::getIndex, Function.identity()));
        cachedByRate = Arrays.stream(values()).filter(tax -> tax.rate != null)
                .collect(Collectors.toMap(t -> t.rate, Function.identity()));
        // With these aliases, rate 18 resolves to NDS_20 and 118 to NDS_20_CALCULATED; "18%" and
        // "18 / 118" do the same below.
        cachedByRate.put(18, NDS_20);
        cachedByRate.put(118, NDS_20_CALCULATED);
        cachedByEdoRate = Arrays.stream(values()).filter(tax -> tax.rate != null)
                .collect(Collectors.toMap(t -> t.edoDescription, Function.identity()));
        cachedByEdoRate.put("18%", NDS_20);
        cachedByEdoRate.put("18 / 118", NDS_20_CALCULATED);
    }

    private final String edoDescription;
    /**
     * description and rate belong to a constant shared by the whole program, so their setters
     * change them for every caller, while the lookup maps keep the keys they were built with.
     */
    private String description;
    private final int id;
    private final int index;
    private final int atolIndex;
    private final int shtrihIndex;
    private Integer rate;

    Tax(int id, Integer rate, String description, String edoDescription, int index, int atolIndex, int shtrihIndex) {
        this.id = id;
        this.rate = rate;
        this.description = description;
        this.edoDescription = edoDescription;
        this.index = index;
        this.atolIndex = atolIndex;
        this.shtrihIndex = shtrihIndex;
    }

    /**
     * The constant stored by its ordinal (cg_product.tax); an unknown one gives DEFAULT.
     */
    public static Tax getByOrdinal(int ordinal) {
        return ordinal >= 0 && ordinal < values().length ? values()[ordinal] : DEFAULT;
    }

    public static Tax getById(int id) {
        return cachedById.getOrDefault(id, DEFAULT);
    }

    /**
     * intValue truncates, so 10.9f gives NDS_10 and 118.0f gives NDS_20_CALCULATED.
     */
    public static Tax getByRate(Float rate) {
        if (rate == null) {
            return NDS_NO_TAX;
        } else {
            return getByRate(rate.intValue());
        }
    }

    public static Tax getByRate(Integer rate) {
        if (rate == null) {
            return NDS_NO_TAX;
        } else {
            return cachedByRate.getOrDefault(rate, DEFAULT);
        }
    }

    /**
     * Blank text gives DEFAULT, unlike a null number, and "без ндс" in any case gives NDS_NO_TAX.
     * Otherwise a comma becomes a dot and only the integer part is parsed: "10,00" gives NDS_10,
     * "120" gives NDS_20_CALCULATED, and unparseable text gives DEFAULT.
     */
    public static Tax getByRate(String rate) {
        String value = StringUtils.trimToNull(rate);
        if (value == null) {
            return DEFAULT;
        }
        if (value.equalsIgnoreCase(NDS_NO_TAX.description)) {
            return NDS_NO_TAX;
        }
        try {
            return cachedByRate.getOrDefault(Integer.parseInt(value.replace(',', '.').split("\\.")[0]), DEFAULT);
        } catch (Exception e) {
            return DEFAULT;
        }
    }

    /**
     * Needs the exact EDO text after trimming, such as "20 / 120" for NDS_20_CALCULATED; "без НДС"
     * is not in the map and gives DEFAULT.
     */
    public static Tax getByEdo(String rate) {
        String value = StringUtils.trimToNull(rate);
        if (value == null) {
            return DEFAULT;
        }
        return cachedByEdoRate.getOrDefault(value, DEFAULT);
    }

    /**
     * Renames the 18% constant names to the 20% ones before Enum.valueOf, which throws
     * IllegalArgumentException on an unknown name and NullPointerException on null.
     */
    public static Tax of(String value) {
        String name = StringUtils.replaceEach(value,
                new String[]{"NDS_18", "NDS_18_CALCULATED"}, new String[]{"NDS_20", "NDS_20_CALCULATED"});
        return Tax.valueOf(name);
    }

    /**
     * Searches the index column despite the parameter name, so 7 gives NDS_5, whose atolIndex is
     * 9. An unknown value gives null.
     */
    public static Tax getByIndex(Integer atolIndex) {
        return cachedByIndex.get(atolIndex);
    }

    public int getId() {
        return id;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setRate(Integer rate) {
        this.rate = rate;
    }

    /**
     * What the tax column of the goods Excel file takes: one line per tax, such as "20 — НДС 20%".
     */
    public static String getExcelHint() {
        return Arrays.stream(values()).map(t -> t.getStringRate() + " — " + t.description).collect(Collectors.joining("\n"));
    }

    /**
     * NDS_20_CALCULATED gives "120", which getByRate(String) maps back to it, while NDS_NO_TAX
     * gives its description.
     */
    public String getStringRate() {
        return rate != null ? rate.toString() : description;
    }

    public Float getRateAsFloat() {
        return rate != null ? rate.floatValue() : null;
    }

    public int getAtolIndex() {
        return atolIndex;
    }

    public int getShtrihIndex() {
        return shtrihIndex;
    }

    public int getIndex() {
        return index;
    }
}
