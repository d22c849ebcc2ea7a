/*
 * Carries the input for a registration, re-registration or FN closing. It is either filled field
 * by field through setters that return this, or copied from a stored registration record by the
 * entity constructor. Tax and work modes are enum sets, and isAutonomic reads the work mode set.
 * The OFD provider is built only when the record names a provider INN, and the stored date is
 * converted to local time in the JVM's default zone. The FFD version defaults to 1.2, and the
 * boolean use flags and switchToAutonomic start false.
 */
package ru.vallera.pos.fiscalprinter;

import java.time.LocalDateTime;
import java.util.EnumSet;
import java.util.Set;
import ru.vallera.pos.fiscalprinter.datastruct.documents.Cashier;
import ru.vallera.pos.ofd.OfdProvider;
import ru.vallera.pos.registration.RegistrationEntity;
import ru.vallera.pos.registration.RegistrationType;

/**
 * What a registration, re-registration or FN closing is made with: the owner's requisites, the cash register's modes and the OFD.
 */
public class RegistrationData {

	private RegistrationType type;
	private Cashier cashier;
	private String inn;
	private String name;
	private String address;
	private String kpp;
	private String paymentPlace;
	private String regNumber;
	/**
	 * Both start as empty enum sets, so isAutonomic on a new object returns false instead of
	 * throwing. The setters and the entity constructor assign the given set itself, so a null
	 * stored there makes isAutonomic throw NullPointerException.
	 */
	private Set<TaxMode> taxModes = EnumSet.noneOf(TaxMode.class);
	private Set<WorkMode> workModes = EnumSet.noneOf(WorkMode.class);
	private LocalDateTime dateTime;
	private OfdProvider provider;
	private String automatNumber;
	private String factoryNumber;
	private String ofdFnsURL;
	private String fnsURL;
	private String qrCodeURL;
	private String ofdSenderEmail;
	private String dialogCaption;
	private String dialogInformation;
	/**
	 * The entity constructor never sets this, so data rebuilt from a stored record carries FFD 1.2
	 * unless setFFDVersion is called afterwards.
	 */
	private FFDVersion ffdVersion = FFDVersion.FFD_v1_2;
	private boolean useMarkedGoods;
	private boolean useLombard;
	private boolean useInsurance;
	private boolean useFoodService;
	private boolean useWholeSale;

	/**
	 * Kept apart from the AUTONOMIC member of workModes; isAutonomic reads only the set, never
	 * this flag.
	 */
	private boolean switchToAutonomic;

	public RegistrationData() {
	}

	public RegistrationData(RegistrationType type) {
		this.type = type;
	}

	/**
	 * The data of a registration document kept in the database.
	 */
	public RegistrationData(RegistrationEntity entity) {
		// Delegating first sets the type, and the remaining fields are copied from the record one
		// by one. The FFD version, the three URLs, the factory and automat numbers, the dialog
		// texts and the use flags are not in the record, so they keep their defaults.
		this(entity.getType());
		// A new Cashier is always created here from the stored name and INN, so cashier is
		// non-null even when both stored values are null.
		cashier = new Cashier();
		cashier.setName(entity.getCashierName());
		cashier.setInn(entity.getCashierInn());
		name = entity.getLegalName();
		address = entity.getAddress();
		// The record's real address becomes the payment place, while its plain address goes to
		// address.
		paymentPlace = entity.getRealAddress();
		inn = entity.getInn();
		kpp = entity.getKpp();
		regNumber = entity.getRegistryNumber();
		// The sets are taken exactly as the record returns them, so a null from the record
		// replaces the empty default set.
		taxModes = entity.getTaxModes();
		workModes = entity.getWorkModes();
		ofdSenderEmail = entity.getSenderEmail();
		// Without a provider INN the provider stays null. A stored null port becomes 0, because
		// the OfdProvider constructor takes a plain int.
		if (entity.getOfdProviderInn() != null) {
			provider = new OfdProvider(entity.getOfdProviderName(), entity.getOfdProviderInn(), entity.getOfdProviderServerHost(),
				entity.getOfdProviderServerPort() != null ? entity.getOfdProviderServerPort() : 0, entity.getOfdProviderCheckURL());
		}
		// The stored date is turned into an Instant and read in the JVM's default time zone, so
		// the same record can yield different local times on machines with different zones; a
		// missing date leaves dateTime null.
		dateTime = entity.getDateRegistration() != null
			? LocalDateTime.ofInstant(entity.getDateRegistration().toInstant(), java.time.ZoneId.systemDefault()) : null;
	}

	public boolean isAutonomic() {
		// True only when AUTONOMIC is in the current work mode set; switchToAutonomic is not
		// consulted.
		return workModes.contains(WorkMode.AUTONOMIC);
	}

	/**
	 * Whether a fiscal cash register is being moved to the autonomic mode.
	 */
	public boolean switchToAutonomic() {
		return switchToAutonomic;
	}

	public RegistrationData setSwitchToAutonomic(boolean switchToAutonomic) {
		this.switchToAutonomic = switchToAutonomic;
		return this;
	}
	public RegistrationType getType() {
		return type;
	}

