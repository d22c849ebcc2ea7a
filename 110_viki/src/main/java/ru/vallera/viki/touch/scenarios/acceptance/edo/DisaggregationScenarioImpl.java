/*
 * Checks the marking codes of an EDO waybill through the hub. It gathers the barcodes of every
 * position, asks the hub about all of them in one call, then rebuilds each barcode's nested
 * contents and attaches errors. The waybill is then saved. A failed save is only logged. Other
 * failures show a dialog that offers to finish the scenario or retry it, and a retry calls
 * executeSynced again with the same waybill. The wayBill field is shared with mapError, which
 * compares owners against its shipper.
 */
package ru.vallera.viki.touch.scenarios.acceptance.edo;

import java.time.LocalDateTime;
import java.time.Month;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.vallera.pos.settings.SettingsManager;
import ru.vallera.pos.settings.edo.EdoSettings;
import ru.vallera.viki.core.scenarios.acceptance.edo.DisaggregationScenario;
import ru.vallera.viki.dependencies.VikiBundleManager;
import ru.vallera.viki.gwt.dialogs.DialogManager;
import ru.vallera.viki.gwt.dialogs.collection.DialogsEdo;
import ru.vallera.viki.gwt.main.UI;
import ru.vallera.viki.lang.V;
import ru.cynelin.edo.BarcodeDataType;
import ru.cynelin.edo.EdoBarcodeData;
import ru.cynelin.edo.EdoModule;
import ru.cynelin.edo.EdoUtils;
import ru.cynelin.edo.EdoWayBill;
import ru.cynelin.edo.EdoWayBillError;
import ru.cynelin.edo.EdoWayBillPosition;
import ru.cynelin.start.server.hub.HubServerBridge;
import ru.cynelin.start.server.hub.HubServerException;
import ru.cynelin.start.server.hub.domain.CISInfo;
import ru.cynelin.start.server.hub.domain.PackageType;

public class DisaggregationScenarioImpl implements DisaggregationScenario {

	private static final Logger log = LoggerFactory.getLogger(DisaggregationScenarioImpl.class);

	/**
	 * Threshold date for the skip-old-mark-codes setting: codes produced before it get no error.
	 */
	private static final LocalDateTime COMPARE_DATE = LocalDateTime.of(2020, Month.JULY, 1, 0, 0);

	@UI
	private DialogManager dialogs;

	private HubServerBridge hubBridge;
	private EdoModule edoModule;

	private EdoWayBill wayBill;

	private EdoSettings edoSettings;

	@Override
	public void init() {
		VikiBundleManager.getBeanWhenAvailable(HubServerBridge.class, obj -> hubBridge = obj);
		VikiBundleManager.getBeanWhenAvailable(EdoModule.class, obj -> edoModule = obj);
		edoSettings = SettingsManager.getSettings(EdoSettings.class);
	}

	@Override
	public void executeSynced(EdoWayBill wayBill) {
		this.wayBill = wayBill;
		// A waybill that is already processed skips the check and completes at once.
		if (!wayBill.isNotProcessed()) {
			completeScenario();
			return;
		}
		try {
			dialogs.showSpinner(V.L("Edo.Acceptance.Spinner"));
			// Получение информации по маркам
			Map<EdoBarcodeData, EdoWayBillPosition> requestPositions = wayBill.getPositions().values().stream()
					.flatMap(pos -> pos.getBarcodes().stream().map(s -> Pair.of(s, pos)))
					.collect(Collectors.toMap(Pair::getLeft, Pair::getRight));
			// Only the top-level barcodes of the positions are sent. mapBarcodes expects child
			// entries in the response, which it finds through their parent field.
			List<CISInfo> checkData = hubBridge.cisInfo(requestPositions.keySet().stream()
					.map(EdoBarcodeData::getCheckBarcode)
					.collect(Collectors.toList()));
			// Сопоставление полученной разгруппировки по штрихкодам и ошибок по ним
			for (EdoWayBillPosition position : wayBill.getPositions().values()) {
				mapBarcodes(position.getBarcodes(), checkData);
				position.fillBarcodes();
			}

			try {
				edoModule.save(wayBill);
			} catch (Exception e) {
				log.warn("Can't save waybill {}", wayBill, e);
			}

			completeScenario();
		} catch (HubServerException e) {
			dialogs.showDialog(DialogsEdo.alertDisaggregation(V.L("Edo.Acceptance.Error.BoxBarcodes"), V.L("Edo.Acceptance.Error.BoxBarcodesDesc"),
					this::completeScenario,
					() -> executeSynced(wayBill)));
		} catch (Exception e) {
			dialogs.showDialog(DialogsEdo.alertDisaggregation(V.L("Edo.Acceptance.Error.BoxBarcodesFor"), e.getMessage(),
					this::completeScenario,
					() -> executeSynced(wayBill)));
		}
	}

	/**
	 * Recursively builds a barcode tree. For each barcode it sets the error of the matching CIS
	 * entry, then turns every entry whose parent matches into a child and recurses into those
	 * children. Both sides are compared after EdoUtils.checkBarcode. Example: box B with entries
	 * U1 and U2 whose parent is B gives B the children [U1, U2]. Neither U1 nor U2 has children,
	 * so each gets an empty list.
	 */
	private void mapBarcodes(Collection<EdoBarcodeData> posBarcodes, List<CISInfo> checkData) {
		for (EdoBarcodeData posBarcode : posBarcodes) {
			checkData.stream()
					.filter(b -> StringUtils.equals(EdoUtils.checkBarcode(b.getCis()), EdoUtils.checkBarcode(posBarcode.getBarcode())))
					.findFirst()
					.map(this::mapError)
					.ifPresent(posBarcode::setError);
			List<EdoBarcodeData> barcodes = checkData.stream()
					.filter(b -> StringUtils.equals(EdoUtils.checkBarcode(b.getParent()), EdoUtils.checkBarcode(posBarcode.getBarcode())))
					.map(cisInfo -> new EdoBarcodeData(cisInfo.getCis(), cisInfo.getPackageType() == PackageType.UNIT ? BarcodeDataType.CIS : BarcodeDataType.TRANSPORT)
							.setError(mapError(cisInfo)))
					.collect(Collectors.toList());
			mapBarcodes(barcodes, checkData);
			posBarcode.setBarcodes(barcodes);
		}
	}

	/**
	 * Returns null when there is no info, or when the skip setting is on and the code was produced
	 * before COMPARE_DATE. Otherwise it builds an error only if the status is incompatible or the
	 * owner INN differs from the waybill's shipper INN.
	 */
	private EdoWayBillError mapError(CISInfo cisInfo) {
		if (cisInfo == null) {
			return null;
		}
		if (edoSettings.isSkipCheckOldMarkCode() && cisInfo.getProducedDate() != null && cisInfo.getProducedDate().compareTo(COMPARE_DATE) < 0) {
			return null;
		}
		return cisInfo.getStatus().isIncompatible(true) || !StringUtils.equals(cisInfo.getOwnerInn(), wayBill.getShipperInn()) ?
				new EdoWayBillError()
						.setShipperInn(wayBill.getShipperInn())
						.setShipperName(wayBill.getShipperName())
						.setOwnerInn(cisInfo.getOwnerInn())
						.setOwnerName(cisInfo.getOwnerName())
						.setCis(cisInfo.getCis())
						.setStatus(cisInfo.getStatus()) :
				null;
	}
}
