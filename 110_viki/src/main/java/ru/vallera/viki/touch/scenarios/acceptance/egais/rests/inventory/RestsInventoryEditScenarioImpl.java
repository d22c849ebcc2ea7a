/*
 * The shared act editor gets its hooks filled in here. The rest column is shown, CHANGE_QUANTITY
 * is the style, and a count that differs from its rest is flagged. The position form and the rests
 * type are chosen from the act's location. Sending asks for confirmation and then runs complete.
 * That method saves the act and builds two new acts through the bridge from the per-position
 * difference of count minus rest. It adds uncounted rests to the write-off act, inserts only the
 * acts that have positions, and finally archives the inventory act.
 */
package ru.vallera.viki.touch.scenarios.acceptance.egais.rests.inventory;

import java.math.BigDecimal;
import java.util.EnumSet;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.vallera.pos.egais.RestsType;
import ru.vallera.pos.egais.documents.TypeChargeOn;
import ru.vallera.pos.egais.documents.TypeWriteOff;
import ru.vallera.pos.egais.rests.EgaisActType;
import ru.vallera.pos.egais.rests.EgaisRestsAct;
import ru.vallera.pos.egais.rests.EgaisRestsActPosition;
import ru.vallera.viki.core.annotations.Use;
import ru.vallera.viki.core.scenarios.acceptance.egais.EgaisScenarioResult;
import ru.vallera.viki.core.scenarios.acceptance.egais.rests.RestsActPositionEditScenario;
import ru.vallera.viki.core.scenarios.acceptance.egais.rests.inventory.RestsInventoryEditScenario;
import ru.vallera.viki.core.scenarios.acceptance.egais.rests.writeoff.RestsWriteOffActPositionEditScenario;
import ru.vallera.viki.core.scenarios.acceptance.egais.rests.writeoff.RestsWriteOffShopActPositionEditScenario;
import ru.vallera.viki.gwt.dialogs.DialogManager;
import ru.vallera.viki.gwt.dialogs.collection.DialogsEgais;
import ru.vallera.viki.gwt.entities.acceptance.WaybillState;
import ru.vallera.viki.gwt.main.UI;
import ru.vallera.viki.gwt.places.acceptance.AcceptancePlaceManager;
import ru.vallera.viki.lang.V;
import ru.vallera.viki.touch.scenarios.acceptance.egais.rests.RestsActEditScenarioImpl;

/**
 * Editor of an inventory act (sales room or warehouse): the counted quantities are entered against
 * the rests. Completing it makes a write-off act of the shortages (counted below the rest, and rests
 * not counted at all) and a charge-on act of the surpluses, to be checked and sent by the user; the
 * inventory act itself goes to the archive.
 */
public class RestsInventoryEditScenarioImpl extends RestsActEditScenarioImpl implements RestsInventoryEditScenario {

    private static final Logger log = LoggerFactory.getLogger(RestsInventoryEditScenarioImpl.class);

    @UI
    private AcceptancePlaceManager egaisManager;
    @UI
    private DialogManager dialogs;

    /**
     * Form for warehouse acts. getPositionEdit picks it when the act type is a warehouse type and
     * the shop form otherwise.
     */
    @Use
    private RestsWriteOffActPositionEditScenario positionEditScenario;
    @Use
    private RestsWriteOffShopActPositionEditScenario positionEditShopScenario;

    @Override
    protected boolean isShowRest() {
        return true;
    }

    @Override
    protected EnumSet<WaybillState> getStyles() {
        return EnumSet.of(WaybillState.CHANGE_QUANTITY);
    }

    @Override
    protected String getSendButtonCaption() {
        return V.L("Egais.Rests.Inventory.Complete");
    }

    @Override
    protected boolean isAlertPosition(EgaisRestsActPosition pos) {
        // Any difference between the count and the rest is worth a look.
        return pos.getQuantity().compareTo(pos.getRestQuantity()) != 0;
    }

    @Override
    protected void onSend() {
        // Cancelling only closes the dialog and leaves the editor open; accepting runs complete.
        dialogs.showDialog(DialogsEgais.acceptanceConfirmation(V.L("Egais.Rests.Inventory.Complete"),
                V.L("Egais.Rests.Inventory.Complete.Description"), dialogs::closeDialog, this::complete));
    }

