/*
 * Turns one parsed tax-rate record into a Tax value. The constructor only stores the raw fields,
 * and validate() chooses the rate. It requires a rate code, then tries a fixed chain of
 * converters: fiscal KKT type, non-zero percent, name, printed name, zero percent. The first
 * non-null result is stored in rate, so getRate() has a value only after validate() succeeds. When
 * needToSwitchTax22 is set, 18% and 20% inputs map to the 22% taxes.
 */
package ru.vallera.pos.catalog.service.start.atolparser.types;

import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.function.Supplier;

import org.apache.commons.lang3.StringUtils;

import lombok.Getter;
import ru.vallera.pos.catalog.service.start.CatalogParserException;
import ru.vallera.pos.settings.CashSettings;
import ru.vallera.pos.settings.SettingsManager;
import ru.cynelin.start.catalog.Tax;

public class TaxRateParsed implements ParsedDataType {

	static final CashSettings cashSettings = SettingsManager.getSettings(CashSettings.class);

	@Getter
	private final Integer rateCode;
	private final String name;
	private final String printedName;
	private final Long percent;
	private final TaxRateKktType kktRateType;

	/**
	 * When true, 18% and 20% inputs from the percent or the name yield the 22% taxes instead of
	 * the 20% ones.
	 */
	private final Boolean needToSwitchTax22;

	@Getter
	private Tax rate;

	public TaxRateParsed(boolean needToSwitchTax22, Integer rateCode, String name, String printedName, Long percent, TaxRateKktType kktRateType) {
		this.rateCode = rateCode;
		this.name = name;
		this.printedName = printedName;
		this.percent = percent;
		this.kktRateType = kktRateType;
		this.needToSwitchTax22 = needToSwitchTax22;
	}

	@Override
	public void validate() {
		if (rateCode == null) {
			throw new CatalogParserException("Ставка без кода");
		}

		// Order matters: zero percent comes last, so a 0 percent record named "Без НДС" resolves
		// to NDS_NO_TAX rather than NDS_0.
		List<Supplier<Tax>> taxConverters = Arrays.asList(
				this::getTaxByFiscalCode,
				this::getTaxByNonZeroValue,
				()-> getTaxByName(name),
				()-> getTaxByName(printedName),
				this::getTaxByZeroValue
		);

		// map is lazy and findFirst short-circuits, so converters after the first non-null result
		// are never called; if all five return null, parsing fails.
		rate = taxConverters.stream().map(Supplier::get).filter(Objects::nonNull).findFirst()
				.orElseThrow(() -> new CatalogParserException("Не удалось преобразовать ставку"));
	}

	/**
	 * Case-insensitive substring checks in order, and the first hit wins; "Без НДС 20%" gives
	 * NDS_NO_TAX, and "НДС 20/120" gives NDS_20_CALCULATED, or NDS_22_CALCULATED when switching.
	 */
	private Tax getTaxByName(String name) {
		if(name == null) {
			return null;
		}
		if (StringUtils.containsIgnoreCase(name, "Без НДС") || StringUtils.containsIgnoreCase(name, "не облагается")) {
			return Tax.NDS_NO_TAX;
		} else if(StringUtils.containsIgnoreCase(name, "18/118") || StringUtils.containsIgnoreCase(name, "20/120")) {
			return needToSwitchTax22 ? Tax.NDS_22_CALCULATED : Tax.NDS_20_CALCULATED;
		} else if (StringUtils.containsIgnoreCase(name, "22/122")) {
			return Tax.NDS_22_CALCULATED;
		} else if (StringUtils.containsIgnoreCase(name, "10/110")) {
			return Tax.NDS_10_CALCULATED;
		} else if(StringUtils.containsIgnoreCase(name, "18%") || StringUtils.containsIgnoreCase(name, "20%")) {
			return needToSwitchTax22 ? Tax.NDS_22 : Tax.NDS_20;
		} else if(StringUtils.containsIgnoreCase(name, "22%")) {
			return  Tax.NDS_22;
		} else if(StringUtils.containsIgnoreCase(name, "10%")) {
			return Tax.NDS_10;
		} else if(StringUtils.containsIgnoreCase(name, "5%")) {
			return Tax.NDS_5;
		} else if(StringUtils.containsIgnoreCase(name, "7%")) {
			return Tax.NDS_7;
		} else if(StringUtils.containsIgnoreCase(name, "5/105") || StringUtils.containsIgnoreCase(name, "5/105")) {
			return Tax.NDS_5_CALCULATED;
		} else if(StringUtils.containsIgnoreCase(name, "7/107") || StringUtils.containsIgnoreCase(name, "7/107")) {
			return Tax.NDS_7_CALCULATED;
		}
		return null;
	}

	/**
	 * Runs last, after every other converter has returned null.
	 */
	private Tax getTaxByZeroValue() {
		if (percent != null && percent.intValue() == 0) {
			return Tax.NDS_0;
		}
		return null;
	}

	/**
	 * Percent is matched as 100 times the rate: 2000 is 20% and 1000 is 10%. Any other value, such
	 * as 500, returns null and leaves the name lookups to decide.
	 */
	private Tax getTaxByNonZeroValue() {
		if (percent == null) {
			return null;
		}
		switch (percent.intValue()) {
			case 1000:
				return Tax.NDS_10;
			case 1800:
			case 2000:
				return needToSwitchTax22 ? Tax.NDS_22 : Tax.NDS_20;
			case 2200:
				return Tax.NDS_22;
			default:
				return null;
		}
	}

	/**
	 * NOT_DEFINED and NOT_SUPPORTED count as no fiscal type, so the other converters are tried.
	 */
	private Tax getTaxByFiscalCode() {
		if (kktRateType == null || kktRateType == TaxRateKktType.NOT_DEFINED || kktRateType == TaxRateKktType.NOT_SUPPORTED) {
			return null;
		}
		return kktRateType.getTax();
	}
}
