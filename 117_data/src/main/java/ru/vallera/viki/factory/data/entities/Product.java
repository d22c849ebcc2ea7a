/*
 * Mutable description of a product: its names, part number, required fields per step, ordered test
 * steps with parameter strings, serial number data, group and ФН flag. Most setters return this
 * for chaining. equals and hashCode rest on the part number alone, so it must be set before a
 * Product is compared or put in a hash collection; the no-arg constructor leaves it null.
 */
package ru.vallera.viki.factory.data.entities;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.apache.commons.lang3.StringUtils;

/**
 * Описание используемого продукта.
 */
public class Product {

	private String visibleName;     // видимое название продукта

	private String productName;     // название продукта
	private String partNumber;      // "part number"

	/**
	 * addField appends to the list, so the same field can appear twice; isWithoutFN treats an
	 * empty map as a product without a fiscal drive.
	 */
	private Map<StepID, List<FieldType>> requiredFields = new HashMap<>();

	/**
	 * TreeMap orders steps by the declaration order of TestStepID, e.g. DIAG_TEST before
	 * PRINTER_TEST, whatever the insertion order; adding a step again replaces its parameters.
	 */
	private TreeMap<TestStepID, String> testSteps = new TreeMap<>();    // этапы тестирования с их параметрами
	private String nextSerialNumber;            // следующий серийный номер устройства
	private String serialNumberPrefix;          // префикс серийного номера

	private String groupName;
	private boolean fn;

	public Product() {
		this(null, null);
	}

	public Product(final String productName, final String partNumber) {
		this.productName = productName;
		this.partNumber = partNumber;
	}

	public Product addField(final StepID stepID, final FieldType field) {
		requiredFields.computeIfAbsent(stepID, s -> new ArrayList<>()).add(field);
		return this;
	}

	public void setProductName(String productName) {
		this.productName = productName;
	}

	public void setPartNumber(String partNumber) {
		this.partNumber = partNumber;
	}

	public void setRequiredFields(Map<StepID, List<FieldType>> requiredFields) {
		this.requiredFields = requiredFields;
	}

	public Map<StepID, List<FieldType>> getRequiredFields() {
		// Read-only view of the live map, so later addField calls show through it.
		return Collections.unmodifiableMap(requiredFields);
	}

	public String getProductName() {
		return productName;
	}

	public String getPartNumber() {
		return partNumber;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (o == null || getClass() != o.getClass()) return false;
		Product product = (Product) o;
		return partNumber.equals(product.partNumber);
	}

	@Override
	public int hashCode() {
		return partNumber.hashCode();
	}

	@Override
	public String toString() {
		// Gives null until setVisibleName is called.
		return visibleName;
	}

	public String getVisibleName() {
		return visibleName;
	}

	public Product setVisibleName(String visibleName) {
		this.visibleName = visibleName;
		return this;
	}

	public Product setNextSerialNumber(String nextSerialNumber) {
		this.nextSerialNumber = nextSerialNumber;
		return this;
	}

	public String getNextSerialNumber() {
		return nextSerialNumber;
	}

	/**
	 * Returns the live map, so changes made by callers go straight into this product.
	 */
	public TreeMap<TestStepID, String> getTestSteps() {
		return testSteps;
	}

	void setTestSteps(TreeMap<TestStepID, String> testSteps) {
		this.testSteps = testSteps;
	}

	public Product setSerialNumberPrefix(String serialNumberPrefix) {
		this.serialNumberPrefix = serialNumberPrefix;
		return this;
	}

	public String getSerialNumberPrefix() {
		return serialNumberPrefix;
	}

	public void addTestStep(TestStepID step, String params) {
		testSteps.put(step, params);
	}

	public String getGroupName() {
		return groupName;
	}

	public Product setGroupName(String groupName) {
		this.groupName = groupName;
		return this;
	}

	public boolean isFn() {
		return fn;
	}

	public Product setFn(boolean fn) {
		this.fn = fn;
		return this;
	}

	public boolean isWithoutFN() {
		return requiredFields.isEmpty();
	}

	public boolean isPulse() {
		// Case-insensitive prefix check; a null productName gives false.
		return StringUtils.startsWithIgnoreCase(productName, "Пульс");
	}
}
