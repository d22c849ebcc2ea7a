/*
 * Holds the packaging settings: whether packaging is used, whether DPL is used, the label format
 * and which printer labels go to, all kept in the packaging.properties file under CONFIG_PATH.
 * load must run first, because every other accessor reads or writes the settings object it fills.
 * Each setter writes the whole file at once through save. The printer list always starts with the
 * built-in receipt printer, followed by the system print services that accept printable documents
 * and pass the DPL check.
 */
package ru.vallera.pos.settings.packaging;

import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.print.DocFlavor;
import javax.print.PrintService;
import javax.print.PrintServiceLookup;

import org.apache.commons.lang3.StringUtils;

import ru.vallera.pos.settings.Settings;
import ru.cynelin.start.configuration.SafeConfiguration;

public class PackagingSettings implements Settings<PackagingSettings> {	
	/**
	 * Default stored name, used when no printer has been chosen; it must match the name the
	 * receipt printer reports.
	 */
	private static final String RECEIPT_PRINTER = "Чековый принтер";
	private final Path path = CONFIG_PATH.resolve("packaging.properties");
	private SafeConfiguration settings;
			
	@Override
	public PackagingSettings load() {
		try {
			// Any load failure is rethrown unchecked, so a missing or unreadable file stops
			// start-up instead of leaving settings null.
			settings = SafeConfiguration.loadProperties(path);
		} catch (Exception ex) {
			throw new RuntimeException("Unable to load properties", ex);
		}
		return this;
	}
	
	public void save() {
		SafeConfiguration.writeProperties(path, settings);
	}
	
	public void setUsePackaging(boolean value) {
		settings.setProperty("Use", value);
		save();
	}
	
	public boolean isUsePackaging() {
		return settings.getBooleanSafe("Use", false);
	} 
	
	public static void main(String[] args) {
		for (PrintService printService : PrintServiceLookup.lookupPrintServices(DocFlavor.SERVICE_FORMATTED.PRINTABLE, null)) {
			System.out.println(printService);
		}
	}
    
	/**
	 * Asks the print system afresh on each call, so a printer plugged in after start-up shows up.
	 * The receipt printer always comes first, even when no DPL service exists.
	 */
	public List<DefaultPrintService> getPrinters() {
		return Stream
				.concat(
						Stream.of(new ReceiptPrinter()),
						Arrays
								.stream(PrintServiceLookup.lookupPrintServices(DocFlavor.SERVICE_FORMATTED.PRINTABLE, null))
								.map(DefaultPrintService::new)
								.filter(DefaultPrintService::isDPLPrinter)
				)
				.collect(Collectors.toList());
	}
	
	public void setSelectedPrinter(DefaultPrintService printer) {
		// A null printer stores null rather than a name. What is stored is getSettingsName, while
		// getSelectedPrinter compares against getName.
		settings.setProperty("SelectedPrinter", Optional.ofNullable(printer).map(DefaultPrintService::getSettingsName).orElse(null));
		save();
	}
	
	public DefaultPrintService getSelectedPrinter() {
		// Finds the printer by a case-insensitive name match against a fresh printer list. If none
		// matches, for example because the saved printer has been unplugged, it falls back to a
		// new receipt printer, so the result is never null.
		String printerName = settings.getString("SelectedPrinter", RECEIPT_PRINTER);
		return getPrinters()
				.stream()
				.filter(p -> StringUtils.equalsIgnoreCase(p.getName(), printerName))
				//ReceiptPrinter возвращаем как есть, остальные принтеры оборачиваем заново
				.map(p -> p instanceof ReceiptPrinter ? p : new DefaultPrintService(p)) 
				.findFirst()
				.orElse(new ReceiptPrinter());
	}

	public String getSelectedPrinterName() {
		return Optional.ofNullable(getSelectedPrinter()).map(PrintService::getName).orElse(null);
	}

	public void setUseDPL(Boolean value) {
		settings.setProperty("useDPL", value);
		save();
	}
	
	public boolean isUseDPL() {
		return settings.getBooleanSafe("useDPL", false);
	}
	
	public LabelFormat getSelectedLabelFormat() {
		// The stored text must be an exact constant name, because valueOf throws
		// IllegalArgumentException for anything else. LABEL_58_60 is used only when the key is
		// absent.
		return LabelFormat.valueOf(settings.getString("labelFormat", LabelFormat.LABEL_58_60.name()));
	}
	
	public void setSelectedLabelFormat(LabelFormat labelFormat) {
		settings.setProperty("labelFormat", Optional.ofNullable(labelFormat).map(LabelFormat::name).orElse(null));
		save();
	}
}
