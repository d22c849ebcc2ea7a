/*
 * Wraps a system javax.print PrintService and passes every PrintService call on to it unchanged,
 * adding a check for DPL label printers and the name used in the packaging settings. isDPLPrinter,
 * getSettingsName and toString all go through getName, so a subclass that overrides getName
 * changes all three. Because toString returns the name, any list that renders its items by
 * toString shows printer names.
 */
package ru.vallera.pos.settings.packaging;

import javax.print.DocFlavor;
import javax.print.DocPrintJob;
import javax.print.PrintService;
import javax.print.ServiceUIFactory;
import javax.print.attribute.Attribute;
import javax.print.attribute.AttributeSet;
import javax.print.attribute.PrintServiceAttribute;
import javax.print.attribute.PrintServiceAttributeSet;
import javax.print.event.PrintServiceAttributeListener;

import org.apache.commons.lang3.StringUtils;

/**
 * A system printer that packaging labels can be printed on.
 */
public class DefaultPrintService implements PrintService {
	/**
	 * The delegating methods dereference this, so it must be non-null for any of them to be
	 * called, and a subclass built with none has to override every method its callers use.
	 */
	private final PrintService service;

	public DefaultPrintService(PrintService service) {
		this.service = service;
	}

	/**
	 * Label printers speaking DPL (Datamax Printer Language), known by their name.
	 */
	public boolean isDPLPrinter() {
		// This is a case-insensitive substring match on the name: a printer named "Label dpl 300"
		// counts, and a null name gives false.
		return StringUtils.containsAnyIgnoreCase(getName(), "DPL", "Datamax");
	}

	/**
	 * The name the printer is stored under in the packaging settings.
	 */
	public String getSettingsName() {
		return getName();
	}

	@Override
	public String getName() {
		// Subclasses may override this, and everything in this class that needs a name calls it
		// rather than reading the service directly.
		return service.getName();
	}

	@Override
	public DocPrintJob createPrintJob() {
		return service.createPrintJob();
	}

	@Override
	public void addPrintServiceAttributeListener(PrintServiceAttributeListener listener) {
		service.addPrintServiceAttributeListener(listener);
	}

	@Override
	public void removePrintServiceAttributeListener(PrintServiceAttributeListener listener) {
		service.removePrintServiceAttributeListener(listener);
	}

	@Override
	public PrintServiceAttributeSet getAttributes() {
		return service.getAttributes();
	}

	@Override
	public <T extends PrintServiceAttribute> T getAttribute(Class<T> category) {
		return service.getAttribute(category);
	}

	@Override
	public DocFlavor[] getSupportedDocFlavors() {
		return service.getSupportedDocFlavors();
	}

	@Override
	public boolean isDocFlavorSupported(DocFlavor flavor) {
		return service.isDocFlavorSupported(flavor);
	}

	@Override
	public Class<?>[] getSupportedAttributeCategories() {
		return service.getSupportedAttributeCategories();
	}

	@Override
	public boolean isAttributeCategorySupported(Class<? extends Attribute> category) {
		return service.isAttributeCategorySupported(category);
	}

	@Override
	public Object getDefaultAttributeValue(Class<? extends Attribute> category) {
		return service.getDefaultAttributeValue(category);
	}

	@Override
	public Object getSupportedAttributeValues(Class<? extends Attribute> category, DocFlavor flavor, AttributeSet attributes) {
		return service.getSupportedAttributeValues(category, flavor, attributes);
	}

	@Override
	public boolean isAttributeValueSupported(Attribute attrval, DocFlavor flavor, AttributeSet attributes) {
		return service.isAttributeValueSupported(attrval, flavor, attributes);
	}

	@Override
	public AttributeSet getUnsupportedAttributes(DocFlavor flavor, AttributeSet attributes) {
		return service.getUnsupportedAttributes(flavor, attributes);
	}

	@Override
	public ServiceUIFactory getServiceUIFactory() {
		return service.getServiceUIFactory();
	}

	@Override
	public String toString() {
		return getName();
	}
}
