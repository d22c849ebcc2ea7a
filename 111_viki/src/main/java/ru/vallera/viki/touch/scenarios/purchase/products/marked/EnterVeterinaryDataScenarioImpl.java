package ru.vallera.viki.touch.scenarios.purchase.products.marked;

import java.time.LocalDate;

import org.apache.commons.lang3.StringUtils;

import ru.vallera.pos.settings.SettingsManager;
import ru.vallera.pos.settings.edo.EdoSettings;
import ru.vallera.viki.core.annotations.Use;
import ru.vallera.viki.core.scenarios.common.input.InputStringParam;
import ru.vallera.viki.core.scenarios.common.input.InputStringScenario;
import ru.vallera.viki.core.scenarios.purchase.products.marked.EnterVeterinaryDataScenario;
import ru.vallera.viki.core.scenarios.reports.InputDateParam;
import ru.vallera.viki.core.scenarios.reports.InputDateScenario;
import ru.vallera.viki.gwt.core.client.tasks.ShowKeyboardTask;
import ru.vallera.viki.gwt.core.client.keyboard.KeyboardLayout;
import ru.vallera.viki.lang.V;
import ru.vallera.viki.product.VeterinaryData;
import ru.cynelin.edo.cis.Status;
import ru.cynelin.start.server.hub.domain.CISInfo;
import ru.cynelin.utils.time.Now;

/**
 * A code whose veterinary document (VSD) the regulator has not confirmed needs the document from
 * the cashier: its number and date, of the kind chosen in the settings. It is kept in the code's
 * CISInfo; cancelling gives false, and a code that needs no document gives true at once.
 */
public class EnterVeterinaryDataScenarioImpl implements EnterVeterinaryDataScenario {

	@Use private InputStringScenario inputStringScenario;
	@Use private InputDateScenario inputDateScenario;

	@Override
	public void executeSynced(CISInfo cisInfo) {
		if (cisInfo.getVeterinaryData() != null || (cisInfo.getStatus() != Status.VSD_STATUS_REQUEST && cisInfo.getStatus() != Status.VSD_RESPONSE_NOT_OK)) {
			completeScenario(true);
			return;
		}
		String number = inputStringScenario.runWith(new InputStringParam(V.L("Purchase.AddPosition.Veterinary.Number"), StringUtils::isNotBlank,
				ShowKeyboardTask.stringTask(KeyboardLayout.RU))).orElse(null);
		LocalDate date = number == null ? null : inputDateScenario.runWith(new InputDateParam(Now.localDate(), false)).orElse(null);
		if (date == null) {
			completeScenario(false);
			return;
		}
		cisInfo.setVeterinaryData(new VeterinaryData(SettingsManager.getSettings(EdoSettings.class).getDefaultVeterinaryDocumentType(), number, date));
		completeScenario(true);
	}
}
