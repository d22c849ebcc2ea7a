/*
 * Records a cashier's session as a row of CH_Session, holding the user and the begin and end
 * timestamps.
 */
package ru.vallera.pos.check;

import java.io.Serializable;
import java.util.Date;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;

import ru.vallera.pos.PKGenerated;

/**
 * A cashier's work session at the cash, from login to logout.
 */
@Entity
@Table(name = "CH_Session")
public class SessionEntity extends PKGenerated implements Serializable {
	private static final long serialVersionUID = 1L;

	/**
	 * Persisting or merging a session also persists or merges its UserEntity, so a new user copy
	 * need not be saved first, while removing a session leaves the user in place.
	 */
	@ManyToOne(cascade = { CascadeType.PERSIST, CascadeType.MERGE })
	@JoinColumn(name = "id_User")
	private UserEntity user;

	@Column(name = "dateBegin")
	@Temporal(TemporalType.TIMESTAMP)
	private Date dateBegin;

	/**
	 * Stored with date and time, and stays null until setDateEnd is called.
	 */
	@Column(name = "dateEnd")
	@Temporal(TemporalType.TIMESTAMP)
	private Date dateEnd;

	public UserEntity getUser() {
		return user;
	}

	public void setUser(UserEntity user) {
		this.user = user;
	}

	public void setDateBegin(Date dateBegin) {
		this.dateBegin = dateBegin;
	}

	public void setDateEnd(Date dateEnd) {
		this.dateEnd = dateEnd;
	}
}
