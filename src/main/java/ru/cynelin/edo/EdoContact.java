/*
 * Holds a counterparty's identity (id, name, email, INN, KPP), free text and exchange state. The
 * setters for the identity fields and the comment return this, so a contact can be built in one
 * chained expression. Description, status and error have plain void setters.
 */
package ru.cynelin.edo;

/**
 * A counterparty of the EDO operator (a supplier) with the state of the exchange with it.
 */
public class EdoContact {
	private String id;
	private String name;
	private String email;
	private String inn;
	private String kpp;
	private String comment;
	private String description;
	private EdoContactStatus status;
	private String error;

	public String getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public String getEmail() {
		return email;
	}

	public String getInn() {
		return inn;
	}

	public String getKpp() {
		return kpp;
	}

	public String getDescription() {
		return description;
	}

	public EdoContactStatus getStatus() {
		return status;
	}

	/**
	 * Returns this so calls chain, for example new EdoContact().setId(id).setName(name).
	 */
	public EdoContact setId(String id) {
		this.id = id;
		return this;
	}

	public EdoContact setName(String name) {
		this.name = name;
		return this;
	}

	public EdoContact setEmail(String email) {
		this.email = email;
		return this;
	}

	public EdoContact setInn(String inn) {
		this.inn = inn;
		return this;
	}

	public EdoContact setKpp(String kpp) {
		this.kpp = kpp;
		return this;
	}

	public EdoContact setComment(String comment) {
		this.comment = comment;
		return this;
	}

	/**
	 * Void, so it cannot continue a setter chain.
	 */
	public void setDescription(String description) {
		this.description = description;
	}

	public void setStatus(EdoContactStatus status) {
		this.status = status;
	}

	public void setError(String error) {
		this.error = error;
	}
}
