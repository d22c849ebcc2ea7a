/*
 * Maps the tax systems between the enum constants, their number and a bit mask. A constant's
 * number is its ordinal and its bit is one shifted left by that ordinal, so reordering the
 * constants changes every code. forMask and toMask convert between a mask and a set of systems.
 * The name and number lookups fall back to DEFAULT and null respectively.
 */
package ru.vallera.pos.fiscalprinter;

import java.util.EnumSet;
import java.util.Set;
import java.util.stream.Stream;

/**
 * Tax systems (tags 1055/1062). The number is the index of the system, the bit its place in the mask
 * of tag 1062.
 */
public enum TaxMode {
	DEFAULT("Общая", "ОСН"),
	SIMPLIFIED_INCOME("Упрощенная доход", "УСН доход"),
	SIMPLIFIED_INCOME_MINUS_EXPENSE("Упрощенная доход минус расход", "УСН доход-расход"),
	ENVD("Единый налог на вмененный доход", "ЕНВД"),
	AGRICULTURAL("Единый сельскохозяйственный налог", "ЕСХН"),
	PATENT("Патентная система налогообложения", "ПСН");

	private final String label;
	private final String shortLabel;

	TaxMode(String label, String shortLabel) {
		this.label = label;
		this.shortLabel = shortLabel;
	}

	public String getLabel() {
		return label;
	}

	public String getShortLabel() {
		return shortLabel;
	}

	public int getNumber() {
		return ordinal();
	}

	/**
	 * Example: SIMPLIFIED_INCOME has ordinal 1, so its bit is 2; forMask(3) therefore gives
	 * DEFAULT and SIMPLIFIED_INCOME.
	 */
	public int getBit() {
		return 1 << ordinal();
	}

	public static TaxMode forNumber(short number) {
		// Numbers outside 0 to 5 give null, not DEFAULT.
		return number >= 0 && number < values().length ? values()[number] : null;
	}

	public static Set<TaxMode> forMask(int mask) {
		Set<TaxMode> result = EnumSet.noneOf(TaxMode.class);
		for (TaxMode t : values()) {
			// Mask bits above the six known systems are ignored.
			if ((mask & t.getBit()) != 0) {
				result.add(t);
			}
		}
		return result;
	}

	public static long toMask(Set<TaxMode> modes) {
		long mask = 0;
		for (TaxMode t : modes) {
			mask |= t.getBit();
		}
		return mask;
	}

	/**
	 * The first of the given systems in their declared order, or DEFAULT for none.
	 */
	public static TaxMode getFirst(Set<TaxMode> modes) {
		return getAllModes().filter(modes::contains).findFirst().orElse(DEFAULT);
	}

	public static Stream<TaxMode> getAllModes() {
		return Stream.of(values());
	}

	public static TaxMode getForNameOrDefault(String name) {
		return getAllModes().filter(t -> t.name().equals(name)).findFirst().orElse(DEFAULT);
	}
}
