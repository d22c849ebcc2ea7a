/*
 * Stores waybill acts and form 1 requests through one JDBCMapperImpl that knows both entity
 * classes. Acts are found by waybill reg id when they have no id. Form 1 requests are selected by
 * SQL conditions given by callers, and pruned after they have been sent. Transactions come from
 * the TransactionHandler wrapper.
 */
package ru.vallera.pos.egais.db;

import java.sql.Timestamp;
import java.util.List;

import ru.vallera.pos.datasource.jdbc.JDBCMapper;
import ru.vallera.pos.datasource.jdbc.JDBCMapperGetter;
import ru.vallera.pos.datasource.jdbc.JDBCMapperImpl;
import ru.vallera.pos.egais.EgaisWayBill;
import ru.vallera.pos.egais.EgaisWayBillActPosition;
import ru.vallera.pos.egais.EgaisWayBillPosition;
import ru.vallera.pos.egais.form1.Form1RequestEntity;
import ru.vallera.pos.egais.waybill.WayBillActDAO;
import ru.vallera.pos.egais.waybill.WayBillActEntity;
import ru.cynelin.start.services.db.DBService;
import ru.cynelin.utils.time.Now;

/**
 * Waybill acts and form 1 requests through one JDBCMapperImpl; wrap it with TransactionHandler.
 */
public class WayBillActDAOImpl implements JDBCMapperGetter, WayBillActDAO {
	/**
	 * Shared condition for finding, updating and deleting acts by waybill reg id.
	 */
	private static final String BY_REG_ID = "WHERE waybill_regid = ?";

	private final JDBCMapperImpl mapper;

	public WayBillActDAOImpl(DBService dbService) {
		mapper = new JDBCMapperImpl(dbService);
		// Both entity classes are registered so that the mapper can select, insert and update
		// them.
		mapper.addEntities(WayBillActEntity.class, Form1RequestEntity.class);
	}

	@Override
	public JDBCMapper getJDBCMapper() {
		return mapper;
	}

	@Override
	public List<WayBillActEntity> getAllWayBillActs() {
		return mapper.selectList(WayBillActEntity.class);
	}

	@Override
	public void insertWayBillAct(WayBillActEntity act) {
		mapper.insert(act);
	}

	/**
	 * An act without an id is matched by its waybill reg id, and inserted when none is stored.
	 */
	@Override
	public void updateWayBillAct(WayBillActEntity act) {
		if (act.getId() == null) {
			// An act without an id is looked up by its waybill reg id. If one is stored, its id is
			// copied onto the caller's object and then used to update the row.
			WayBillActEntity stored = mapper.selectSingleByCondition(WayBillActEntity.class, BY_REG_ID, act.getWayBillRegId());
			if (stored == null) {
				mapper.insert(act);
				return;
			}
			act.setId(stored.getId());
		}
		mapper.update(act);
	}

	@Override
	public void deleteWayBillAct(String wayBillRegId) {
		// Deletes every act row with this reg id.
		mapper.deleteFrom(WayBillActEntity.class, BY_REG_ID, wayBillRegId);
	}

	@Override
	public void updateBarcode(EgaisWayBill wayBill, EgaisWayBillPosition position) {
		WayBillActEntity act = mapper.selectSingleByCondition(WayBillActEntity.class, BY_REG_ID, wayBill.getWBRegId());
		// Without a stored act for the waybill, the barcode is not saved anywhere.
		if (act == null) {
			return;
		}
		List<EgaisWayBillActPosition> positions = act.getPositions();
		// Every act position with the same identity gets the position's barcode. The list is set
		// back on the entity before the update.
		positions.stream().filter(p -> position.getIdentity().equals(p.getIdentity()))
				.forEach(p -> p.setBarcode(position.getBarcode()));
		act.setPositions(positions);
		mapper.update(act);
	}

	@Override
	public List<Form1RequestEntity> getForm1Requests() {
		return mapper.selectListByCondition(Form1RequestEntity.class, "ORDER BY id");
	}

	@Override
	public List<Form1RequestEntity> getForm1Requests(String condition, Object... params) {
		return mapper.selectListByCondition(Form1RequestEntity.class, condition, params);
	}

	@Override
	public Form1RequestEntity getForm1Request(String condition, Object... params) {
		return mapper.selectSingleByCondition(Form1RequestEntity.class, condition, params);
	}

	@Override
	public void insertForm1Request(Form1RequestEntity request) {
		mapper.insert(request);
	}

	@Override
	public void updateForm1Request(Form1RequestEntity request) {
		mapper.update(request);
	}

	@Override
	public void pruneExpireForm1Requests() {
		// Only requests already sent to the hub are pruned, when they have no request time or a
		// request time more than one day ago. If it is 12:00 now, the cut-off is 12:00 the day
		// before.
		mapper.executeUpdate("DELETE FROM vs_egais_form1_requests WHERE hub_sent = true AND (request_time IS NULL OR request_time < ?)",
				Timestamp.valueOf(Now.localDateTime().minusDays(1)));
	}
}
