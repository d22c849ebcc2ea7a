/*
 * Wraps one entry of a ReplyNATTN reply as an immutable, serializable value. The constructor
 * copies its fields from the parsed NoAnswerType once.
 */
package ru.vallera.pos.egais;

import java.io.Serializable;
import java.time.LocalDate;

import ru.cynelin.utils.time.DateConverters;
import ru.vallera.pos.egais.documents.NoAnswerType;

/**
 * A waybill of the "not answered" reply (ReplyNATTN): one the shop has not accepted or rejected yet.
 */
public class EgaisReplyNATTNPosition implements Serializable {

	private static final long serialVersionUID = 1L;

	private final String wbRegID;
	private final String ttnNumber;
	private final LocalDate ttnDate;
	private final String shipperRegId;

	public EgaisReplyNATTNPosition(NoAnswerType noAnswer) {
		this.wbRegID = noAnswer.getWbRegID();
		this.ttnNumber = noAnswer.getTtnNumber();
		// A missing waybill date stays null. Otherwise it is converted through DateConverters, and
		// only the date part is kept.
		this.ttnDate = noAnswer.getTtnDate() == null ? null : DateConverters.toLocalDateTime(noAnswer.getTtnDate()).toLocalDate();
		this.shipperRegId = noAnswer.getShipper();
	}

	public String getWbRegID() {
		return wbRegID;
	}

	public String getTtnNumber() {
		return ttnNumber;
	}

	public LocalDate getTtnDate() {
		return ttnDate;
	}

	public String getShipperRegId() {
		return shipperRegId;
	}
}
