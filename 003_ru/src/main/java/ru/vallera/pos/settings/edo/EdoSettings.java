/*
 * Stores EDO and marked-goods options in edo.properties under Settings.CONFIG_PATH through a
 * SafeConfiguration. load() must run before any accessor, because the settings field stays null
 * until then. Every setter writes its key and immediately saves the whole file. Enum options are
 * stored by constant name and parsed back with valueOf. Outside debug mode, each load forces the
 * contour to PRODUCTION.
 */
package ru.vallera.pos.settings.edo;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;

import ru.cynelin.start.catalog.Tax;
import ru.vallera.pos.settings.ExpiredSettings;
import ru.vallera.pos.settings.Settings;
import ru.vallera.viki.product.VeterinaryDocumentType;
import ru.cynelin.start.configuration.SafeConfiguration;
import ru.cynelin.utils.DebugUtils;

public class EdoSettings implements Settings<EdoSettings>, ExpiredSettings {

	/**
	 * Returned by getUrl when no "url" key is stored.
	 */
	private static final String DEFAULT_SERVER_URL = "https://ismotp.crptech.ru/private-office-api/public/v1";

	/**
	 * Legacy file name; load renames it to settingsPath when present.
	 */
	private final Path oldSettingsPath = Settings.CONFIG_PATH.resolve("tobacco.properties");
	private final Path settingsPath = Settings.CONFIG_PATH.resolve("edo.properties");

	private SafeConfiguration settings;

	/**
	 * The move runs before loading so that legacy content is what gets read. REPLACE_EXISTING lets
	 * the legacy file overwrite an existing edo.properties. Forcing PRODUCTION goes through
	 * setTaxcomType, so it also saves the file. Any failure, including an unknown stored
	 * TaxcomType name, is rethrown as a RuntimeException.
	 */
	@Override
	public EdoSettings load() {
		try {
			if (Files.exists(oldSettingsPath)) {
				Files.move(oldSettingsPath, settingsPath, StandardCopyOption.REPLACE_EXISTING);
			}

			settings = SafeConfiguration.loadProperties(settingsPath);

			if (!DebugUtils.hasDebugFlag() && getTaxcomType() != TaxcomType.PRODUCTION) {
				setTaxcomType(TaxcomType.PRODUCTION);
			}

			return this;
		}
		catch (Exception e) {
			throw new RuntimeException("Unable to load properties", e);
		}
	}

	/**
	 * Writes the full configuration, not just the changed key.
	 */
	public void save() {
		SafeConfiguration.writeProperties(settingsPath, settings);
	}

	@Override
	public SafeConfiguration getSettings() {
		return settings;
	}

	public boolean isUseTobaccoRegistration() {
		return settings.getBooleanSafe("useTobaccoRegistration", false);
	}

	public void setUseTobaccoRegistration(boolean tobaccoRegistration) {
		settings.setBoolean("useTobaccoRegistration", tobaccoRegistration);
		save();
	}

	public boolean isUseShoesRegistration() {
		return settings.getBooleanSafe("useShoesRegistration", false);
	}

	public void setUseShoesRegistration(boolean shoesRegistration) {
		settings.setBoolean("useShoesRegistration", shoesRegistration);
		save();
	}

	public boolean isUseOtherRegistration() {
		return settings.getBooleanSafe("useOtherRegistration", false);
	}

	public void setUseOtherRegistration(boolean otherRegistration) {
		settings.setBoolean("useOtherRegistration", otherRegistration);
		save();
	}

	public String getUrl() {
		return settings.getString("url", DEFAULT_SERVER_URL);
	}

	public void setURL(String url) {
		settings.setString("url", url);
		save();
	}

	/**
	 * This key also backs isUseEdoAcceptance and setUseEdoAcceptance.
	 */
	public boolean isUseTobaccoAcceptance() {
		return settings.getBoolean("useTobaccoAcceptance", false);
	}

	public void setUseTobaccoAcceptance(boolean useTobaccoAcceptance) {
		settings.setBoolean("useTobaccoAcceptance", useTobaccoAcceptance);
		save();
	}

	/**
	 * Returns a fixed default when no pinRutoken key is stored.
	 */
	public String getPinRutoken() {
		return settings.getString("pinRutoken", "12345678");
	}

	public void setPinRutoken(String pinRutoken) {
		settings.setString("pinRutoken", pinRutoken);
		save();
	}

	/**
	 * There is no stored key for this; the value follows the current contour.
	 */
	public String getIntegratorId() {
		return getTaxcomType().getIntegratorId();
	}

