/*
 * Loads a past purchase as the current refund check and pushes its state to the purchase screen.
 * The check service builds the refund check. Its subtotal, positions with loyalty data, discount
 * state, card, legal entity, extra requisite, manual actions, payment agent and customer are
 * copied into purchaseManager, and then the scenario completes with that check. A CashException
 * from the service instead shows an alert with its message, and the dialog's callback ends the
 * scenario with no result.
 */
package ru.vallera.viki.touch.scenarios.purchase.refund;

import ru.vallera.pos.CashException;
import ru.vallera.pos.check.CheckService;
import ru.vallera.pos.check.PurchaseCustomerEntity;
import ru.vallera.pos.check.PurchaseEntity;
import ru.vallera.pos.check.PurchaseExtDataKey;
import ru.vallera.pos.fiscalprinter.agents.Agent;
import ru.vallera.pos.settings.PaymentAgentsSettings;
import ru.vallera.pos.settings.SettingsManager;
import ru.vallera.pos.start.loyal.StartLoyalService;
import ru.vallera.pos.techprocess.StatePurchase;
import ru.vallera.viki.core.scenarios.purchase.refund.MakeRefundByCheckScenario;
import ru.vallera.viki.core.utils.UIMapper;
import ru.vallera.viki.dependencies.VikiBundleManager;
import ru.vallera.viki.gwt.dialogs.DialogManager;
import ru.vallera.viki.gwt.dialogs.collection.DialogsPurchase;
import ru.vallera.viki.gwt.main.UI;
import ru.vallera.viki.gwt.places.sale.PurchaseManager;
import ru.vallera.viki.lang.V;

public class MakeRefundByCheckScenarioImpl implements MakeRefundByCheckScenario {

	private CheckService cs;
	@UI
	private PurchaseManager purchaseManager;
	@UI
	private DialogManager dialogManager;
	private StartLoyalService ls;
	private PaymentAgentsSettings agentSettings;

	@Override
	public void init() {
		// executeSynced uses both cs and ls, which these availability callbacks assign.
		VikiBundleManager.getBeanWhenAvailable(CheckService.class, it -> cs = it);
		VikiBundleManager.getBeanWhenAvailable(StartLoyalService.class, it -> ls = it);
		agentSettings = SettingsManager.getSettings(PaymentAgentsSettings.class);
	}

	@Override
	public void executeSynced(PurchaseEntity purchase) {
		try {
			PurchaseEntity result = cs.addCheckReturn(purchase);
			purchaseManager.updateSubtotal(UIMapper.toPurchaseSubtotal(result));
			purchaseManager.updatePositions(UIMapper.mapPurchaseToUIPositions(result, ls.getLoyTransactionEntity(result)));
			// Discounts count as calculated only when the current purchase entry is in the
			// DISCOUNT state.
			purchaseManager.setDiscountsCalculated(cs.getCurrentPurchaseEntry().getState() == StatePurchase.DISCOUNT);
			purchaseManager.setCardExists(result.containsCard());
			// The legal entity description is shown only when an INN is set; otherwise the field
			// is cleared with null.
			purchaseManager.setLegalEntity(result.getLegalEntityInn() != null ? result.getLegalEntityDescription() : null);
			// The hint is built from the requisite name and value stored in extended data; it is
			// null when the purchase has no additional requisite.
			purchaseManager.setAdditionalRequisite(
					result.hasAdditionalRequisite() ?
							V.L("Purchase.AddRequisite.Hint",
									result.getExtData(PurchaseExtDataKey.ADDITIONAL_REQUISITE_NAME),
									result.getExtData(PurchaseExtDataKey.ADDITIONAL_REQUISITE_VALUE)) :
							null
			);
			purchaseManager.setPurchaseActions(result.getManualActions());
			Agent agent = agentSettings.getAgentById(result.getAgentId());
			// An agent id that matches no configured agent clears the agent name with null.
			purchaseManager.setPaymentAgent(agent != null ? agent.getName() : null);
			PurchaseCustomerEntity customer = result.getCustomer();
			// Customer fields in purchaseManager are left untouched when the refund check has no
			// customer.
			if (customer != null) {
				purchaseManager.setCustomerAddress(customer.getInsertValue(), customer.isLoyal(), customer.getFormattedDiscount());
			}
			completeScenario(result);
		} catch (CashException e) {
			dialogManager.showDialog(DialogsPurchase.alertNothingToRefund(e.getMessage(), this::completeScenarioVoidResult));
		}
	}
}
