/*
 * Finds purchases with a given check status, mostly deferred ones, by adding caller-supplied join
 * and filter fragments to a fixed HQL query. Each lookup method checks or escapes its input and
 * then calls getPurchasesByCriteria. That method runs the query in the session of the owning
 * CheckServiceImpl, loads each result's dependencies, and rolls back any still-active transaction
 * before returning. Bad input or any query error yields an empty list.
 */
package ru.vallera.pos.check.service;

import java.util.Collections;
import java.util.List;
import java.util.function.Supplier;

import org.apache.commons.lang3.math.NumberUtils;
import org.hibernate.Query;
import org.hibernate.Transaction;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.vallera.pos.check.CheckStatus;
import ru.vallera.pos.check.DocumentNumber;
import ru.vallera.pos.check.LazyInitUtils;
import ru.vallera.pos.check.PurchaseEntity;
import ru.cynelin.utils.formatters.PriceFormatter;

class PurchaseGetter
{
	private static final Logger log = LoggerFactory.getLogger(PurchaseGetter.class);
	private final PriceFormatter formatter = new PriceFormatter();
	private final CheckServiceImpl checkService;

	PurchaseGetter( CheckServiceImpl checkService )
	{
		this.checkService = checkService;
	}

	/**
	 * The added "sp.id IS NULL" keeps only deferred purchases that have no refund in status 0, 2
	 * or 3; the join fragment is empty.
	 */
	private List<PurchaseEntity> getDeferredPurchasesByCriteria( Supplier<String> filter, int limit )
	{
		return getPurchasesByCriteria( CheckStatus.Deferred, () -> "", () -> filter.get() + " AND sp.id IS NULL", limit );
	}
	
	public List<PurchaseEntity> getPurchasesByCriteria( CheckStatus status, Supplier<String> join, Supplier<String> filter, int limit )
	{
		// Reuses an active transaction if there is one, otherwise begins a new one; either way the
		// finally block rolls it back, so these reads never commit.
		Transaction t = checkService.getSession().getTransaction();
		if( t == null || !t.isActive() )
			t = checkService.getSession().beginTransaction();
		try
		{
			// The refund LEFT JOIN lets filters test sp.id. Distinct removes duplicate rows that
			// the joins produce. Results come newest first, capped at limit.
			Query query = checkService.getSession().createQuery( "select distinct p from PurchaseEntity p " +
					"LEFT JOIN p.refundPurchases sp WITH sp.checkStatus IN (0, 2, 3)" + join.get() +
					" WHERE p.checkStatus = :status AND p.number != null AND p.shift != null " + filter.get() + " order by p.dateCreate DESC" )
					.setParameter( "status", status )
					.setMaxResults( limit );

			@SuppressWarnings("unchecked")
			List<PurchaseEntity> list = query.list();

			// Dependencies are loaded here, inside the transaction, so they are in place before it
			// is rolled back.
			for( PurchaseEntity p : list )
			{
				LazyInitUtils.loadPurchaseWithDependencies( p );
				LazyInitUtils.loadEGAISSlip( p );
			}
			return list;
		}
		catch( Throwable e )
		{
			// Failures are logged and returned as an empty list, so callers cannot tell "none
			// found" from an error.
			log.error( "Error on get purchases", e );
			return Collections.emptyList();
		}
		finally
		{
			if( t != null && t.isActive() )
				t.rollback();
		}
	}
	
	List<PurchaseEntity> getOpenPurchases( int limit )
	{
		return getDeferredPurchasesByCriteria( () -> "", limit );
	}
	
	List<PurchaseEntity> getPurchasesByNumber( String deferNumber, int limit )
	{
		try
		{
			// A non-numeric or overflowing string throws and yields an empty list; the parsed long
			// is inserted unquoted.
			final long value = Long.parseLong( deferNumber );
			return getDeferredPurchasesByCriteria( () -> "AND p.number = " + value, limit );
		}
		catch( Exception e )
		{
			return Collections.emptyList();
		}
	}
	