	public void setLastRecordDateTime(String lastRecordDateTime) {
		settings.setString("lastRecordDateTime", lastRecordDateTime);
		save();
	}

	public String getLastRecordDateTime() {
		return settings.getString("lastRecordDateTime");
	}

	/**
	 * Defaults to null, so callers must handle an unset serial.
	 */
	public String getCertificateSerialNumber() {
		return settings.getString("certificateSerial", null);
	}

	public void setCertificateSerialNumber(String serialNumber) {
		settings.setString("certificateSerial", serialNumber);
		save();
	}

	public boolean isUseMaxRetailPrice() {
		return settings.getBooleanSafe("useMaxRetailPrice", false);
	}

	public void setUseMaxRetailPrice(boolean value) {
		settings.setBoolean("useMaxRetailPrice", value);
		save();
	}

	/**
	 * An absent key means PRODUCTION. A stored name with no matching constant makes valueOf throw
	 * IllegalArgumentException.
	 */
	public TaxcomType getTaxcomType() {
		return TaxcomType.valueOf(settings.getString("TaxcomType", TaxcomType.PRODUCTION.name()));
	}

	public void setTaxcomType(TaxcomType type) {
		settings.setString("TaxcomType", type.name());
		save();
	}

	/**
	 * An absent key means DISABLED.
	 */
	public MinRetailPriceType getMinRetailPriceType() {
		return MinRetailPriceType.valueOf(settings.getString("MinRetailPriceType", MinRetailPriceType.DISABLED.name()));
	}

	public void setMinRetailPriceType(MinRetailPriceType value) {
		settings.setString("MinRetailPriceType", value.name());
		save();
	}

	/**
	 * The value is stored as a whole number of hundredths and divided to scale 2 with HALF_UP. For
	 * example, stored 12345 gives 123.45, and absent gives 0.00.
	 */
	public BigDecimal getMinRetailPriceValue() {
		return BigDecimal.valueOf(settings.getLong("MinRetailPriceValue", 0L))
				.divide(BigDecimal.valueOf(100L), 2, RoundingMode.HALF_UP);
	}

	/**
	 * longValue drops anything beyond hundredths. For example, 1.239 becomes 123.9, is stored as
	 * 123, and reads back as 1.23.
	 */
	public void setMinRetailPriceValue(BigDecimal value) {
		settings.setString("MinRetailPriceValue", Long.toString(value.multiply(BigDecimal.valueOf(100L)).longValue()));
		save();
	}

	public boolean isSkipFoundShoesProductByExcise() {
		return settings.getBoolean("SkipFoundShoesProductByExcise", false);
	}

	public void setSkipFoundShoesProductByExcise(boolean skip) {
		settings.setBoolean("SkipFoundShoesProductByExcise", skip);
		save();
	}

	public boolean isSkipFoundTobaccoProductByExcise() {
		return settings.getBoolean("SkipFoundTobaccoProductByExcise", false);
	}

	public void setSkipFoundTobaccoProductByExcise(boolean skip) {
		settings.setBoolean("SkipFoundTobaccoProductByExcise", skip);
		save();
	}

	public boolean isSkipFoundOtherProductByExcise() {
		return settings.getBoolean("SkipFoundOtherProductByExcise", false);
	}

	public void setSkipFoundOtherProductByExcise(boolean skip) {
		settings.setBoolean("SkipFoundOtherProductByExcise", skip);
		save();
	}

	/**
	 * Unlike most flags here, this defaults to true when absent.
	 */
	public boolean isValidateAge() {
		return settings.getBoolean("ValidateAge", true);
	}

	public void setValidateAge(boolean value) {
		settings.setBoolean("ValidateAge", value);
		save();
	}

	public boolean isAllowPartialSaleTobacco() {
		return settings.getBoolean("AllowPartialSaleTobacco", false);
	}

	public void setAllowPartialSaleTobacco(boolean value) {
		settings.setBoolean("AllowPartialSaleTobacco", value);
		save();
	}

	public boolean isAllowPartialSaleOther() {
		return settings.getBoolean("AllowPartialSaleOther", false);
	}

	public void setAllowPartialSaleOther(boolean value) {
		settings.setBoolean("AllowPartialSaleOther", value);
		save();
	}

	/**
	 * The three CanSkipMarkCodeScan flags default to true when absent.
	 */
	public boolean isCanSkipMarkCodeScanTobacco() {
		return settings.getBoolean("CanSkipMarkCodeScanTobacco", true);
	}

