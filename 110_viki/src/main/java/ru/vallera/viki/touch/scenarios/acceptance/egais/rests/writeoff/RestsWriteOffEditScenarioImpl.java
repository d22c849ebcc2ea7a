/*
 * Edits an EGAIS rests write-off act for either the sales room or the warehouse, on top of the
 * shared act editor in RestsActEditScenarioImpl. The act type picks the position editor, the rests
 * type and the send call, and decides whether a sync button for excise rests is shown. The reason
 * dropdown drives everything else: changing it can reset excise quantities, and it changes which
 * positions count as wrong. Sending shows a confirmation first, then saves the act and sends it,
 * and reports failures in dialogs.
 */
package ru.vallera.viki.touch.scenarios.acceptance.egais.rests.writeoff;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.vallera.pos.egais.EgaisUtils;
import ru.vallera.pos.egais.RestsType;
import ru.vallera.pos.egais.documents.TypeWriteOff;
import ru.vallera.pos.egais.exceptions.EgaisConnectionException;
import ru.vallera.pos.egais.exceptions.EgaisException;
import ru.vallera.pos.egais.rests.EgaisActType;
import ru.vallera.pos.egais.rests.EgaisRestsActPosition;
import ru.vallera.viki.core.annotations.Use;
import ru.vallera.viki.core.scenarios.acceptance.egais.EgaisScenarioResult;
import ru.vallera.viki.core.scenarios.acceptance.egais.rests.RestsActPositionEditScenario;
import ru.vallera.viki.core.scenarios.acceptance.egais.rests.writeoff.RestsRequestExcisesScenario;
import ru.vallera.viki.core.scenarios.acceptance.egais.rests.writeoff.RestsWriteOffActPositionEditScenario;
import ru.vallera.viki.core.scenarios.acceptance.egais.rests.writeoff.RestsWriteOffEditScenario;
import ru.vallera.viki.core.scenarios.acceptance.egais.rests.writeoff.RestsWriteOffShopActPositionEditScenario;
import ru.vallera.viki.gwt.core.client.dto.DialogActionInfo;
import ru.vallera.viki.gwt.dialogs.DialogManager;
import ru.vallera.viki.gwt.dialogs.collection.DialogsEgais;
import ru.vallera.viki.gwt.entities.acceptance.WaybillState;
import ru.vallera.viki.gwt.entities.dialog.card.CardDropdown;
import ru.vallera.viki.gwt.entities.dialog.card.CardDropdownOption;
import ru.vallera.viki.gwt.entities.dialog.card.CardGroup;
import ru.vallera.viki.gwt.entities.dialog.card.CardItem;
import ru.vallera.viki.gwt.entities.dialog.simple.DialogServerAction;
import ru.vallera.viki.gwt.main.UI;
import ru.vallera.viki.gwt.places.acceptance.AcceptancePlaceManager;
import ru.vallera.viki.lang.V;
import ru.vallera.viki.touch.scenarios.acceptance.egais.rests.RestsActEditScenarioImpl;

public class RestsWriteOffEditScenarioImpl extends RestsActEditScenarioImpl implements RestsWriteOffEditScenario {
	private static final Logger log = LoggerFactory.getLogger(RestsWriteOffEditScenarioImpl.class);

	/**
	 * Интерфейс управления рестами.
	 */
	@UI
	private AcceptancePlaceManager egaisManager;

	/**
	 * Диалоги работы со списанием.
	 */
	@UI
	private DialogManager dialogs;

	/**
	 * Сценарий редактирования позиции акта списания.
	 */
	@Use
	private RestsWriteOffActPositionEditScenario positionEditScenario;

	/**
	 * Сценарий редактирования позиции акта списания для магазина.
	 */
	@Use
	private RestsWriteOffShopActPositionEditScenario positionEditShopScenario;

	/**
	 * Asks for the excise rests of the act. A true result means the positions must be refreshed
	 * from the updated data.
	 */
	@Use
	private RestsRequestExcisesScenario requestExcisesScenario;

