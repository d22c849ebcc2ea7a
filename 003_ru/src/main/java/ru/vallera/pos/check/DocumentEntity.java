/*
 * Abstract JPA base for persisted documents; with TABLE_PER_CLASS each concrete subclass gets its
 * own table carrying all of these columns. It holds a numbering value, creation and commit
 * timestamps, fiscal identifiers, links to a session and a shift, and a hub delivery flag with a
 * retry counter. The composite fiscal string is the entry point for fiscal numbers:
 * setFiscalDocNum stores it and parses it into fiscalDocumentNumber and spnd, overwriting whatever
 * those setters stored before.
 */
package ru.vallera.pos.check;

import java.io.Serializable;
import java.time.LocalDateTime;
import java.util.Date;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Inheritance;
import javax.persistence.InheritanceType;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.NamedQueries;
import javax.persistence.NamedQuery;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;

import ru.vallera.pos.PKGenerated;
import ru.cynelin.utils.time.DateConverters;
import ru.cynelin.utils.time.Now;

/**
 * The named query sets the retry counter back to zero for unsent documents committed after
 * :registrationDate whose counter has reached :maxTryCount, so they become eligible for delivery
 * again.
 */
@Entity
@Inheritance(strategy = InheritanceType.TABLE_PER_CLASS)
@NamedQueries(@NamedQuery(name = "updateDocumentEntity", query = "UPDATE DocumentEntity e SET e.hubTryCount = 0 WHERE e.hubSent = FALSE " +
			"AND e.dateCommit > :registrationDate " +
			"AND e.hubTryCount >= :maxTryCount"))
public abstract class DocumentEntity extends PKGenerated implements Serializable {

	private static final long serialVersionUID = 3206782762139276028L;

	@Column(name = "numberfield")
	private Long number;

	@Column(name = "datecreate")
	@Temporal(TemporalType.TIMESTAMP)
	private Date dateCreate;

	@Column(name = "datecommit")
	@Temporal(TemporalType.TIMESTAMP)
	private Date dateCommit;

	@Column(name = "fiscaldocnum", length = 64)
	private String fiscalDocNum;
	
	@ManyToOne
	@JoinColumn(name = "id_Session")
	private SessionEntity session;

	@Column(name = "fiscal_document_number")
	private Long fiscalDocumentNumber;

	@Column(name = "fiscal_document_sign")
	private String fiscalDocumentSign;

	@Column(name = "spnd")
	private Long spnd;

	@ManyToOne
	@JoinColumn(name = "id_Shift")
	private ShiftEntity shift;

	@Column(name = "hub_sent")
	private boolean hubSent;

	/**
	 * Compared against :maxTryCount by the named query; together with hubSent it tracks delivery
	 * attempts.
	 */
	@Column(name = "hub_try_count")
	private int hubTryCount;

	@Override
	public String toString() {
		return getClass().getSimpleName() + " [" +
				"id=" + getId() +
				", number=" + number +
				", dateCreate=" + dateCreate +
				", dateCommit=" + dateCommit +
				", compositeDocNum=" + fiscalDocNum +
				']';
	}

	/**
	 * Defaults to the simple class name, so each subclass gets a separate numbering key;
	 * subclasses may override it.
	 */
	public String getNumberingKey() {
		return getClass().getSimpleName();
	}

	public Long getNumber() {
		return number;
	}

	public void setNumber(Long number) {
		this.number = number;
	}

	public Date getDateCreate() {
		return dateCreate;
	}

	public void setDateCreate(Date dateCreate) {
		this.dateCreate = dateCreate;
	}

	/**
	 * Дата/время завершения документа.
	 *
	 * @return {@link Date}
	 */
	public Date getDateCommit() {
		return dateCommit;
	}

	/**
	 * Falls back to the current time when the document has no commit date, so callers never get
	 * null here.
	 */
	public LocalDateTime getLocalDateTimeCommit() {
		return dateCommit != null ? DateConverters.toLocalDateTime(dateCommit) : Now.localDateTime();
	}

