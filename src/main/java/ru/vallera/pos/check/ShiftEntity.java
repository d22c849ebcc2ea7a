/*
 * Stores one cash shift as a row of CH_Shift with the cash number, the shift number, two fiscal
 * identifiers, three timestamps, the starting cash sum and the session that opened it. Every value
 * is set one at a time through its setter, and the class checks no link between them, for instance
 * that shiftClose comes after shiftOpen.
 */
package ru.vallera.pos.check;

import java.io.Serializable;
import java.util.Date;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;

import ru.vallera.pos.PKGenerated;

/**
 * A cash shift: opened and closed on the fiscal printer, numbered by it.
 */
@Entity
@Table(name = "CH_Shift")
public class ShiftEntity extends PKGenerated implements Serializable {
	private static final long serialVersionUID = 1L;

	/**
	 * A primitive long, so an unset cash number is stored as 0, whereas numShift is boxed and may
	 * be null.
	 */
	@Column(name = "cashNum")
	private long cashNum;

	@Column(name = "numShift")
	private Long numShift;

	/**
	 * Both identifiers are strings of at most 64 characters.
	 */
	@Column(name = "fiscalNum", length = 64)
	private String fiscalNum;

	@Column(name = "eklzNum", length = 64)
	private String eklzNum;

	/**
	 * All three dates are timestamps that keep the time of day, and each stays null until its
	 * setter is called.
	 */
	@Column(name = "shiftCreate")
	@Temporal(TemporalType.TIMESTAMP)
	private Date shiftCreate;

	@Column(name = "shiftOpen")
	@Temporal(TemporalType.TIMESTAMP)
	private Date shiftOpen;

	@Column(name = "shiftClose")
	@Temporal(TemporalType.TIMESTAMP)
	private Date shiftClose;

	/**
	 * A boxed Long, so it may be null, unlike cashNum.
	 */
	@Column(name = "sumCashBegin")
	private Long sumCashBegin;

	/**
	 * Has no cascade, so the session must already be persistent when the shift is saved, or the
	 * provider refuses the transient reference.
	 */
	@ManyToOne
	@JoinColumn(name = "id_sessionStart")
	private SessionEntity sessionStart;

	public long getCashNum() {
		return cashNum;
	}

	public void setCashNum(long cashNum) {
		this.cashNum = cashNum;
	}

	public Long getNumShift() {
		return numShift;
	}

	public void setNumShift(Long numShift) {
		this.numShift = numShift;
	}

	public String getFiscalNum() {
		return fiscalNum;
	}

	public void setFiscalNum(String fiscalNum) {
		this.fiscalNum = fiscalNum;
	}

	public String getEklzNum() {
		return eklzNum;
	}

	public void setEklzNum(String eklzNum) {
		this.eklzNum = eklzNum;
	}

	public Date getShiftCreate() {
		return shiftCreate;
	}

	public void setShiftCreate(Date shiftCreate) {
		this.shiftCreate = shiftCreate;
	}

	public Date getShiftOpen() {
		return shiftOpen;
	}

	public void setShiftOpen(Date shiftOpen) {
		this.shiftOpen = shiftOpen;
	}

	public Date getShiftClose() {
		return shiftClose;
	}

	public void setShiftClose(Date shiftClose) {
		this.shiftClose = shiftClose;
	}

	public Long getSumCashBegin() {
		return sumCashBegin;
	}

	public void setSumCashBegin(Long sumCashBegin) {
		this.sumCashBegin = sumCashBegin;
	}

	public SessionEntity getSessionStart() {
		return sessionStart;
	}

	public void setSessionStart(SessionEntity sessionStart) {
		this.sessionStart = sessionStart;
	}
}
