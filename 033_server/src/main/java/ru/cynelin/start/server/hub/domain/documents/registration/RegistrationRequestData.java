/*
 * Turns a RegistrationEntity into registration request data: the type, a date, a cashier, and
 * either the registration details or an error. The constructor fills in defaults for missing
 * values. A no-arg constructor and setters allow filling it by hand.
 */
package ru.cynelin.start.server.hub.domain.documents.registration;

import java.time.ZonedDateTime;

import ru.vallera.pos.registration.RegistrationEntity;
import ru.vallera.pos.registration.RegistrationType;
import ru.cynelin.domain.BaseRequestData;
import ru.cynelin.start.server.hub.domain.CashierMeta;
import ru.cynelin.start.server.hub.domain.CashierMetaFactory;
import ru.cynelin.utils.time.DateConverters;

public class RegistrationRequestData implements BaseRequestData {

	private RegistrationType type;
	private ZonedDateTime date;
	private CashierMeta cashier;

	private RegistrationData registrationData;
	private RegistrationError error;

	RegistrationRequestData(RegistrationEntity registrationEntity) {
		// A null entity type is sent as REGISTRATION.
		this.type = registrationEntity.getType() != null ? registrationEntity.getType() : RegistrationType.REGISTRATION;
		// The registration date is used when present; otherwise the commit date is used.
		this.date = DateConverters.toZonedDateTime(
				registrationEntity.getDateRegistration() != null
						? registrationEntity.getDateRegistration()
						: registrationEntity.getDateCommit()
		);

		// The cashier comes from the first source available: the entity's cashier name and INN,
		// then the session's user, then a fixed administrator name with no INN.
		if (registrationEntity.getCashierName() != null) {
			this.cashier = CashierMetaFactory.INSTANCE.createMeta(
					registrationEntity.getCashierName(),
					registrationEntity.getCashierInn());
		} else if (registrationEntity.getSession() != null
				&& registrationEntity.getSession().getUser() != null) {
			this.cashier = CashierMetaFactory.INSTANCE.createMetaFromUserEntity(
					registrationEntity.getSession().getUser());
		} else {
			this.cashier = CashierMetaFactory.INSTANCE.createMeta("Администратор", null);
		}

		// Only one of error and registrationData is set; the other stays null.
		if (registrationEntity.hasError()) {
			this.error = new RegistrationError(registrationEntity);
		} else {
			this.registrationData = new RegistrationData(registrationEntity);
		}
	}

	/**
	 * All fields stay null until the setters are called.
	 */
	public RegistrationRequestData() {
	}

	@SuppressWarnings("unused")
	public RegistrationRequestData setType(RegistrationType type) {
		this.type = type;
		return this;
	}

	@SuppressWarnings("unused")
	public RegistrationRequestData setDate(ZonedDateTime date) {
		this.date = date;
		return this;
	}

	@SuppressWarnings("unused")
	public RegistrationRequestData setCashier(CashierMeta cashier) {
		this.cashier = cashier;
		return this;
	}

	public RegistrationData getRegistrationData() {
		return registrationData;
	}

	@SuppressWarnings("unused")
	public RegistrationRequestData setRegistrationData(RegistrationData registrationData) {
		this.registrationData = registrationData;
		return this;
	}

	@SuppressWarnings("unused")
	public RegistrationRequestData setError(RegistrationError error) {
		this.error = error;
		return this;
	}
}