	/**
	 * Поиск отложенных чеков по фискальным реквизитам документа
	 * @param documentNumber номер ФД, номер ФН, сумма и фискальный признак
	 */
	public List<PurchaseEntity> getDeferredPurchasesByDocumentNumber( DocumentNumber documentNumber, int limit )
	{
		try
		{
			// Joins the shift so the FN number can be matched against eklzNum. String values are
			// escaped, while the FD number and sum are inserted as they are.
			return getPurchasesByCriteria( CheckStatus.Deferred, () -> " JOIN p.shift s",
					() -> "AND p.fiscalDocumentNumber = "
							+ documentNumber.getFDNumber() +
							" AND s.eklzNum = '" + escapeLiteral( documentNumber.getFnNumber() ) +
							"' AND p.checkSumEnd = "
							+ documentNumber.getSum() +
							" AND p.fiscalDocumentSign = '" + escapeLiteral( documentNumber.getFp() ) + "' ",
					limit );
		}
		catch( Exception e )
		{
			return Collections.emptyList();
		}
	}
	
	List<PurchaseEntity> getPurchasesByShiftNumber( String shiftNumber, int limit )
	{
		// Only digit strings pass, since the value is inserted unquoted; null or empty input also
		// returns an empty list.
		if( !NumberUtils.isDigits( shiftNumber ) )
			return Collections.emptyList();
		
		return getPurchasesByCriteria( CheckStatus.Deferred, () -> " JOIN p.shift s",
				() -> "AND s.numShift = " + shiftNumber + " AND sp.id IS NULL", limit );
	}
	
	List<PurchaseEntity> getPurchasesByBarcodeLike( String deferBarcode, int limit )
	{
		// Matches a substring of the composed barcode; for example, cash 1, shift 12 and number 7
		// give "001.0012.<DDMMYY>.0007". The trim calls strip the sign space that to_char adds.
		return getPurchasesByCriteria( CheckStatus.Deferred, () -> " JOIN p.shift s",
				() -> " AND (trim(to_char(s.cashNum, '000')) || '.' || trim(to_char(s.numShift, '0000')) || '.' || to_char(p.dateCreate, 'DDMMYY') || " +
						"'.' || trim(to_char(p.number, '0000'))) LIKE '%" + escapeLiteral( deferBarcode ) + "%' AND sp.id IS NULL", limit );
	}
	
	List<PurchaseEntity> getPurchasesByCommentLike( String deferComment, int limit )
	{
		// Both sides are lowercased so matching ignores case; a purchase matches if any of its
		// extData values contains the text.
		return getPurchasesByCriteria( CheckStatus.Deferred, () -> " JOIN p.extData extData",
				() -> "AND LOWER(extData.value) LIKE '%" + escapeLiteral( deferComment.toLowerCase() ) + "%' AND sp.id IS NULL", limit );
	}
	
	/**
	 * Получение отложенных чеков по дате создания
	 * @param deferDate дата
	 */
	List<PurchaseEntity> getPurchasesByDateLike( String deferDate, int limit )
	{
		// Substring match on the formatted date; for example, ".05." matches any day in May.
		return getDeferredPurchasesByCriteria( () -> "AND to_char(p.dateCreate, 'DD.MM.YYYY') LIKE '%" + escapeLiteral( deferDate ) + "%' AND sp.id IS NULL", limit );
	}
	
	List<PurchaseEntity> getPurchasesByTimeLike( String deferTime, int limit )
	{
		return getDeferredPurchasesByCriteria( () -> "AND to_char(p.dateCreate, 'HH24:MI:SS') LIKE '%" + escapeLiteral( deferTime ) + "%' AND sp.id IS NULL", limit );
	}
	
	/**
	 * Получение отложенных чеков по сумме
	 * @param deferSum сумма
	 */
	List<PurchaseEntity> getPurchasesBySum( String deferSum, int limit )
	{
		try
		{
			// Parse errors throw and return an empty list.
			Long value = parsePrice( deferSum );
			return getDeferredPurchasesByCriteria( () -> "AND p.checkSumEnd = " + value + " AND sp.id IS NULL", limit );
		}
		catch( Exception e )
		{
			return Collections.emptyList();
		}
	}
	
	private Long parsePrice( String value )
	{
		// Strings beginning with "00" give null and are not parsed.
		return value.startsWith("00") ? null : formatter.parse( value );
	}

	// Экранирование одинарных кавычек для вставки значения в строковый литерал запроса
	private static String escapeLiteral( Object value )
	{
		// Doubles each quote, so it's becomes it''s; String.valueOf turns null into "null".
		return String.valueOf( value ).replace( "'", "''" );
	}
}
