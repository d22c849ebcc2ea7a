package ru.vallera.pos.settings;

import java.net.URI;
import java.nio.charset.Charset;
import java.nio.file.Path;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.UUID;

import org.apache.commons.configuration.PropertiesConfiguration;
import org.apache.commons.lang3.StringUtils;

import ru.cynelin.server.ConnectionType;
import ru.cynelin.start.catalog.Tax;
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

	/** Encoding of the Frontol exchange files (goods, sale report, flags); cp1251 unless set. */
	public Charset getFrontolEncoding() {
		return Charset.forName(erpSettings.getString("frontolEncoding", "cp1251"));
	}

	/** Frontol exchange: goods and report flag files dropped into the exchange folder are handled. */
	public boolean isUseFrontol() {
		return erpSettings.getBoolean("useFrontol", false);
	}

	public boolean isInsertBOM() {
		return erpSettings.getBoolean("insertBOM", false);
	}

	public boolean isExportFromCurrentFn() {
		return erpSettings.getBoolean("exportFromCurrentFn", false);
	}

	/** The exchange with the ERP (1C) over WebSocket is switched on. */
	public boolean isActive() {
		return erpSettings.getBoolean("active", false);
	}

	public void setActive(boolean active) {
		erpSettings.setProperty("active", active);
		save();
	}

	/** LOCAL: the ERP connects to the register's WebSocket server; REMOTE: the register connects to the ERP. */
	public ConnectionType getConnectionType() {
		return ConnectionType.valueOf(erpSettings.getString("connectionType", ConnectionType.LOCAL.name()));
	}

	public void setConnectionType(ConnectionType connectionType) {
		erpSettings.setProperty("connectionType", connectionType.name());
		save();
	}

	/** Port of the register's own WebSocket server (LOCAL mode). */
	public int getWebSocketPort() {
		return erpSettings.getInt("webSocketPort", 8089);
	}

	/** Address of the ERP's WebSocket server (REMOTE mode); null when not set. */
	public URI getWebSocketURL() {
		String url = erpSettings.getString("webSocketURL");
		return StringUtils.isBlank(url) ? null : URI.create(url);
	}

	public String getWebSocketUsername() {
		return erpSettings.getString("webSocketUsername");
	}

	public String getWebSocketPassword() {
		return erpSettings.getString("webSocketPassword");
	}

	/** The UUID of the ERP the register is registered with; null when not registered. */
	public UUID getErpUUID() {
		String uuid = erpSettings.getString("erpUUID");
		return StringUtils.isBlank(uuid) ? null : UUID.fromString(uuid);
	}

	public void setErpUUID(UUID erpUUID) {
		erpSettings.setProperty("erpUUID", erpUUID == null ? null : erpUUID.toString());
		save();
	}

	/** Invoices processed before this time are not sent to the ERP; null: none are sent. */
	public LocalDateTime getInvoicesExportDate() {
		String time = erpSettings.getString("invoicesExportDate");
		return time != null ? LocalDateTime.parse(time, formatter) : null;
	}

	/** Shift documents made before this time are not sent to the ERP; null: none are sent. */
	public LocalDateTime getShiftDocumentsExportDate() {
		String time = erpSettings.getString("shiftDocumentsExportDate");
		return time != null ? LocalDateTime.parse(time, formatter) : null;
	}

	/** How many products go to the ERP in one request. */
	public int getProductUploadSize() {
		return erpSettings.getInt("productUploadSize", 100);
	}

	/** Documents are sent only for closed shifts. */
	public boolean isByClosedShifts() {
		return erpSettings.getBoolean("byClosedShifts", false);
	}

	public void setByClosedShifts(boolean byClosedShifts) {
		erpSettings.setProperty("byClosedShifts", byClosedShifts);
		save();
	}

	/** Seconds to wait for the ERP's answer to a task. */
	public long getTaskTimeout() {
		return erpSettings.getLong("taskTimeout", 30L);
	}

	/** The shift report for the ERP is made when the shift is closed. */
	public boolean isMakeReportOnCloseShift() {
		return erpSettings.getBoolean("makeReportOnCloseShift", false);
	}

	/** Tax of imported goods that name none; null when not set. */
	public Tax getDefaultTax() {
		String tax = erpSettings.getString("defaultTax");
		return StringUtils.isBlank(tax) ? null : Tax.of(tax);
	}
}
