/*
 * JPA row of a rests act, converting in both directions with EgaisRestsAct. The constructor taking
 * an act copies its fields, turning types into stored text (enum names, Timestamp) and the
 * consignee into a ProducerEntity. toRestsAct reverses this and rebuilds the position map.
 * Positions are transient: they are not saved with this row, and the constructor or callers fill
 * them through getPositions.
 */
package ru.vallera.pos.egais.rests;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Table;
import javax.persistence.Transient;

/**
 * A stored rests act (vs_egais_rests_act) with its positions.
 */
@Entity
@Table(name = "vs_egais_rests_act")
public class RestsActEntity {

	@Id
	@GeneratedValue(strategy = GenerationType.AUTO)
	@Column(name = "id")
	private Long id;

	/**
	 * Nullable; toRestsAct treats a missing version as 2.
	 */
	@Column(name = "version")
	private Integer version;

	@Column(name = "act_number")
	private String number;

	@Column(name = "act_date")
	private Timestamp date;

	@Column(name = "act_type")
	private String actType;

	@Column(name = "reason")
	private String reason;

	@Column(name = "note")
	private String note;

	@Column(name = "replyid")
	private String replyId;

	@Column(name = "force_in_archive")
	private boolean forceInArchive;

	@Column(name = "formb_regid")
	private String formBRegId;

	/**
	 * Converted from the act's EgaisProducer by toProducerEntity and back by EgaisProducer.of.
	 */
	@Column(name = "consignee")
	private ProducerEntity consignee;

	@Column(name = "return_completed")
	private boolean returnCompleted;

	@Column(name = "write_off_regid")
	private String writeOffRegId;

	@Column(name = "excises_processed")
	private boolean excisesProcessed;

	@Column(name = "hub_sent")
	private boolean hubSent;

	@Column(name = "erp_sent")
	private boolean erpSent;

	/**
	 * Holds an ExcisesRestRequestStatus name, or null.
	 */
	@Column(name = "excises_rest_request_status")
	private String excisesRestRequestStatus;

	/**
	 * Not a column: the list stays with the object and is empty on rows read by JPA until callers
	 * fill it.
	 */
	@Transient
	private final List<RestsActPositionEntity> positions = new ArrayList<>();

	public RestsActEntity() {
	}

	/** A reference to a stored act by its id. */
	RestsActEntity(Long id) {
		this.id = id;
	}

	public RestsActEntity(EgaisRestsAct act) {
		this.id = act.getId();
		this.version = act.getVersion();
		this.number = act.getNumber();
		// A null act date stays null instead of failing in Timestamp.valueOf.
		this.date = act.getDate() == null ? null : Timestamp.valueOf(act.getDate());
		// Stores the constant name, which EgaisActType.fromType matches on reading.
		this.actType = act.getActType() == null ? null : act.getActType().getType();
		this.reason = act.getReason();
		this.note = act.getNote();
		this.replyId = act.getReplyId();
		this.forceInArchive = act.isForceInArchive();
		this.formBRegId = act.getFormBRegId();
		this.consignee = toProducerEntity(act.getConsignee());
		this.returnCompleted = act.isReturnCompleted();
		this.writeOffRegId = act.getWriteOffRegId();
		this.excisesProcessed = act.isExcisesProcessed();
		this.hubSent = act.isHubSent();
		this.erpSent = act.isErpSent();
		// Stored by enum name; toRestsAct reads it back with valueOf, which throws for text that
		// names no constant.
		this.excisesRestRequestStatus = act.getExcisesRestRequestStatus() == null ? null : act.getExcisesRestRequestStatus().name();
		// Each position is copied and linked back to this row, in the iteration order of the act's
		// position map.
		act.getPositions().values().forEach(pos -> positions.add(new RestsActPositionEntity(pos).setAct(this)));
	}

	static ProducerEntity toProducerEntity(EgaisProducer producer) {
		return producer == null ? null : new ProducerEntity()
				.setClientRegId(producer.getClientRegId())
				.setType(producer.getType() == null ? null : producer.getType().name())
				.setInn(producer.getInn())
				.setKpp(producer.getKpp())
				.setFullName(producer.getFullName())
				.setShortName(producer.getShortName())
				.setCountry(producer.getCountry())
				.setRegionCode(producer.getRegionCode())
				.setAddress(producer.getAddress());
	}

	/**
	 * The act this row stores, with its positions; null for an unknown act type.
	 */
	public EgaisRestsAct toRestsAct() {
		// A null or unknown type yields no act at all, so positions are dropped as well.
		EgaisActType type = EgaisActType.fromType(actType);
		if (type == null) {
			return null;
		}
		// Example: a row with version null and act_type "INVENTORY" gives an act of version 2 and
		// type INVENTORY.
		EgaisRestsAct act = new EgaisRestsAct()
				.setId(id)
				.setVersion(version == null ? 2 : version)
				.setNumber(number)
				.setDate(date == null ? null : date.toLocalDateTime())
				.setActType(type)
				.setReason(reason)
				.setNote(note)
				.setReplyId(replyId)
				.setForceInArchive(forceInArchive)
				.setReturnCompleted(returnCompleted)
				.setWriteOffRegId(writeOffRegId)
				.setExcisesProcessed(excisesProcessed)
				.setHubSent(hubSent)
				.setErpSent(erpSent)
				.setExcisesRestRequestStatus(excisesRestRequestStatus == null ? null : ExcisesRestRequestStatus.valueOf(excisesRestRequestStatus));
		act.setFormBRegId(formBRegId);
		// The type comes back through EgaisProducerType.forName, so an unknown stored type becomes
		// null.
		act.setConsignee(EgaisProducer.of(consignee));
		positions.forEach(pos -> {
			EgaisRestsActPosition position = pos.toPosition(act);
			// Positions are keyed by identity, so a later position with the same identity replaces
			// an earlier one.
			act.getPositions().put(position.getIdentity(), position);
		});
		return act;
	}

	public Long getId() {
		return id;
	}

	public String getActType() {
		return actType;
	}

	public String getReplyId() {
		return replyId;
	}

	public RestsActEntity setReplyId(String replyId) {
		this.replyId = replyId;
		return this;
	}

	public RestsActEntity setReturnCompleted(boolean returnCompleted) {
		this.returnCompleted = returnCompleted;
		return this;
	}

	public RestsActEntity setForceInArchive(boolean forceInArchive) {
		this.forceInArchive = forceInArchive;
		return this;
	}

	public ProducerEntity getConsignee() {
		return consignee;
	}

	public RestsActEntity setConsignee(ProducerEntity consignee) {
		this.consignee = consignee;
		return this;
	}

	public List<RestsActPositionEntity> getPositions() {
		return positions;
	}

	@Override
	public String toString() {
		// Shows the id, the type and number, the replyId and the position count.
		return "RestsActEntity{" + id + ", " + actType + " " + number + ", replyId " + replyId + ", " + positions.size() + " positions}";
	}
}
