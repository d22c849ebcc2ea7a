package ru.vallera.pos.settings;

import java.nio.file.Path;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;

import org.apache.commons.configuration.PropertiesConfiguration;

import ru.cynelin.start.configuration.SafeConfiguration;
import ru.cynelin.utils.formatters.Pattern;

/**
 * Every setter writes the whole erp.properties file at once, so each call costs one file write.
 * load() must run first, because erpSettings stays null until then.
 */
public class ERPSettings implements Settings<ERPSettings> {

	private final Path erpSettingsPath = Settings.CONFIG_PATH.resolve("erp.properties");
	/**
	 * All stored timestamps are written and parsed with this one pattern. If it changes, values
	 * already stored will make LocalDateTime.parse throw DateTimeParseException.
	 */
	private final DateTimeFormatter formatter = Pattern.YYYYMMDD_HHmmss_dash_colon.formatter();
	private PropertiesConfiguration erpSettings;

	@Override
	public ERPSettings load() {
		try {
			erpSettings = SafeConfiguration.loadProperties(erpSettingsPath);
			return this;
		} catch (Exception e) {
			throw new RuntimeException("Unable to load properties", e);
		}
	}

	public boolean isUniqueDocNumbers() {
		return erpSettings.getBoolean("uniqueDocNumbers", false);
	}

	public void setUniqueDocNumbers(boolean uniqueDocNumbers) {
		erpSettings.setProperty("uniqueDocNumbers", uniqueDocNumbers);
		save();
	}

	public boolean isAlcTypeCodeInSaleReport() {
		return erpSettings.getBoolean("alcTypeCodeInSaleReport", false);
	}

	public void setAlcTypeCodeInSaleReport(boolean value) {
		erpSettings.setProperty("alcTypeCodeInSaleReport", value);
		save();
	}

	public boolean isTareOpeningInSaleReport() {
		return erpSettings.getBoolean("tareOpeningInSaleReport", false);
	}

	public void setTareOpeningInSaleReport(boolean value) {
		erpSettings.setProperty("tareOpeningInSaleReport", value);
		save();
	}

	public boolean isArticleAlwaysReport() {
		return erpSettings.getBoolean("articleAlwaysReport", false);
	}

	public void setArticleAlwaysReport(boolean value) {
		erpSettings.setProperty("articleAlwaysReport", value);
		save();
	}

	public void save() {
		SafeConfiguration.writeProperties(erpSettingsPath, erpSettings);
	}

	public void setExportWaybills(boolean value) {
		erpSettings.setProperty("exportWaybills", value);
		save();
	}

	public boolean isExportWaybills() {
		return erpSettings.getBoolean("exportWaybills", false);
	}

	public void setLastReportTime(LocalDateTime lastImportTime) {
		// A null argument throws NullPointerException before anything is set or saved.
		erpSettings.setProperty("lastReportTime", lastImportTime.format(formatter));
		save();
	}

	public LocalDateTime getLastReportTime() {
		String time = erpSettings.getString("lastReportTime");
		// An absent key gives null, not a default time.
		return time != null ? LocalDateTime.parse(time, formatter) : null;
	}

	public void setLastImport(LocalDateTime lastImportTime) {
		erpSettings.setProperty("lastImportTime", lastImportTime.format(formatter));
		save();
	}

	public LocalDateTime getLastImportTime() {
		String time = erpSettings.getString("lastImportTime");
		return time != null ? LocalDateTime.parse(time, formatter) : null;
	}

	public void setLastWaybillExport1C(LocalDateTime lastWaybillExport1C) {
		erpSettings.setProperty("lastWaybillExportTime", lastWaybillExport1C.format(formatter));
		save();
	}

	public LocalDateTime getLastWaybillExport1C() {
		String time = erpSettings.getString("lastWaybillExportTime");
		return time != null ? LocalDateTime.parse(time, formatter) : null;
	}
}