	public LocalDateTime getLocalDateTimeCreate() {
		return dateCreate != null ? DateConverters.toLocalDateTime(dateCreate) : Now.localDateTime();
	}

	public void setDateCommit(Date dateCommit) {
		this.dateCommit = dateCommit;
	}

	/**
	 * Получает сессию, в рамках которой был завершён данный документ.
	 *
	 * @return {@link SessionEntity}
	 */
	public SessionEntity getSession() {
		return session;
	}

	public void setSession(SessionEntity session) {
		this.session = session;
	}

	public ShiftEntity getShift() {
		return shift;
	}

	public void setShift(ShiftEntity shift) {
		this.shift = shift;
	}

	/**
	 * Copies both parsed parts, including nulls, replacing any previously set fiscal document
	 * number and spnd.
	 */
	private void setFiscalDocNumbers(DocNumber docNumber) {
		setFiscalDocumentNumber(docNumber.getKpk());
		setSpnd(docNumber.getSpnd());
	}

	/**
	 * Examples: "123;45" gives 123 and 45; "123" gives 123 and null; ";45" gives null and 45; null
	 * or "abc" gives null and null. "123;" yields a one-element split because trailing empties are
	 * dropped, so reading values[1] throws after kpk is already 123, leaving spnd null.
	 */
	private static DocNumber convertCompositeToDocumentNumber(String composite) {
		Long kpk = null;
		Long spnd = null;

		try {
			if (composite != null) {
				if (composite.contains(";")) {
					String[] values = composite.split(";");
					if (values[0].trim().length() > 0) { kpk = Long.valueOf(values[0]); }
					if (values[1].trim().length() > 0) { spnd = Long.valueOf(values[1]); }
				} else {
					kpk = Long.valueOf(composite);
				}
			}
		} catch (Exception e) {
			// parts that cannot be parsed stay null
		}

		return new DocNumber(kpk, spnd);
	}

	public Long getFiscalDocumentNumber() {
		return fiscalDocumentNumber;
	}

	public void setFiscalDocumentNumber(Long fiscalDocumentNumber) {
		this.fiscalDocumentNumber = fiscalDocumentNumber;
	}

	public String getFiscalDocumentSign() {
		return fiscalDocumentSign;
	}

	public void setFiscalDocumentSign(String fiscalDocumentSign) {
		this.fiscalDocumentSign = fiscalDocumentSign;
	}

	public Long getSpnd() {
		return spnd;
	}

	public void setSpnd(Long spnd) {
		this.spnd = spnd;
	}

	public void setFiscalDocNum(String fiscalDocNum) {
		this.fiscalDocNum = fiscalDocNum;
		// Order matters: a later setFiscalDocumentNumber or setSpnd call overrides the parsed
		// values, while an earlier one is lost here.
		setFiscalDocNumbers(convertCompositeToDocumentNumber(fiscalDocNum));
	}

	public String getFiscalDocNum() {
		return fiscalDocNum;
	}

	public boolean isHubSent() {
		return hubSent;
	}

	public void setHubSent(boolean hubSent) {
		this.hubSent = hubSent;
	}

	public int getHubTryCount() {
		return hubTryCount;
	}

	public void setHubTryCount(int hubTryCount) {
		this.hubTryCount = hubTryCount;
	}

	/**
	 * Строка вида "ФД nnn ФП ssssssssssss"
	 *
	 * @return {@link String}
	 */
	public String getPrintableFiscalDocumentSign() {
		// Returns null unless both number and sign are present; a non-breaking space keeps the two
		// parts together on one printed line.
		return fiscalDocumentNumber != null && fiscalDocumentSign != null
				? String.format("ФД %d\u00a0ФП %s", fiscalDocumentNumber, fiscalDocumentSign)
				: null;
	}

}
