/*
 * Runs the inventory step for warehouse rests: when the warehouse still holds rests, the user is
 * first asked to move them to the sales room. A confirmed transfer splits the positions into
 * move-to-saleroom acts of at most MAX_ACT_POS_COUNT positions and saves and sends each through
 * the EgaisBridge. It then moves the rests for inventory and completes the scenario with TRUE.
 * Cancelling, or any failure, ends it through completeScenarioVoidResult instead.
 */
package ru.vallera.viki.touch.scenarios.acceptance.egais.rests.inventory;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.vallera.pos.egais.EgaisBridge;
import ru.vallera.pos.egais.RestsType;
import ru.vallera.pos.egais.exceptions.EgaisConnectionException;
import ru.vallera.pos.egais.exceptions.EgaisException;
import ru.vallera.pos.egais.rests.EgaisActType;
import ru.vallera.pos.egais.rests.EgaisRestsAct;
import ru.vallera.pos.egais.rests.EgaisRestsActPosition;
import ru.vallera.viki.core.scenarios.acceptance.egais.rests.inventory.RestsInventoryScenario;
import ru.vallera.viki.dependencies.VikiBundleManager;
import ru.vallera.viki.gwt.core.client.dto.DialogActionInfo;
import ru.vallera.viki.gwt.core.client.dto.UISkins;
import ru.vallera.viki.gwt.dialogs.DialogManager;
import ru.vallera.viki.gwt.dialogs.collection.DialogsCommons;
import ru.vallera.viki.gwt.dialogs.collection.DialogsEgais;
import ru.vallera.viki.gwt.entities.dialog.simple.DialogServerAction;
import ru.vallera.viki.gwt.main.UI;
import ru.vallera.viki.lang.V;

/**
 * Сценарий ИНВ
 *
 */
public class RestsInventoryScenarioImpl implements RestsInventoryScenario {

    private static final Logger log = LoggerFactory.getLogger(RestsInventoryScenarioImpl.class);
    /**
     * Position limit per transfer act; because the counter starts at 1 and is checked after it is
     * incremented, each full act holds exactly 500 positions.
     */
    static final int MAX_ACT_POS_COUNT = 500;
    private EgaisBridge egais;

    @UI
    private DialogManager dialogs;

    /**
     * Must have delivered the bean before executeSynced runs, since that method dereferences egais
     * and the field is set only when the callback fires.
     */
    @Override
    public void init() {
        VikiBundleManager.getBeanWhenAvailable(EgaisBridge.class, bean -> egais = bean);
    }

    @Override
    public void executeSynced() {
        dialogs.showSpinner(V.L("Common.WaitPlease"));
        // The same list is later handed to transferToShop, so the transfer acts on exactly what
        // was read here.
        List<EgaisRestsActPosition> itemsForTransfer = egais.getRestsDAO().allRestsToAct(RestsType.WAREHOUSE, false);
        // With nothing left in the warehouse there is nothing to transfer, so inventory starts at
        // once.
        if (itemsForTransfer.isEmpty()) {
            doInventory();
            dialogs.hideSpinner();
        } else {
            dialogs.showDialog(DialogsEgais.acceptanceConfirmation(
                    V.L("Egais.Rests.Kebab.Inventory"),
                    V.L("Egais.Rests.Inventory.NeedTransfer"),
                    new DialogServerAction(new DialogActionInfo(V.L("Common.Buttons.Cancel")), this::completeScenarioVoidResult),
                    new DialogServerAction(new DialogActionInfo(V.L("Common.Buttons.Transfer")).setSkin(UISkins.BUTTON_BLUE), () -> transferToShop(itemsForTransfer)),
                    null
            ));
        }
    }

    private void transferToShop(List<EgaisRestsActPosition> rests) {
        dialogs.showSpinner(V.L("Common.WaitPlease"));
        try {
            log.debug("Try to make TransferToShop Acts. Positions count is {}", rests.size());
            EgaisRestsAct act = egais.makeRestsAct(EgaisActType.MOVE_TO_SALEROOM);
            // Serves both as the position identity within the current act ("1", "2", ...) and as
            // the fill counter; it is reset for each new act.
            int positionsCounter = 1;
            boolean sent = false;
            for (EgaisRestsActPosition position : rests) {
                // Reset for every position, so sent stays true only when the last position closed
                // an act and no partly filled act remains.
                sent = false;
                position.setAct(act)
                        .setIdentity(String.valueOf(positionsCounter++))
                        .setQuantity(position.getRestQuantity());
                act.getPositions().put(position.getIdentity(), position);

                // Example: 1200 positions give acts of 500 and 500 here and a last act of 200
                // after the loop; with exactly 1000, the second flush happens on the last position
                // and the fresh act made next is neither saved nor sent.
                if (positionsCounter > MAX_ACT_POS_COUNT) {
                    egais.insertRestAct(act);
                    egais.sendMoveToShopAct(act);
                    log.debug("Save and sent TransferToShop Act {} with {} positions", act.getNumber(), act.getPositions().size());
                    act = egais.makeRestsAct(EgaisActType.MOVE_TO_SALEROOM);
                    positionsCounter = 1;
                    sent = true;
                }
            }

            if (!sent) {
                egais.insertRestAct(act);
                egais.sendMoveToShopAct(act);
                log.debug("Save and sent TransferToShop Act {} with {} positions", act.getNumber(), act.getPositions().size());
            }

            // Reached only after every act was sent; any exception skips it and shows an error
            // dialog instead.
            egais.getRestsDAO().moveRestsForInventory();
            dialogs.showDialog(DialogsCommons.getOkThanks(V.L("Egais.Rests.Inventory.TransferSent"), this::doInventory));
        } catch (EgaisConnectionException e) {
            dialogs.showDialog(DialogsEgais.alertCantStartUTM(V.L("Acceptance.Error.ConnectionDescription"), this::completeScenarioVoidResult));
        } catch (EgaisException e) {
            log.error("", e);
            dialogs.showDialog(DialogsEgais.alertCantStartUTM(e.getMessage(), this::completeScenarioVoidResult));
        } catch (Exception e) {
            log.error("", e);
            dialogs.showDialog(DialogsEgais.alertCantStartUTM(V.L("Egais.Rests.SendAct.Error"), this::completeScenarioVoidResult));
        }
    }

    private void doInventory() {
        completeScenario(Boolean.TRUE);
    }
}