    private void complete() {
        try {
            dialogs.showSpinner(V.L("Common.WaitPlease"));
            // Saved first, so the counts the user entered are stored before the derived acts are
            // built from them.
            saveAct();
            // The act type decides both target act types and whether form-2 ids take part in the
            // match below.
            boolean warehouse = act.getActType().isWarehouse();
            // Both new acts take the inventory act's title as their note, which ties them back to
            // this inventory.
            EgaisRestsAct writeOff = egais.makeRestsAct(warehouse ? EgaisActType.WRITE_OFF_WAREHOUSE : EgaisActType.WRITE_OFF_SALEROOM)
                    .setReason(TypeWriteOff.НЕДОСТАЧА.value()).setNote(act.getTitle(false));
            EgaisRestsAct chargeOn = egais.makeRestsAct(warehouse ? EgaisActType.CHARGE_ON_WAREHOUSE : EgaisActType.CHARGE_ON_SALEROOM)
                    .setReason(TypeChargeOn.ИЗЛИШКИ.value()).setNote(act.getTitle(false));
            for (EgaisRestsActPosition pos : act.getPositions().values()) {
                // Example: a count of 3 against a rest of 5 gives −2, so the write-off act gets a
                // copy with quantity 2. A count of 7 against 5 gives +2 for the charge-on act.
                // Equal values add nothing.
                BigDecimal diff = pos.getQuantity().subtract(pos.getRestQuantity());
                if (diff.signum() < 0) {
                    // A copy is passed because add rebinds the position to the target act and
                    // clears its id, which would otherwise alter the inventory act's own position.
                    add(writeOff, copy(pos), diff.negate());
                } else if (diff.signum() > 0) {
                    add(chargeOn, copy(pos), diff);
                }
            }
            // Rests that were not counted at all are short in full.
            for (EgaisRestsActPosition rest : egais.getRestsDAO().allRestsToAct(getRestsType(), null)) {
                // A rest counts as counted when some position has the same alc code. For warehouse
                // acts the form-2 id must match as well, so the same product under another form-2
                // id still counts as uncounted.
                boolean counted = act.getPositions().values().stream().anyMatch(pos -> StringUtils.equals(pos.getAlcCode(), rest.getAlcCode())
                        && (!warehouse || StringUtils.equals(pos.getInformF2RegId(), rest.getInformF2RegId())));
                // Rests at zero or below are skipped, so the write-off act gets no empty or
                // negative lines from uncounted goods.
                if (!counted && rest.getRestQuantity().signum() > 0) {
                    add(writeOff, rest, rest.getRestQuantity());
                }
            }
            // Acts without positions are not inserted, so an inventory with no differences creates
            // no new acts but is still archived below.
            if (!writeOff.getPositions().isEmpty()) {
                egais.insertRestAct(writeOff);
            }
            if (!chargeOn.getPositions().isEmpty()) {
                egais.insertRestAct(chargeOn);
            }
            // Archiving comes after the inserts. If an insert throws, the catch is reached before
            // the inventory act is flagged or updated.
            act.setForceInArchive(true);
            egais.updateRestAct(act);
            completeScenario(EgaisScenarioResult.COMPLETE);
        } catch (Exception e) {
            log.error("", e);
            // Closing the alert only closes the dialog. The scenario does not complete, so the
            // user stays in the editor.
            dialogs.showDialog(DialogsEgais.alertCantStartUTM(V.L("Egais.Rests.SendAct.Error"), dialogs::closeDialog));
        }
    }

    private static void add(EgaisRestsAct target, EgaisRestsActPosition pos, BigDecimal quantity) {
        // The identity is the next ordinal by map size, starting at "1" for an empty act. Adding
        // to an act with two positions gives key and identity "3".
        String identity = String.valueOf(target.getPositions().size() + 1);
        // The position is bound to the target act, and its id is cleared so it is stored as a new
        // row. Its quantity is replaced by the given difference or rest.
        target.getPositions().put(identity, pos.setAct(target).setId(null).setIdentity(identity).setQuantity(quantity));
    }

    /**
     * The copy carries the product identity, names, form-1 and form-2 ids, barcode, price and
     * rest. It does not carry the act, id, identity or quantity, which add sets.
     */
    private static EgaisRestsActPosition copy(EgaisRestsActPosition pos) {
        return new EgaisRestsActPosition()
                .setAlcCode(pos.getAlcCode())
                .setProductVCode(pos.getProductVCode())
                .setFullName(pos.getFullName())
                .setShortName(pos.getShortName())
                .setCapacity(pos.getCapacity())
                .setAlcVolume(pos.getAlcVolume())
                .setUnitType(pos.getUnitType())
                .setProductType(pos.getProductType())
                .setProducer(pos.getProducer())
                .setInformF1RegId(pos.getInformF1RegId())
                .setInformF2RegId(pos.getInformF2RegId())
                .setBarcode(pos.getBarcode())
                .setPrice(pos.getPrice())
                .setRestQuantity(pos.getRestQuantity());
    }

    @Override
    protected DialogManager getDialogs() {
        return dialogs;
    }

    @Override
    protected AcceptancePlaceManager getEgaisManager() {
        return egaisManager;
    }

    @Override
    protected RestsActPositionEditScenario getPositionEdit() {
        // Read from the current act on each call, so act must already be set when the base editor
        // asks for the form.
        return act.getActType().isWarehouse() ? positionEditScenario : positionEditShopScenario;
    }

    @Override
    public RestsType getRestsType() {
        // The complete method also uses it to pick the rests list it scans for uncounted goods.
        return act.getActType().isWarehouse() ? RestsType.WAREHOUSE : RestsType.SALESROOM;
    }
}