	public void setCanSkipMarkCodeScanTobacco(boolean value) {
		settings.setBoolean("CanSkipMarkCodeScanTobacco", value);
		save();
	}

	public boolean isCanSkipMarkCodeScanShoes() {
		return settings.getBoolean("CanSkipMarkCodeScanShoes", true);
	}

	public void setCanSkipMarkCodeScanShoes(boolean value) {
		settings.setBoolean("CanSkipMarkCodeScanShoes", value);
		save();
	}

	public boolean isCanSkipMarkCodeScanOther() {
		return settings.getBoolean("CanSkipMarkCodeScanOther", true);
	}

	public void setCanSkipMarkCodeScanOther(boolean value) {
		settings.setBoolean("CanSkipMarkCodeScanOther", value);
		save();
	}

	public boolean isCheckMarkCodeOnSale() {
		return settings.getBoolean("CheckMarkCodeOnSale", false);
	}

	public void setCheckMarkCodeOnSale(boolean value) {
		settings.setBoolean("CheckMarkCodeOnSale", value);
		save();
	}

	public boolean isCheckMarkCodeOnAccept() {
		return settings.getBoolean("CheckMarkCodeOnAccept", false);
	}

	public void setCheckMarkCodeOnAccept(boolean value) {
		settings.setBoolean("CheckMarkCodeOnAccept", value);
		save();
	}

	public boolean isCanSkipCheckMarkCodeOnSale() {
		return settings.getBoolean("CanSkipCheckMarkCodeOnSale", false);
	}

	public void setCanSkipCheckMarkCodeOnSale(boolean value) {
		settings.setBoolean("CanSkipCheckMarkCodeOnSale", value);
		save();
	}

	public void setSkipCheckOldMarkCode(boolean value) {
		settings.setBoolean("SkipCheckOldMarkCode", value);
		save();
	}

	public boolean isSkipCheckOldMarkCode() {
		return settings.getBoolean("SkipCheckOldMarkCode", false);
	}

	/**
	 * The contour is the stored TaxcomType under another name.
	 */
	public EdoContourType getContourType() {
		// Throws IllegalArgumentException if the stored TaxcomType name has no EdoContourType
		// constant of the same name.
		return EdoContourType.valueOf(getTaxcomType().name());
	}

	/**
	 * Persists through setTaxcomType, which saves. The two enums must share constant names for
	 * this mapping to succeed.
	 */
	public void setContourType(EdoContourType type) {
		setTaxcomType(TaxcomType.valueOf(type.name()));
	}

	/**
	 * Acceptance of marked goods through EDO; the same setting as tobacco acceptance.
	 */
	public boolean isUseEdoAcceptance() {
		return isUseTobaccoAcceptance();
	}

	public void setUseEdoAcceptance(boolean value) {
		setUseTobaccoAcceptance(value);
	}

	public boolean isCheckMarkCodeOwner() {
		return settings.getBoolean("CheckMarkCodeOwner", false);
	}

	public void setCheckMarkCodeOwner(boolean value) {
		settings.setBoolean("CheckMarkCodeOwner", value);
		save();
	}

	/**
	 * An absent key means NONE.
	 */
	public MarkedWarningType getMarkedWarningType() {
		return MarkedWarningType.valueOf(settings.getString("MarkedWarningType", MarkedWarningType.NONE.name()));
	}

	public void setMarkedWarningType(MarkedWarningType type) {
		settings.setString("MarkedWarningType", type.name());
		save();
	}

	public Tax getDefaultTax() {
		return Tax.of(settings.getString("defaultTax", Tax.DEFAULT.name()));
	}

	public void setDefaultTax(Tax tax) {
		settings.setString("defaultTax", tax.name());
		save();
	}

	/**
	 * An absent key means VSD.
	 */
	public VeterinaryDocumentType getDefaultVeterinaryDocumentType() {
		return VeterinaryDocumentType.valueOf(settings.getString("defaultVeterinaryDocumentType", VeterinaryDocumentType.VSD.name()));
	}

	public void setDefaultVeterinaryDocumentType(VeterinaryDocumentType type) {
		settings.setString("defaultVeterinaryDocumentType", type.name());
		save();
	}

	/**
	 * The EDO operator; Taxcom unless another is stored.
	 */
	public EdoProvider getEdoProvider() {
		return EdoProvider.valueOf(settings.getString("edoProvider", EdoProvider.TAXCOM.name()));
	}

}