	public RegistrationData setType(RegistrationType type) {
		this.type = type;
		return this;
	}

	public Cashier getCashier() {
		return cashier;
	}

	public RegistrationData setCashier(Cashier cashier) {
		this.cashier = cashier;
		return this;
	}

	public String getInn() {
		return inn;
	}

	public RegistrationData setInn(String inn) {
		this.inn = inn;
		return this;
	}

	public String getName() {
		return name;
	}

	public RegistrationData setName(String name) {
		this.name = name;
		return this;
	}

	public String getAddress() {
		return address;
	}

	public RegistrationData setAddress(String address) {
		this.address = address;
		return this;
	}

	public String getKpp() {
		return kpp;
	}

	public RegistrationData setKpp(String kpp) {
		this.kpp = kpp;
		return this;
	}

	public String getPaymentPlace() {
		return paymentPlace;
	}

	public RegistrationData setPaymentPlace(String paymentPlace) {
		this.paymentPlace = paymentPlace;
		return this;
	}

	public String getRegNumber() {
		return regNumber;
	}

	public RegistrationData setRegNumber(String regNumber) {
		this.regNumber = regNumber;
		return this;
	}

	public Set<TaxMode> getTaxModes() {
		return taxModes;
	}

	public RegistrationData setTaxModes(Set<TaxMode> taxModes) {
		this.taxModes = taxModes;
		return this;
	}

	public Set<WorkMode> getWorkModes() {
		return workModes;
	}

	public RegistrationData setWorkModes(Set<WorkMode> workModes) {
		this.workModes = workModes;
		return this;
	}

	public LocalDateTime getDateTime() {
		return dateTime;
	}

	public RegistrationData setDateTime(LocalDateTime dateTime) {
		this.dateTime = dateTime;
		return this;
	}

	public OfdProvider getProvider() {
		return provider;
	}

	public RegistrationData setProvider(OfdProvider provider) {
		this.provider = provider;
		return this;
	}

	public String getAutomatNumber() {
		return automatNumber;
	}

	public RegistrationData setAutomatNumber(String automatNumber) {
		this.automatNumber = automatNumber;
		return this;
	}

	public String getFactoryNumber() {
		return factoryNumber;
	}

	public RegistrationData setFactoryNumber(String factoryNumber) {
		this.factoryNumber = factoryNumber;
		return this;
	}

	/**
	 * getOfdSenderEmail and getSenderEmail both return this same field, which setOfdSenderEmail
	 * and the entity constructor fill.
	 */
	public String getOfdSenderEmail() {
		return ofdSenderEmail;
	}

	public String getOfdFnsURL() {
		return ofdFnsURL;
	}

	public RegistrationData setOfdFnsURL(String ofdFnsURL) {
		this.ofdFnsURL = ofdFnsURL;
		return this;
	}

	public String getFnsURL() {
		return fnsURL;
	}

	public RegistrationData setFnsURL(String fnsURL) {
		this.fnsURL = fnsURL;
		return this;
	}

	public String getQRCodeURL() {
		return qrCodeURL;
	}

	public RegistrationData setQRCodeURL(String qrCodeURL) {
		this.qrCodeURL = qrCodeURL;
		return this;
	}

	public String getSenderEmail() {
		return ofdSenderEmail;
	}

	public RegistrationData setOfdSenderEmail(String ofdSenderEmail) {
		this.ofdSenderEmail = ofdSenderEmail;
		return this;
	}

	public String getDialogCaption() {
		return dialogCaption;
	}

	public RegistrationData setDialogCaption(String dialogCaption) {
		this.dialogCaption = dialogCaption;
		return this;
	}

	public String getDialogInformation() {
		return dialogInformation;
	}

	public RegistrationData setDialogInformation(String dialogInformation) {
		this.dialogInformation = dialogInformation;
		return this;
	}

	public FFDVersion getFFDVersion() {
		return ffdVersion;
	}

	public RegistrationData setFFDVersion(FFDVersion ffdVersion) {
		this.ffdVersion = ffdVersion;
		return this;
	}

	public boolean isUseMarkedGoods() {
		return useMarkedGoods;
	}

	public RegistrationData setUseMarkedGoods(boolean useMarkedGoods) {
		this.useMarkedGoods = useMarkedGoods;
		return this;
	}

	public boolean isUseLombard() {
		return useLombard;
	}

	public RegistrationData setUseLombard(boolean useLombard) {
		this.useLombard = useLombard;
		return this;
	}

	public boolean isUseInsurance() {
		return useInsurance;
	}

	public RegistrationData setUseInsurance(boolean useInsurance) {
		this.useInsurance = useInsurance;
		return this;
	}

	public boolean isUseFoodService() {
		return useFoodService;
	}

	public RegistrationData setUseFoodService(boolean useFoodService) {
		this.useFoodService = useFoodService;
		return this;
	}

	public boolean isUseWholeSale() {
		return useWholeSale;
	}

	public RegistrationData setUseWholeSale(boolean useWholeSale) {
		this.useWholeSale = useWholeSale;
		return this;
	}

}
