/*
 * Persists one fiscal-drive registration record in ch_registration, on top of the fields inherited
 * from DocumentEntity. The RegistrationData constructor copies the organisation, cashier, tax and
 * work modes and fiscal data operator in one step. The chained setters then add the outcome: date
 * and fiscal drive number, or an error code and message. Tax and work modes are each kept in one
 * text column as comma-joined enum names; toNames builds the text when stored and toSet rebuilds
 * the set when read.
 */
package ru.vallera.pos.registration;

import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.EnumSet;
import java.util.Set;
import java.util.stream.Collectors;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.Table;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;

import org.apache.commons.lang3.StringUtils;

import ru.vallera.pos.check.DocumentEntity;
import ru.vallera.pos.fiscalprinter.RegistrationData;
import ru.vallera.pos.fiscalprinter.TaxMode;
import ru.vallera.pos.fiscalprinter.WorkMode;
import ru.vallera.pos.ofd.OfdProvider;

/**
 * A registration, change of registration parameters or closing of the fiscal drive, as done (with the
 * fiscal document number and sign) or failed (with the error), kept to be sent to the cabinet.
 * Tax and work modes are stored as lists of names.
 */
@Entity
@Table(name = "ch_registration")
public class RegistrationEntity extends DocumentEntity {
	private static final long serialVersionUID = 1L;

	/**
	 * Stored by constant name, so renaming a RegistrationType constant stops existing rows from
	 * loading.
	 */
	@Column(name = "type")
	@Enumerated(EnumType.STRING)
	private RegistrationType type;
	/**
	 * Also stored by name; a non-null value alone makes hasError true.
	 */
	@Column(name = "error_code")
	@Enumerated(EnumType.STRING)
	private RegistrationErrorCode errorCode;
	@Column(name = "error_message")
	private String errorMessage;
	@Column(name = "date_registration")
	@Temporal(TemporalType.TIMESTAMP)
	private Date dateRegistration;
	@Column(name = "fn_number")
	private String fnNumber;
	@Column(name = "cashier_name")
	private String cashierName;
	@Column(name = "cashier_inn")
	private String cashierInn;
	@Column(name = "legal_name")
	private String legalName;
	@Column(name = "shop_name")
	private String shopName;
	@Column(name = "address")
	private String address;
	@Column(name = "real_address")
	private String realAddress;
	@Column(name = "inn")
	private String inn;
	@Column(name = "kpp")
	private String kpp;
	@Column(name = "registry_number")
	private String registryNumber;
	@Column(name = "autonomic")
	private boolean autonomic;
	/**
	 * Comma-joined TaxMode names; null when no collection was given, an empty string when the
	 * collection was empty.
	 */
	@Column(name = "tax_modes")
	private String taxModes;
	@Column(name = "work_modes")
	private String workModes;
	@Column(name = "sender_email")
	private String senderEmail;
	@Column(name = "ofd_provider_name")
	private String ofdProviderName;
	@Column(name = "ofd_provider_inn")
	private String ofdProviderInn;
	@Column(name = "ofd_provider_server_host")
	private String ofdProviderServerHost;
	@Column(name = "ofd_provider_server_port")
	private Integer ofdProviderServerPort;
	@Column(name = "ofd_provider_check_url")
	private String ofdProviderCheckURL;

	public RegistrationEntity() {
	}

	public RegistrationEntity(RegistrationType type) {
		this.type = type;
	}

	/**
	 * The registration as it was made: the organisation, the cash and its fiscal data operator.
	 */
	public RegistrationEntity(RegistrationData data) {
		// The cashier is optional: without one both cashier columns stay null. fnNumber and
		// dateRegistration are not copied from the data; set them afterwards through their
		// setters.
		this(data.getType());
		if (data.getCashier() != null) {
			cashierName = data.getCashier().getName();
			cashierInn = data.getCashier().getInn();
		}
		legalName = data.getName();
		address = data.getAddress();
		realAddress = data.getPaymentPlace();
		inn = data.getInn();
		kpp = data.getKpp();
		registryNumber = data.getRegNumber();
		autonomic = data.isAutonomic();
		setTaxModes(data.getTaxModes());
		setWorkModes(data.getWorkModes());
		senderEmail = data.getSenderEmail();
		// Without a fiscal data operator all five ofdProvider columns stay null.
		OfdProvider provider = data.getProvider();
		if (provider != null) {
			setOfdProvider(provider.getName(), provider.getInn(), provider.getHost(), provider.getPort(), provider.getUrl());
		}
	}

