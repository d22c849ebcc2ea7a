/*
 * Builds a "move to shop" act. It shows the waybill's positions as a list of quantities to
 * transfer and, after confirmation, asks EgaisBridge to create and send the act. executeSynced
 * makes a working copy of the positions, shows a document with Back and Send actions, and switches
 * it to the quantity-change state. Selecting a row edits the working copy through an input dialog,
 * and Send checks the copy, asks for confirmation, and then calls sendMoveToShop. init receives
 * the EgaisBridge asynchronously, once the bundle bean is available.
 */
package ru.vallera.viki.touch.scenarios.acceptance.egais;

import java.math.BigDecimal;
import java.util.Collection;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.lang3.ObjectUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.vallera.pos.egais.EgaisBridge;
import ru.vallera.pos.egais.EgaisWayBill;
import ru.vallera.pos.egais.EgaisWayBillPosition;
import ru.vallera.pos.egais.exceptions.EgaisConnectionException;
import ru.vallera.pos.egais.exceptions.EgaisException;
import ru.vallera.pos.egais.rests.EgaisRestsAct;
import ru.vallera.viki.core.events.EgaisEventListener;
import ru.vallera.viki.core.scenarios.acceptance.egais.EgaisMode;
import ru.vallera.viki.core.scenarios.acceptance.egais.EgaisMoveToShopScenario;
import ru.vallera.viki.core.utils.UIMapper;
import ru.vallera.viki.dependencies.VikiBundleManager;
import ru.vallera.viki.gwt.core.client.dto.EgaisTicketInfo;
import ru.vallera.viki.gwt.core.client.dto.EgaisWaybillInfo;
import ru.vallera.viki.gwt.dialogs.DialogManager;
import ru.vallera.viki.gwt.dialogs.collection.DialogsEgais;
import ru.vallera.viki.gwt.entities.acceptance.EgaisDocumentEntity;
import ru.vallera.viki.gwt.entities.acceptance.EgaisDocumentUpdateEntity;
import ru.vallera.viki.gwt.entities.acceptance.WaybillState;
import ru.vallera.viki.gwt.entities.dialog.simple.DialogServerAction;
import ru.vallera.viki.gwt.main.UI;
import ru.vallera.viki.gwt.places.acceptance.AcceptancePlaceManager;
import ru.vallera.viki.lang.V;

public class EgaisMoveToShopScenarioImpl implements EgaisMoveToShopScenario, EgaisEventListener {

	private static final Logger log = LoggerFactory.getLogger(EgaisMoveToShopScenarioImpl.class);

	/**
	 * Stays null until VikiBundleManager hands over the bean; sendMoveToShop dereferences it.
	 */
	private EgaisBridge egais;
	/**
	 * Working copies built by preparePositions. The transfer quantities are edited here, and these
	 * objects are what gets sent in the act.
	 */
	private Collection<EgaisWayBillPosition> positions;

	@UI
	private AcceptancePlaceManager egaisManager;
	@UI
	private DialogManager dialogs;

	private EgaisWayBill wayBill;

	@Override
	public Class<EgaisMode> getParentModeScenario() {
		return EgaisMode.class;
	}

	@Override
	public void init() {
		VikiBundleManager.getBeanWhenAvailable(EgaisBridge.class, e -> egais = e);
	}

	@Override
	public void executeSynced(EgaisWayBill wayBill) {
		this.wayBill = wayBill;
		positions = preparePositions(wayBill);
		EgaisWaybillInfo waybillInfo = new EgaisWaybillInfo();
		waybillInfo.setFailed(false);
		waybillInfo.setShipper("Акт перемещения в торговый зал");
		waybillInfo.setTitle("");
		waybillInfo.setStatus("");
		waybillInfo.setTicket(new EgaisTicketInfo());

		EgaisDocumentEntity document = new EgaisDocumentEntity(waybillInfo);
		// Back completes with an empty EgaisRestsAct rather than with a void result.
		DialogServerAction[] footerActions = new DialogServerAction[]{
				new DialogServerAction(() -> completeScenario(new EgaisRestsAct()), V.L("Common.Buttons.Back")),
				new DialogServerAction(() -> onMoveToShop(wayBill), V.L("Common.Buttons.Send"))
		};
		document.setFooterActions(footerActions);
		// BigDecimal.equals compares scale as well as value, so a quantity of 0.000 does not match
		// BigDecimal.ZERO here.
		document.setPositions(UIMapper.createWaybillItems(positions, position -> position.getRealQuantity().equals(BigDecimal.ZERO)));
		egaisManager.showWaybill(document);

		EgaisDocumentUpdateEntity upd = new EgaisDocumentUpdateEntity(WaybillState.CHANGE_QUANTITY);
		upd.setFooterActions(footerActions);
		egaisManager.updateWaybill(upd);
	}

