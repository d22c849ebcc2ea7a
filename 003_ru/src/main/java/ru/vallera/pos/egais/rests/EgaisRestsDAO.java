/*
 * Declares the storage operations behind rests acts: loading warehouse and saleroom stock lists,
 * saving acts, producers and act positions, looking up producers and products, and storing excise
 * stamps. Positions are passed as EgaisRestsActPosition and acts as RestsActEntity or
 * EgaisRestsAct, and RestsType selects the place for searches and reply ids. Only signatures are
 * fixed here, so call order and failure behavior depend on the implementation.
 */
package ru.vallera.pos.egais.rests;

import java.math.BigDecimal;
import java.nio.file.Path;
import java.time.LocalDateTime;
import java.util.List;
import java.util.Set;
import java.util.stream.Stream;

import ru.vallera.pos.check.SaleAlcoholReportPosition;
import ru.vallera.pos.egais.EgaisWayBill;
import ru.vallera.pos.egais.RestsType;
import ru.vallera.pos.egais.documents.ShopPositionType;
import ru.vallera.pos.egais.documents.StockPositionType2;
import ru.vallera.pos.egais.exceptions.EgaisException;

public interface EgaisRestsDAO {

	void syncRestsWareHouse(List<StockPositionType2> restsWarehouse);

	void syncRestsSalesRoom(List<ShopPositionType> restsSalesRoom);

	void saveProducer(ProducerEntity producerEntity);

	String getNextActNumber(String actDate, String actNumber);

	void saveAct(RestsActEntity actEntity);
	
	void addPosition(EgaisRestsActPosition position);

	void updatePosition(EgaisRestsActPosition position);

	void deletePosition(EgaisRestsActPosition position);

	List<RestsActEntity> getAllRestsActs();

	EgaisProducer getProducerByRegId(String regId);

	Stream<EgaisProducer> searchProducer(String query, int limit, EgaisProducerType... types);

	void deleteAct(EgaisRestsAct act);

	BigDecimal getRests(EgaisActType type, EgaisRestsActPosition position);

	EgaisRestsActPosition mapFromRests(EgaisRestsAct act, SaleAlcoholReportPosition alcoholReportPosition);

	LocalDateTime getRestsLastSyncTime();
	
	/**
	 * Reads, and with setRequestRestsReplyId writes, one reply id per RestsType value.
	 */
	String getRequestRestsReplyId(RestsType restsType);

	void setRequestRestsReplyId(RestsType restsType, String replyId);

	/*
	 * Экспорт в Excel
	 */
	Path excelExportRest(Path path) throws Exception;

	List<SearchProductResultItem> search(RestsType restsType, String query, int limit) throws Exception;

	/**
	 * Takes a single place, a free query and an excludeAlcCode argument, while the overload below
	 * matches one exact code across a set of places.
	 */
	List<SearchProductResultItem> searchByAlcCode(RestsType restsType, String query, String excludeAlcCode) throws Exception;

	/**
	 * Exact alc code lookup in the rests of each of the given places.
	 */
	List<SearchProductResultItem> searchByAlcCode(Set<RestsType> restsTypes, String alcCode) throws Exception;

	/**
	 * The filter is a boxed Boolean, so null can be passed alongside true and false.
	 */
	List<EgaisRestsActPosition> allRestsToAct(RestsType restsType, Boolean isPresentInCurrentAct);

	void moveRestsForInventory() throws EgaisException;

	void saveWayBillActExcises(EgaisWayBill egaisWayBill);

	void saveRestsActExcises(EgaisRestsAct egaisRestsAct);

	void saveExcise(ExciseEntity exciseEntity, boolean updateStamp);

	void saveExcises(String replyId, String error, List<String> excises);

	List<String> getExcises(String code, String countryCode);

	String getAlcoCode(String shortBarcode);
}
