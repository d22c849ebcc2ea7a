/*
 * Mutable state carried through the factory test. Each step reads what earlier steps recorded and
 * adds its own findings through setters that return this, so calls chain and a step can return the
 * same object it received. It holds device identity, the fiscal module details in the nested FM15,
 * factory server data and the outcomes of hardware checks. getFullDeviceString and toString turn
 * what is known into text, showing only whether a card is present.
 */
package ru.vallera.viki.touch.scenarios.loader.first.factory.steps;

import java.util.LinkedHashMap;
import java.util.Map;

import ru.vallera.pos.fiscalprinter.FiscalPrinterPlugin;
import ru.vallera.pos.start.DeviceInfo;
import ru.vallera.pos.start.VikiProduct;
import ru.vallera.viki.factory.data.entities.FieldID;
import ru.vallera.viki.factory.data.entities.ProducedDevice;

/**
 * What the factory test has learned so far; passed from step to step.
 */
public class StepResult {

	private DeviceInfo deviceInfo;
	/**
	 * Starts as UNKNOWN rather than null, so getFullDeviceString can compare it without a null
	 * check.
	 */
	private VikiProduct product = VikiProduct.UNKNOWN;
	private String factoryNumber;
	private String card;
	private AbstractStep currentStep;
	/**
	 * Created up front so steps can call getFM15().setPort(...) without a null check; setFM15 can
	 * still replace it.
	 */
	private FM15 fm15 = new FM15();
	private FactoryConfiguration factoryConfiguration;
	private ProducedDevice producedDevice;
	/**
	 * LinkedHashMap keeps fields in first-insertion order; a later addRequiredField with the same
	 * id overwrites the value but keeps its position.
	 */
	private final Map<FieldID, String> requiredFields = new LinkedHashMap<>();
	private boolean allowToTestAgain;
	private boolean diagTestComplete;
	/**
	 * These Boolean outcomes are tri-state: null means no step has recorded the check yet, apart
	 * from true or false.
	 */
	private Boolean printerTested;
	private Boolean customerDisplayCorrect;
	private Boolean cashDrawer;

	/**
	 * The fiscal module as the steps found it: its port, whether it runs the diagnostic BIOS and
	 * the started printer plugin.
	 */
	public static class FM15 {
		private String port;
		private boolean diagnostic;
		private FiscalPrinterPlugin plugin;

		public String getPort() {
			return port;
		}

		public void setPort(String port) {
			this.port = port;
		}

		public boolean isDiagnostic() {
			return diagnostic;
		}

		public void setDiagnostic(boolean diagnostic) {
			this.diagnostic = diagnostic;
		}

		public FiscalPrinterPlugin getPlugin() {
			return plugin;
		}

		public void setPlugin(FiscalPrinterPlugin plugin) {
			this.plugin = plugin;
		}

		@Override
		public String toString() {
			// Prints only whether a plugin is set, not the plugin object itself.
			return "FM15{port=" + port + ", diagnostic=" + diagnostic + ", plugin=" + (plugin != null) + '}';
		}
	}

	public DeviceInfo getDeviceInfo() {
		return deviceInfo;
	}

	public StepResult setDeviceInfo(DeviceInfo deviceInfo) {
		this.deviceInfo = deviceInfo;
		return this;
	}

	public VikiProduct getProduct() {
		return product;
	}

	public StepResult setProduct(VikiProduct product) {
		this.product = product;
		return this;
	}

	public String getFactoryNumber() {
		return factoryNumber;
	}

	public StepResult setFactoryNumber(String factoryNumber) {
		this.factoryNumber = factoryNumber;
		return this;
	}

	public String getCard() {
		return card;
	}

	public StepResult setCard(String card) {
		this.card = card;
		return this;
	}

	public StepResult setCurrentStep(AbstractStep currentStep) {
		this.currentStep = currentStep;
		return this;
	}

	public FM15 getFM15() {
		return fm15;
	}

	public StepResult setFM15(FM15 fm15) {
		this.fm15 = fm15;
		return this;
	}

	public FactoryConfiguration getFactoryConfiguration() {
		return factoryConfiguration;
	}

	public StepResult setFactoryConfiguration(FactoryConfiguration factoryConfiguration) {
		this.factoryConfiguration = factoryConfiguration;
		return this;
	}

	public ProducedDevice getProducedDevice() {
		return producedDevice;
	}

	public StepResult setProducedDevice(ProducedDevice producedDevice) {
		this.producedDevice = producedDevice;
		return this;
	}

	/**
	 * A device whose product asks for no parameters ships without a fiscal storage.
	 */
	public boolean isWithoutFN() {
		// Every link is null-checked, so while the device or its product is unknown this returns
		// false.
		return producedDevice != null && producedDevice.getProduct() != null && producedDevice.getProduct().isWithoutFN();
	}

	public Map<FieldID, String> getRequiredFields() {
		return requiredFields;
	}

	public StepResult addRequiredField(FieldID id, String value) {
		requiredFields.put(id, value);
		return this;
	}

	/**
	 * Adds the fields not yet known; values already found by the test are kept.
	 */
	public StepResult addMissedRequiredFields(Map<FieldID, String> fields) {
		if (fields != null) {
			// putIfAbsent keeps present values: requiredFields {A=1} plus {A=2, B=3} gives {A=1,
			// B=3}. A key mapped to null is also filled in, and a null map is ignored.
			fields.forEach(requiredFields::putIfAbsent);
		}
		return this;
	}

	public boolean allowToTestAgain() {
		return allowToTestAgain;
	}

	public StepResult setAllowToTestAgain() {
		// One-way flag: nothing on this object clears it again.
		allowToTestAgain = true;
		return this;
	}

	public StepResult setDiagTestComplete() {
		diagTestComplete = true;
		return this;
	}

	public StepResult setPrinterTested(Boolean printerTested) {
		this.printerTested = printerTested;
		return this;
	}

	public StepResult setCustomerDisplayCorrect(Boolean customerDisplayCorrect) {
		this.customerDisplayCorrect = customerDisplayCorrect;
		return this;
	}

	public StepResult setCashDrawer(Boolean cashDrawer) {
		this.cashDrawer = cashDrawer;
		return this;
	}

	/**
	 * Product name and factory number as far as they are known, for the header.
	 */
	public String getFullDeviceString() {
		// Example: UNKNOWN with factoryNumber "123" gives "Устройство №123"; a known product
		// without a number gives just its name.
		String name = product == VikiProduct.UNKNOWN ? "Устройство" : product.getName();
		return factoryNumber == null ? name : name + " №" + factoryNumber;
	}

	@Override
	public String toString() {
		// The card shows only as true or false, so its value never appears in this string.
		return "StepResult{" + getFullDeviceString()
				+ ", step=" + (currentStep != null ? currentStep.getName() : null)
				+ ", card=" + (card != null)
				+ ", " + fm15
				+ ", diagTestComplete=" + diagTestComplete
				+ ", printerTested=" + printerTested
				+ ", customerDisplayCorrect=" + customerDisplayCorrect
				+ ", cashDrawer=" + cashDrawer
				+ ", requiredFields=" + requiredFields + '}';
	}
}
