package ru.vallera.pos.egais.waybill;

import java.util.List;

import ru.vallera.pos.egais.EgaisWayBill;
import ru.vallera.pos.egais.EgaisWayBillPosition;
import ru.vallera.pos.egais.form1.Form1RequestEntity;

/**
 * Stored waybill acceptance acts and form 1 (excise rests) requests.
 */
public interface WayBillActDAO {

	List<WayBillActEntity> getAllWayBillActs();

	void insertWayBillAct(WayBillActEntity act);

	void updateWayBillAct(WayBillActEntity act);

	void deleteWayBillAct(String wayBillRegId);

	/**
	 * Saves the position's barcode into the stored act of the waybill.
	 */
	void updateBarcode(EgaisWayBill wayBill, EgaisWayBillPosition position);

	List<Form1RequestEntity> getForm1Requests();

	/**
	 * @param condition "WHERE ..." with '?' parameters
	 */
	List<Form1RequestEntity> getForm1Requests(String condition, Object... params);

	Form1RequestEntity getForm1Request(String condition, Object... params);

	void insertForm1Request(Form1RequestEntity request);

	void updateForm1Request(Form1RequestEntity request);

	/**
	 * Removes the requests already delivered to the hub that were sent more than a day ago.
	 */
	void pruneExpireForm1Requests();
}
