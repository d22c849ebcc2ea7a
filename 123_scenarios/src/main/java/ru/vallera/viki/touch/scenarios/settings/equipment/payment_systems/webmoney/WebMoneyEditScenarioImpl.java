package ru.vallera.viki.touch.scenarios.settings.equipment.payment_systems.webmoney;

import ru.vallera.viki.core.annotations.Use;
import ru.vallera.viki.core.scenarios.settings.equipment.internet.EditInternetBankScenario;
import ru.vallera.viki.core.scenarios.settings.equipment.payment_systems.webmoney.WebMoneyEditScenario;
import ru.cynelin.internet.WebMoney;

/**
 * WebMoney is an internet acquiring plugin (not a PaymentSystemPlugin, so the payment system edit
 * base does not fit it): its page is the internet bank edit page, which lists the plugin's
 * properties, prints the cash QR, deletes it and validates the properties on leaving.
 */
public class WebMoneyEditScenarioImpl implements WebMoneyEditScenario {

	@Use
	private EditInternetBankScenario editInternetBankScenario;

	@Override
	public void executeSynced(WebMoney plugin) {
		editInternetBankScenario.runWith(plugin);
		completeScenario();
	}
}
