/*
 * Holds the fiscal printer's shift number, open flag, registration number and document counters as
 * a row of CH_ShiftStatusData. Two more values live only in memory, a document to recover and a
 * flag for a pending shift closure. Transient fields are never written or loaded, so on an
 * instance read back from the database they are null and false whatever was set before. The
 * counters are boxed and may be null, while cashAmount is a primitive that defaults to 0.
 */
package ru.vallera.pos.check;

import java.io.Serializable;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Table;
import javax.persistence.Transient;

import ru.vallera.pos.PKGenerated;

/**
 * Counters of the current shift as the fiscal printer or the database gives them. Stored as a
 * single row holding the printer's last known state.
 */
@Entity
@Table(name = "CH_ShiftStatusData")
public class ShiftStatusData extends PKGenerated implements Serializable {
	private static final long serialVersionUID = 1L;

	@Column(name = "shiftNum")
	private Long shiftNum;

	/**
	 * A boxed Boolean in which null means the state is unknown, apart from closed.
	 */
	@Column(name = "shiftOpen")
	private Boolean shiftOpen;

	@Column(name = "regNum")
	private String regNum;

	@Column(name = "countAnnul")
	private Long countAnnul;

	@Column(name = "countCashIn")
	private Long countCashIn;

	@Column(name = "countCashOut")
	private Long countCashOut;

	@Column(name = "countPurchases")
	private Long countPurchases;

	@Column(name = "lastKpk")
	private Long lastKpk;

	/**
	 * The field keeps the capitals SPND while the column is spnd; JavaBeans keeps the capitals for
	 * getSPND, so bean tools name the property SPND.
	 */
	@Column(name = "spnd")
	private Long SPND;

	/**
	 * A primitive long, so it reads 0 when never set, where the counters above read null.
	 */
	@Column(name = "cashAmount")
	private long cashAmount;

	/**
	 * Not stored, so a document set here is lost once the row is read back.
	 */
	@Transient
	private DocumentEntity docToRecover;

	/** The shift is closed on this side and the other side still has to close it (set by the tech process). */
	@Transient
	private boolean shiftClosurePending;

	public Long getShiftNum() {
		return shiftNum;
	}

	public void setShiftNum(Long shiftNum) {
		this.shiftNum = shiftNum;
	}

	/**
	 * Returns the boxed value, so Boolean.TRUE.equals(isShiftOpen()) avoids NullPointerException
	 * when the state was never read.
	 */
	public Boolean isShiftOpen() {
		return shiftOpen;
	}

	public void setShiftOpen(Boolean shiftOpen) {
		this.shiftOpen = shiftOpen;
	}

	public String getRegNum() {
		return regNum;
	}

	public void setRegNum(String regNum) {
		this.regNum = regNum;
	}

	public Long getCountAnnul() {
		return countAnnul;
	}

	public void setCountAnnul(Long countAnnul) {
		this.countAnnul = countAnnul;
	}

	public Long getCountCashIn() {
		return countCashIn;
	}

	public void setCountCashIn(Long countCashIn) {
		this.countCashIn = countCashIn;
	}

	public Long getCountCashOut() {
		return countCashOut;
	}

	public void setCountCashOut(Long countCashOut) {
		this.countCashOut = countCashOut;
	}

	public Long getCountPurchases() {
		return countPurchases;
	}

	public void setCountPurchases(Long countPurchases) {
		this.countPurchases = countPurchases;
	}

	public Long getLastKpk() {
		return lastKpk;
	}

	public void setLastKpk(Long lastKpk) {
		this.lastKpk = lastKpk;
	}

	public Long getSPND() {
		return SPND;
	}

	public void setSPND(Long SPND) {
		this.SPND = SPND;
	}

	public long getCashAmount() {
		return cashAmount;
	}

	public void setCashAmount(long cashAmount) {
		this.cashAmount = cashAmount;
	}

	public DocumentEntity getDocToRecover() {
		return docToRecover;
	}

	public void setDocToRecover(DocumentEntity docToRecover) {
		this.docToRecover = docToRecover;
	}

	/**
	 * Uses get rather than is, which JavaBeans also accepts for a boolean, so bean tools still
	 * find the property shiftClosurePending.
	 */
	public boolean getShiftClosurePending() {
		return shiftClosurePending;
	}

	public void setShiftClosurePending(boolean shiftClosurePending) {
		this.shiftClosurePending = shiftClosurePending;
	}
}
