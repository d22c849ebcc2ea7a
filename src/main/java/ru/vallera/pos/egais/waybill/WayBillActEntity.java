/*
 * Maps a waybill acceptance act between the domain object EgaisWayBillAct and a table row. The
 * constructor flattens the act: the date becomes a Timestamp, the conclusion its enum name and the
 * URL its string. The values of the act's positions map are serialized into one JSON text with the
 * shared ObjectMapper. On the way back, getConclusion parses the stored name, getVersion maps a
 * null column to 0, and getPositions parses the JSON again on every call.
 */
package ru.vallera.pos.egais.waybill;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Table;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

import ru.vallera.pos.egais.Conclusion;
import ru.vallera.pos.egais.EgaisWayBillAct;
import ru.vallera.pos.egais.EgaisWayBillActPosition;

/**
 * A stored waybill acceptance act (vs_egais_waybill_acts), one per waybill reg id. The positions
 * are kept as JSON.
 */
@Entity
@Table(name = "vs_egais_waybill_acts")
public class WayBillActEntity {
	/**
	 * One configured mapper shared by all instances; a configured ObjectMapper can be used from
	 * several threads. Unknown properties are ignored, so stored JSON with fields that
	 * EgaisWayBillActPosition doesn't declare still loads.
	 */
	private static final ObjectMapper JSON = new ObjectMapper().configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

	@Id
	@GeneratedValue(strategy = GenerationType.AUTO)
	@Column(name = "id")
	private Long id;

	/**
	 * Boxed so that a row with no version can load. getVersion reports such a row as 0.
	 */
	@Column(name = "version")
	private Integer version;

	@Column(name = "waybill_number")
	private String wayBillNumber;

	@Column(name = "waybill_regid")
	private String wayBillRegId;

	@Column(name = "act_number")
	private String number;

	@Column(name = "act_date")
	private Timestamp date;

	/**
	 * Conclusion enum name. getConclusion turns it back with Conclusion.valueOf, which throws
	 * IllegalArgumentException for a name the enum lacks.
	 */
	@Column(name = "conclusion")
	private String conclusion;

	@Column(name = "note")
	private String note;

	@Column(name = "replyid")
	private String replyId;

	@Column(name = "repeal_replyid")
	private String repealReplyId;

	@Column(name = "url")
	private String url;

	@Column(name = "act_type")
	private String actType;

	@Column(name = "force_in_archive")
	private boolean forceInArchive;

	@Column(name = "excises_processed")
	private boolean excisesProcessed;

	@Column(name = "hub_sent")
	private boolean hubSent;

	/**
	 * Positions as one JSON array, written by setPositions and read by getPositions.
	 */
	@Column(name = "positions")
	private String positions;

	public WayBillActEntity() {
	}

	/**
	 * The act's positions map must not be null. Its values are copied into a list in the map's
	 * iteration order and stored as JSON through setPositions.
	 */
	public WayBillActEntity(EgaisWayBillAct act) {
		id = act.getId();
		version = act.getVersion();
		wayBillNumber = act.getWayBillNumber();
		wayBillRegId = act.getWayBillRegId();
		number = act.getNumber();
		// Timestamp.valueOf keeps the local date and time as they are, and a null date stays null.
		date = act.getDate() == null ? null : Timestamp.valueOf(act.getDate());
		conclusion = act.getConclusion() == null ? null : act.getConclusion().name();
		note = act.getNote();
		replyId = act.getReplyId();
		repealReplyId = act.getRepealReplyId();
		url = act.getUrl() == null ? null : act.getUrl().getUrl();
		actType = act.getActType();
		forceInArchive = act.isForceInArchive();
		excisesProcessed = act.isExcisesProcessed();
		hubSent = act.isHubSent();
		setPositions(new ArrayList<>(act.getPositions().values()));
	}

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public int getVersion() {
		return version == null ? 0 : version;
	}

	public String getWayBillNumber() {
		return wayBillNumber;
	}

	public String getWayBillRegId() {
		return wayBillRegId;
	}

	public String getNumber() {
		return number;
	}

	public Timestamp getDate() {
		return date;
	}

	public Conclusion getConclusion() {
		return conclusion == null ? null : Conclusion.valueOf(conclusion);
	}

	public String getNote() {
		return note;
	}

	public String getReplyId() {
		return replyId;
	}

	public void setReplyId(String replyId) {
		this.replyId = replyId;
	}

	public String getRepealReplyId() {
		return repealReplyId;
	}

	public void setRepealReplyId(String repealReplyId) {
		this.repealReplyId = repealReplyId;
	}

	public String getUrl() {
		return url;
	}

	public String getActType() {
		return actType;
	}

	public boolean isForceInArchive() {
		return forceInArchive;
	}

	public boolean isExcisesProcessed() {
		return excisesProcessed;
	}

	public boolean isHubSent() {
		return hubSent;
	}

	/**
	 * Parses a new list from the JSON on each call, so changes to the returned list are kept only
	 * if it is passed back to setPositions. A null column gives an empty list, and a parse error
	 * is rethrown as UncheckedIOException.
	 */
	public List<EgaisWayBillActPosition> getPositions() {
		if (positions == null) {
			return new ArrayList<>();
		}
		try {
			return JSON.readValue(positions, new TypeReference<List<EgaisWayBillActPosition>>() { });
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	/**
	 * Replaces the stored JSON with the given list. JsonProcessingException is an IOException, so
	 * it can be wrapped in UncheckedIOException.
	 */
	public void setPositions(List<EgaisWayBillActPosition> positions) {
		try {
			this.positions = JSON.writeValueAsString(positions);
		} catch (JsonProcessingException e) {
			throw new UncheckedIOException(e);
		}
	}
}