	/**
	 * Действие синхронизации акцизных остатков.
	 */
	private DialogServerAction actSync;

	/**
	 * Sales room acts get the shop editor, which has price and split controls. Every other act
	 * type gets the general write-off editor.
	 */
	@Override
	protected RestsActPositionEditScenario getPositionEdit() {
		return act.getActType() == EgaisActType.WRITE_OFF_SALEROOM ? positionEditShopScenario : positionEditScenario;
	}

	@Override
	protected List<DialogServerAction> getFooterAction() {
		List<DialogServerAction> result = super.getFooterAction();
		// Only warehouse acts get the sync button, placed first in the footer. When the sync
		// succeeds, each position is re-rendered, the act's list icon is refreshed and the button
		// is disabled. When sync is not allowed, the hint says why: either the act is empty or a
		// sync is already running.
		if (act.getActType() == EgaisActType.WRITE_OFF_WAREHOUSE) {
			actSync = new DialogServerAction(new DialogActionInfo(V.L("Acceptance.SyncExcisesRests")), () -> {
				if (requestExcisesScenario.runWith(act).orElse(false)) {
					act.getPositions().values().forEach(pos -> updatePosition(pos, false));
					egaisManager.getCurrentListEntity(act.getStringId()).ifPresent(item -> item.setIcon(act.getIcon()));
					actSync.setEnabled(false);
				}
			}).setHint(
					act.isSyncEnabled() ? "" : (act.isEmpty() ? V.L("Acceptance.SyncExcisesRests.isEmpty") : V.L("Acceptance.SyncExcisesRests.InProcess")))
					.setEnabled(act.isSyncEnabled());
			result.add(0, actSync);
		}
		return result;
	}

	/**
	 * Adds a required reason dropdown built from every TypeWriteOff value, each used as both key
	 * and label. It goes at index 1, right after the first header editor from the base class. A
	 * change stores the reason, corrects excise quantities and re-evaluates send availability, in
	 * that order, so the send check sees the new quantities.
	 */
	@Override
	protected List<CardItem<?>> getHeaderEditors() {
		List<CardItem<?>> result = super.getHeaderEditors();
		CardGroup group = new CardGroup(CardGroup.Type.FLOW);
		reason = new CardDropdown<String>(V.L("Egais.Rests.Act.Reason"),
				Arrays.stream(TypeWriteOff.values()).map(t -> new CardDropdownOption<>(t.value(), t.value())).collect(Collectors.toList()))
						.required(V.L("Egais.Rests.Act.Error.Reason")).init(act.getReason()).setOnChangeValue(value -> {
							act.setReason(value);
							correctQuantity();
							refreshSendEnabled();
						});
		// Validated right after creation, before the user touches it, so an act with no reason yet
		// starts in its required-field state.
		reason.validate();
		group.addItems(reason);
		result.add(1, group);
		return result;
	}

	/**
	 * Keeps the sync button's hint and enabled state in step with the act each time send
	 * availability is rechecked. The base result is then returned unchanged.
	 */
	@Override
	protected List<String> refreshSendEnabled() {
		if (actSync != null) {
			actSync.setHint(act.isSyncEnabled() ? ""
					: (act.isEmpty() ? V.L("Acceptance.SyncExcisesRests.isEmpty") : V.L("Acceptance.SyncExcisesRests.InProcess")))
					.setEnabled(act.isSyncEnabled());
		}
		return super.refreshSendEnabled();
	}

	/**
	 * Under a reason that needs excise marks, every excise position's quantity becomes its count
	 * of scanned marks. For example, 3 barcodes gives quantity 3 whatever was typed before.
	 */
	private void correctQuantity() {
		if (isNeedExciseReason()) {
			act.getPositions().values().stream().filter(pos -> EgaisUtils.isExcise(pos.getProductVCode())).forEach(pos -> {
				pos.setQuantity(BigDecimal.valueOf(pos.getExciseBarcodes().size()));
				updatePosition(pos, false);
			});
		}
	}

