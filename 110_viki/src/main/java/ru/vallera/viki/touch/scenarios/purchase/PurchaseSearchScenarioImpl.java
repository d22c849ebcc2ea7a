/*
 * Runs a search screen over purchases: typed text or a scanned code finds matching purchases, and
 * picking a row completes the scenario with that purchase. Blank text lists open purchases. Other
 * text runs up to seven lookups in turn through the check service, sharing a budget of LIMIT rows.
 * Each row is kept in searchResults under its id, so a selected id can be resolved back to the
 * entity. Searches run on the core executor one at a time, guarded by a single-permit semaphore,
 * while the latest text is held in substring so that a stale search can be repeated.
 */
package ru.vallera.viki.touch.scenarios.purchase;

import java.time.LocalDateTime;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.Semaphore;
import java.util.concurrent.atomic.AtomicReference;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.vallera.pos.check.CheckService;
import ru.vallera.pos.check.DocumentNumber;
import ru.vallera.pos.check.DocumentNumberType;
import ru.vallera.pos.check.PurchaseEntity;
import ru.vallera.pos.check.PurchaseExtDataKey;
import ru.vallera.pos.key.Key;
import ru.vallera.viki.core.ScenarioExecutionManager;
import ru.vallera.viki.core.base.HeadableScenario;
import ru.vallera.viki.core.events.FinishEventListener;
import ru.vallera.viki.core.events.UnhandledBarcodeEventListener;
import ru.vallera.viki.core.events.ValidBarcodeEventListener;
import ru.vallera.viki.core.scenarios.purchase.PurchaseSearchScenario;
import ru.vallera.viki.dependencies.VikiBundleManager;
import ru.vallera.viki.executors.CoreExecutor;
import ru.vallera.viki.gwt.UIManager;
import ru.vallera.viki.gwt.core.client.dto.PurchaseSearchItem;
import ru.vallera.viki.gwt.core.client.dto.SearchInfo;
import ru.vallera.viki.gwt.core.client.dto.TableFieldString;
import ru.vallera.viki.gwt.core.client.dto.TableItem;
import ru.vallera.viki.gwt.core.client.tasks.ShowKeyboardTask;
import ru.vallera.viki.gwt.core.client.tasks.UpdateSearchResultTask;
import ru.vallera.viki.gwt.dialogs.DialogManager;
import ru.vallera.viki.gwt.dialogs.collection.DialogsPurchase;
import ru.vallera.viki.gwt.entities.RunnableAction;
import ru.vallera.viki.gwt.entities.header.HeaderMenuTools;
import ru.vallera.viki.gwt.entities.search.SearchEntity;
import ru.vallera.viki.gwt.keyboard.KeyboardFactory;
import ru.vallera.viki.gwt.main.KeyboardManager;
import ru.vallera.viki.gwt.main.UI;
import ru.vallera.viki.gwt.places.search.SearchPlaceManager;
import ru.vallera.viki.lang.V;
import ru.vallera.viki.touch.scenarios.utils.MarkedFieldsMapper;
import ru.cynelin.utils.formatters.Pattern;
import ru.cynelin.utils.time.DateConverters;