	/**
	 * Clones each position. The accepted quantity becomes its quantity, and the amount to transfer
	 * (realQuantity) starts at the full amount for non-excise goods and at zero for excise goods.
	 * Example: non-excise goods accepted at 10 give quantity 10 and realQuantity 10; excise goods
	 * accepted at 6 give quantity 6 and realQuantity 0.
	 */
	private List<EgaisWayBillPosition> preparePositions(EgaisWayBill wayBill) {
		return wayBill.getPositions().values().stream().map(pos -> {
			EgaisWayBillPosition rPos = (EgaisWayBillPosition) ObjectUtils.clone(pos);
			rPos.setQuantity(pos.getRealQuantity());
			rPos.setRealQuantity(pos.isNonExcise() ? pos.getRealQuantity() : BigDecimal.ZERO);
			return rPos;
		}).collect(Collectors.toList());
	}

	@Override
	public void egaisDocumentPositionSelected(String positionIdentity) {
		EgaisWayBillPosition wayBillPosition = wayBill.getPositions().get(positionIdentity);
		// Excise positions for which hasNewExcises is true cannot be transferred, and no quantity
		// dialog is shown for them.
		if (wayBillPosition.isExcise() && wayBillPosition.hasNewExcises()) {
			dialogs.showDialog(DialogsEgais.egaisError(V.L("Acceptance.Error.Caption"), V.L("Acceptance.Error.TransferForbidden"),
					dialogs::closeDialog));
			return;
		}

		positions.stream()
				.filter(p -> p.getIdentity().equals(positionIdentity))
				.findFirst()
				.ifPresent(preparedPosition -> dialogs.showDialog(DialogsEgais.inputPositionCount(
						V.L("Acceptance.WriteOff.AcceptedAmount"),
						V.L("Acceptance.WriteOff.TransferAmount"),
						result -> {
							// The entered amount updates only the working copy and its UI row; the
							// original waybill position is left as it was.
							preparedPosition.setRealQuantity(result);
							egaisManager.getCurrentEntity().getPosition(positionIdentity).setRealQuantity(result);
							dialogs.closeDialog();
						},
						wayBillPosition.getName(), wayBillPosition.getRealQuantity(), wayBillPosition.getRealQuantity(), wayBillPosition.isKeg())));
	}

	private void onMoveToShop(EgaisWayBill wayBill) {
		// At least one working position must have a transfer amount above zero.
		if (positions.stream().noneMatch(pos -> pos.getRealQuantity().compareTo(BigDecimal.ZERO) > 0)) {
			dialogs.showDialog(DialogsEgais.alertCantStartUTM(V.L("Acceptance.Transfer.Wrong"), () -> dialogs.closeDialog()));
			return;
		}

		dialogs.showDialog(DialogsEgais.acceptanceConfirmation(
				V.L("Acceptance.MoveToShopAction"),
				dialogs::closeDialog,
				() -> sendMoveToShop(wayBill)
		));
	}

	/**
	 * Success completes the scenario with the sent act. A connection error only closes its dialog,
	 * which leaves the screen open for another try. An EgaisException shows its own message and
	 * ends with a void result when the dialog closes. Any other exception is logged and leaves the
	 * screen open.
	 */
	private void sendMoveToShop(EgaisWayBill wayBill) {
		dialogs.showSpinner(V.L("Acceptance.Transferring"));

		try {
			EgaisRestsAct act = egais.makeMoveToShopAct(wayBill, positions);
			egais.sendMoveToShopAct(act);
			completeScenario(act);
		}
		catch (EgaisConnectionException e) {
			dialogs.showDialog(DialogsEgais.alertCantStartUTM(V.L("Acceptance.Error.ConnectionDescription"), () -> dialogs.closeDialog()));
		}
		catch (EgaisException e) {
			log.error("", e);
			dialogs.showDialog(DialogsEgais.alertCantStartUTM(e.getMessage(), this::completeScenarioVoidResult));
		}
		catch (Exception e) {
			log.error("", e);
			dialogs.showDialog(DialogsEgais.alertCantStartUTM(V.L("Acceptance.Transfer.Error"), () -> dialogs.closeDialog()));
		}
	}

	@Override
	public void onRefresh() {
		completeScenarioVoidResult();
	}
}