	/**
	 * StringUtils.equalsAny is null-safe, so an act with no reason returns false.
	 */
	private boolean isNeedExciseReason() {
		return StringUtils.equalsAny(act.getReason(), TypeWriteOff.ПРОВЕРКИ.value(), TypeWriteOff.АРЕСТ.value(), TypeWriteOff.РЕАЛИЗАЦИЯ.value());
	}

	@Override
	protected boolean isShowRest() {
		return true;
	}

	@Override
	protected EnumSet<WaybillState> getStyles() {
		return EnumSet.of(WaybillState.CHANGE_QUANTITY);
	}

	@Override
	protected DialogManager getDialogs() {
		return dialogs;
	}

	@Override
	protected AcceptancePlaceManager getEgaisManager() {
		return egaisManager;
	}

	/**
	 * A position is wrong if any of these holds: the base check fails; its quantity is zero
	 * (compareTo, so 0.00 counts); it is excise with no marks under a marks-requiring reason; it
	 * is on a warehouse act with a blank F2 registration id; or the reason is РЕАЛИЗАЦИЯ and an
	 * excise position has no price.
	 */
	@Override
	protected boolean isWrongPosition(EgaisRestsActPosition pos) {
		boolean result = super.isWrongPosition(pos) || BigDecimal.ZERO.compareTo(pos.getQuantity()) == 0;
		if (EgaisUtils.isExcise(pos.getProductVCode()) && pos.getExciseBarcodes().size() == 0) {
			// Нет марок выбрана причина требующая список марок
			result = result || isNeedExciseReason();
		}

		if (act.getActType() == EgaisActType.WRITE_OFF_WAREHOUSE) {
			// ИД 2 обязателен для списания на складе
			result = result || StringUtils.isBlank(pos.getInformF2RegId());
		}
		result = result || (TypeWriteOff.РЕАЛИЗАЦИЯ.value().equals(act.getReason()) && pos.isExcise() && pos.getPrice() == null);
		return result;
	}

	/**
	 * The confirmation carries a warning when any position's quantity exceeds its rest, for
	 * example quantity 5 against rest 3; otherwise the warning is null. Cancelling just closes the
	 * dialog, and confirming runs send.
	 */
	@Override
	protected void onSend() {
		dialogs.showDialog(DialogsEgais.acceptanceConfirmation(V.L("Egais.Rests.SendAct"),
				act.getPositions().values().stream().anyMatch(pos -> pos.getQuantity().compareTo(pos.getRestQuantity()) > 0) ? V.L("Egais.Rests.Act.Error")
						: null,
				dialogs::closeDialog, this::send));
	}

	private void send() {
		try {
			dialogs.showSpinner(V.L("Egais.Rests.SendAct"));
			// The act is saved before it is sent, so it is stored even if sending then fails.
			saveAct();
			switch (act.getActType()) {
			case WRITE_OFF_SALEROOM:
				egais.sendWriteOffShopAct(act);
				break;
			case WRITE_OFF_WAREHOUSE:
				egais.sendWriteOffAct(act);
				break;
			// Other act types are only saved, yet the scenario still completes as COMPLETE.
			default:
				break;
			}
			completeScenario(EgaisScenarioResult.COMPLETE);
		} catch (EgaisConnectionException e) {
			dialogs.showDialog(DialogsEgais.alertCantStartUTM(V.L("Acceptance.Error.ConnectionDescription"), () -> dialogs.closeDialog()));
		} catch (EgaisException e) {
			log.error("", e);
			dialogs.showDialog(DialogsEgais.alertCantStartUTM(e.getMessage(), () -> dialogs.closeDialog()));
		} catch (Exception e) {
			log.error("", e);
			dialogs.showDialog(DialogsEgais.alertCantStartUTM(V.L("Egais.Rests.SendAct.Error"), () -> dialogs.closeDialog()));
		}
	}

	@Override
	public RestsType getRestsType() {
		return act.getActType() == EgaisActType.WRITE_OFF_SALEROOM ? RestsType.SALESROOM : RestsType.WAREHOUSE;
	}
}