public class PurchaseSearchScenarioImpl implements
		PurchaseSearchScenario,
		HeadableScenario,
		FinishEventListener,
		ValidBarcodeEventListener,
		UnhandledBarcodeEventListener {
	private static final Logger log = LoggerFactory.getLogger(PurchaseSearchScenarioImpl.class);
	/**
	 * Maximum rows that one search gathers across all lookups, and the size of the open-purchases
	 * listing.
	 */
	private static final int LIMIT = 50;
	private final ShowKeyboardTask keyboardTask = KeyboardFactory.doubleDotKeyboard().getTask();
	/**
	 * One available permit means no search is running. onSearch drains it to start a search, and
	 * executeSearch returns it when it publishes a current result.
	 */
	private final Semaphore searchLock = new Semaphore(1);
	@UI
	private SearchPlaceManager placeManager;
	@UI
	private KeyboardManager keyboardManager;
	@UI
	private DialogManager dialogManager;
	/**
	 * Latest text typed or scanned, read back by the running search to detect that it went stale.
	 */
	private final AtomicReference<String> substring = new AtomicReference<>("");
	/**
	 * Maps row id to purchase for the most recent find; it is cleared at the start of each find
	 * and read by complete.
	 */
	private final Map<String, PurchaseEntity> searchResults = new HashMap<>();
	private CheckService cs;
	/**
	 * Lower-cased text of the current find, used by map to mark matching parts of each cell.
	 */
	private String searchByLower;

	@Override
	public void init() {
		VikiBundleManager.getBeanWhenAvailable(CheckService.class, service -> cs = service);
	}

	@Override
	public void executeSynced() {
		// The header column keys must match the keys that map puts into each row. The initial rows
		// come from a blank search, which lists the open purchases.
		SearchEntity searchEntity = new SearchEntity(new SearchInfo().setPlaceHolder(V.L("Search.Defer.Title")), this::onSearch, (text) -> keyboardManager.hide())
			.setSearchHeader(new TableItem()
				.put("defer-shift", new TableFieldString(V.L("Search.Defer.Shift")))
				.put("defer-number", new TableFieldString(V.L("Search.Defer.Number")))
				.put("defer-comment", new TableFieldString(V.L("Search.Defer.Comment")))
				.put("defer-barcode", new TableFieldString(V.L("Search.Defer.Barcode")))
				.put("defer-date", new TableFieldString(V.L("Search.Defer.Date")))
				.put("defer-time", new TableFieldString(V.L("Search.Defer.Time")))
				.put("defer-price", new TableFieldString(V.L("Search.Defer.Sum"))))
			.setItems(find(""));

		searchEntity.setOnClickSearchBox(new RunnableAction(() -> keyboardManager.show(searchEntity.getShadow(), keyboardTask)));
		placeManager.setSearchEntity(searchEntity);
		placeManager.setOnSelectedId(this::complete);
		placeManager.show();
		keyboardManager.show(searchEntity.getShadow(), keyboardTask);
	}

	@Override
	public void onRawKey(Key key) {
		// Escape is consumed here; any other key goes to the on-screen keyboard.
		if (!rawKeyHandle(key, this::completeScenarioVoidResult)) {
			keyboardManager.onRawKey(key);
		}
	}

	private boolean rawKeyHandle(Key key, Runnable onComplete) {
		if (!key.isEscape()) {
			return false;
		}

		// Escape with text present clears the search back to the full list; Escape on an empty
		// search leaves the scenario.
		if (StringUtils.isNotBlank(substring.get())) {
			onSearch("");
		} else {
			onComplete.run();
		}

		return true;
	}

	private void complete(String defer) {
		// An id that is not in the latest results is ignored.
		Optional.ofNullable(searchResults.get(defer)).ifPresent(this::completeScenario);
	}

	private void onSearch(String toSearch) {
		substring.set(toSearch);
		placeManager.setSearchSubstring(toSearch);
		// drainPermits returns 1 only when no search holds the permit. A call made while a search
		// is running starts nothing and only updates substring, for the running search to notice.
		if (searchLock.drainPermits() > 0) {
			CoreExecutor.getExecutor().execute(this::executeSearch);
		}
	}

	private void executeSearch() {
		// The result is tagged with substring as read after find returns. It is published, and the
		// permit released, only if that tag still equals the current text; otherwise the search
		// runs again. Example: if 12 arrives after the tag 1 was read but before the comparison,
		// the tags differ and a search for 12 follows.
		UpdateSearchResultTask result = new UpdateSearchResultTask(find(substring.get())).setSubstring(substring.get());

		if (Objects.equals(result.getSubstring(), substring.get())) {
			searchLock.release();
			placeManager.updateSearchResult(result);
		} else {
			executeSearch();
		}
	}

	private TableItem[] find(String searchBy) {
		log.debug("find ({})", searchBy);
		searchResults.clear();
		// Rows sort by date, then number, newest first. A TreeSet treats comparator ties as equal,
		// so a purchase found by several lookups, or two purchases with the same date and number,
		// appear once.
		Set<PurchaseSearchItem> result = new TreeSet<>(Comparator.comparing(PurchaseSearchItem::getDate)
			.thenComparing(PurchaseSearchItem::getNumber).reversed());
		// Set before any lookup because map reads it while building rows.
		searchByLower = searchBy.toLowerCase();

		if (StringUtils.isBlank(searchBy)) {
			findAll(result);
		} else {
			// Lookups run in this order, and each one asks only for the rows still missing from
			// LIMIT, so earlier kinds of match take priority. Example: 30 rows found by number
			// leave 20 for the shift lookup, and once 50 are held the later lookups are skipped.
			findByNumber(searchBy, result);
			findByShiftNumber(searchBy, result);
			findByBarcodeLike(searchBy, result);
			findByCommentLike(searchBy, result);
			findByDateLike(searchBy, result);
			findByTimeLike(searchBy, result);
			findBySum(searchBy, result);
		}
		return result.toArray(new TableItem[0]);
	}

	private void findAll(Set<PurchaseSearchItem> result) {
		addToResult(cs.getOpenPurchases(LIMIT), result);
	}

	private void findByNumber(String searchBy, Set<PurchaseSearchItem> result) {
		if (result.size() < LIMIT) {
			addToResult(cs.getPurchasesByNumber(searchBy, LIMIT - result.size()), result);
		}
	}

	private void findByShiftNumber(String searchBy, Set<PurchaseSearchItem> result) {
		if (result.size() < LIMIT) {
			addToResult(cs.getPurchasesByShiftNumber(searchBy, LIMIT - result.size()), result);
		}
	}

	private void findByBarcodeLike(String searchBy, Set<PurchaseSearchItem> result) {
		if (result.size() < LIMIT) {
			addToResult(cs.getPurchasesByBarcodeLike(searchBy, LIMIT - result.size()), result);
		}
	}

	private void findByCommentLike(String searchBy, Set<PurchaseSearchItem> result) {
		if (result.size() < LIMIT) {
			addToResult(cs.getPurchasesByCommentLike(searchBy, LIMIT - result.size()), result);
		}
	}

	private void findByDateLike(String searchBy, Set<PurchaseSearchItem> result) {
		if (result.size() < LIMIT) {
			addToResult(cs.getPurchasesByDateLike(searchBy, LIMIT - result.size()), result);
		}
	}

	private void findByTimeLike(String searchBy, Set<PurchaseSearchItem> result) {
		if (result.size() < LIMIT) {
			addToResult(cs.getPurchasesByTimeLike(searchBy, LIMIT - result.size()), result);
		}
	}

	private void findBySum(String searchBy, Set<PurchaseSearchItem> result) {
		if (result.size() < LIMIT) {
			addToResult(cs.getPurchasesBySum(searchBy, LIMIT - result.size()), result);
		}
	}

	/**
	 * Each purchase becomes a row and is registered under the row id for later selection.
	 */
	private void addToResult(List<PurchaseEntity> deferList, Set<PurchaseSearchItem> result) {
		deferList.forEach(purchase -> {
			PurchaseSearchItem item = map(purchase);
			result.add(item);
			searchResults.put(item.getId(), purchase);
		});
	}

	private PurchaseSearchItem map(PurchaseEntity purchase) {
		LocalDateTime deferDate = DateConverters.toLocalDateTime(purchase.getDateCreate());
		// The row id is the purchase id as text, the same key used in searchResults.
		PurchaseSearchItem deferSearchItem = new PurchaseSearchItem(purchase.getId().toString())
			.setDate(purchase.getDateCreate())
			.setNumber(purchase.getNumber());
		// Each cell is built with the current search text so that matching parts can be marked;
		// the sum uses the price variant.
		deferSearchItem.put("defer-shift", MarkedFieldsMapper.createFieldMarked(purchase.getShift().getNumShift().toString(), searchByLower));
		deferSearchItem.put("defer-number", MarkedFieldsMapper.createFieldMarked(purchase.getNumber().toString(), searchByLower));
		deferSearchItem.put("defer-comment", MarkedFieldsMapper.createFieldMarked(purchase.getExtData(PurchaseExtDataKey.DEFER_COMMENT), searchByLower));
		deferSearchItem.put("defer-barcode", MarkedFieldsMapper.createFieldMarked(purchase.getReadableBarcode(), searchByLower));
		deferSearchItem.put("defer-date", MarkedFieldsMapper.createFieldMarked(deferDate.format(Pattern.DDMMYYYY_dots.formatter()), searchByLower));
		deferSearchItem.put("defer-time", MarkedFieldsMapper.createFieldMarked(deferDate.format(Pattern.HHmmss_colon.formatter()), searchByLower));
		deferSearchItem.put("defer-price", MarkedFieldsMapper.createFieldMarkedPrice(purchase.getTotalSum(), searchByLower));
		return deferSearchItem;
	}

	@Override
	public HeaderMenuTools getHeaderMenuButton() {
		return HeaderMenuTools.BACKWARD;
	}

	@Override
	public void completeScenario(PurchaseEntity result) {
		// close any open dialog before completing the scenario
		UIManager.getUISync().getDialogManager().closeDialog();
		keyboardManager.hide();
		ScenarioExecutionManager.complete(this, result);
		// Also returns a search permit as the scenario completes.
		searchLock.release();
	}

	@Override
	public void onFinishEvent() {
		completeScenarioVoidResult();
	}

	@Override
	public void onUnhandledBarcode(String barcode) {
		// Both barcode events go to the same handler.
		searchByScannedString(barcode);
	}

	@Override
	public void eventValidBarcode(String barcode) {
		searchByScannedString(barcode);
	}

	private void searchByScannedString(String barcode) {
		try {
			DocumentNumber documentNumber = DocumentNumber.parseDocumentNumber(barcode);
			// A code that does not parse is logged and otherwise ignored.
			if (documentNumber == null) {
				log.debug("invalid barcode({}) in defer search", barcode);
				return;
			}

			// A QR code is resolved straight to one deferred purchase, which completes the
			// scenario. Other code types are turned into their readable label and searched as
			// text.
			if (documentNumber.getDocumentNumberType() == DocumentNumberType.QR_CODE) {
				Iterator<PurchaseEntity> result = cs.getDeferredPurchasesByDocumentNumber(documentNumber, 1).iterator();

				if (result.hasNext()) {
					completeScenario(result.next());
				} else {
					// When nothing matches, the alert's action closes it and reopens the keyboard
					// on the search box.
					dialogManager.showDialog(DialogsPurchase.alertPurchaseNotFound("по номеру ФД: " + documentNumber.getFDNumber(), () -> {
						dialogManager.closeDialog();
						keyboardManager.show(placeManager.getSearchEntity().getShadow(), keyboardTask);
					}));
				}

			} else {
				String readableBarcode = documentNumber.getReadableBarcodeLabel();
				placeManager.setSearchSubstring(readableBarcode);
				onSearch(readableBarcode);
			}
		} catch (Exception e) {
			// Any failure while handling a scan is logged as a warning and not rethrown.
			log.warn("searchByScannedString({})", barcode, e);
		}
	}

}