	/** A failed registration has an error code or message; it is sent without the registration data. */
	public boolean hasError() {
		// Either field is enough, and only null is tested, so an empty message still counts as an
		// error.
		return errorCode != null || errorMessage != null;
	}

	public RegistrationType getType() {
		return type;
	}

	public RegistrationErrorCode getErrorCode() {
		return errorCode;
	}

	/**
	 * Setters return this so the outcome can be chained after construction, e.g. new
	 * RegistrationEntity(type).setErrorCode(code).setErrorMessage(text).
	 */
	public RegistrationEntity setErrorCode(RegistrationErrorCode errorCode) {
		this.errorCode = errorCode;
		return this;
	}

	public String getErrorMessage() {
		return errorMessage;
	}

	public RegistrationEntity setErrorMessage(String errorMessage) {
		this.errorMessage = errorMessage;
		return this;
	}

	public Date getDateRegistration() {
		return dateRegistration;
	}

	public RegistrationEntity setDateRegistration(Date dateRegistration) {
		this.dateRegistration = dateRegistration;
		return this;
	}

	public String getFnNumber() {
		return fnNumber;
	}

	public RegistrationEntity setFnNumber(String fnNumber) {
		this.fnNumber = fnNumber;
		return this;
	}

	public String getCashierName() {
		return cashierName;
	}

	public RegistrationEntity setCashierName(String cashierName) {
		this.cashierName = cashierName;
		return this;
	}

	public String getCashierInn() {
		return cashierInn;
	}

	public RegistrationEntity setCashierInn(String cashierInn) {
		this.cashierInn = cashierInn;
		return this;
	}

	public String getLegalName() {
		return legalName;
	}


	public String getShopName() {
		return shopName;
	}


	public String getAddress() {
		return address;
	}


	public String getRealAddress() {
		return realAddress;
	}


	public String getInn() {
		return inn;
	}


	public String getKpp() {
		return kpp;
	}


	public String getRegistryNumber() {
		return registryNumber;
	}


	public boolean isAutonomic() {
		return autonomic;
	}


	/**
	 * Builds a new EnumSet on every call, so changes to the returned set are not stored; a null or
	 * empty column gives an empty set.
	 */
	public Set<TaxMode> getTaxModes() {
		return toSet(taxModes, TaxMode.class);
	}

	private void setTaxModes(Collection<TaxMode> taxModes) {
		this.taxModes = toNames(taxModes);
	}

	public Set<WorkMode> getWorkModes() {
		return toSet(workModes, WorkMode.class);
	}

	private void setWorkModes(Collection<WorkMode> workModes) {
		this.workModes = toNames(workModes);
	}

	/**
	 * Joins the names in the collection's iteration order, e.g. constants A and B give "A,B"; a
	 * null collection gives null rather than an empty string.
	 */
	private static String toNames(Collection<? extends Enum<?>> values) {
		return values == null ? null : values.stream().map(Enum::name).collect(Collectors.joining(","));
	}

	/**
	 * Reverse of toNames: splits on commas and looks up each part with Enum.valueOf, which throws
	 * IllegalArgumentException for a part that is not a constant name, including one with spaces
	 * around it. Duplicates collapse, and the set iterates in the enum's declaration order, not
	 * the stored order.
	 */
	private static <E extends Enum<E>> Set<E> toSet(String names, Class<E> type) {
		EnumSet<E> result = EnumSet.noneOf(type);
		if (StringUtils.isNotEmpty(names)) {
			Arrays.stream(names.split(",")).map(name -> Enum.valueOf(type, name)).forEach(result::add);
		}
		return result;
	}

	public String getSenderEmail() {
		return senderEmail;
	}


	public String getOfdProviderName() {
		return ofdProviderName;
	}

	public String getOfdProviderInn() {
		return ofdProviderInn;
	}

	public String getOfdProviderServerHost() {
		return ofdProviderServerHost;
	}

	public Integer getOfdProviderServerPort() {
		return ofdProviderServerPort;
	}

	public String getOfdProviderCheckURL() {
		return ofdProviderCheckURL;
	}

	/**
	 * Called only when a provider exists; the provider's values, including a null port, are stored
	 * exactly as given.
	 */
	private void setOfdProvider(String name, String inn, String serverHost, Integer serverPort, String checkURL) {
		this.ofdProviderName = name;
		this.ofdProviderInn = inn;
		this.ofdProviderServerHost = serverHost;
		this.ofdProviderServerPort = serverPort;
		this.ofdProviderCheckURL = checkURL;
	}
}
