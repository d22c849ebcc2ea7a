/*
 * Waits for an access card during the factory test, stores it in the step result and completes the
 * scenario. The header offers a skip button, and skipping completes the scenario with a void
 * result.
 */
package ru.vallera.viki.touch.scenarios.loader.first.factory.steps;

import ru.vallera.pos.start.DeviceInfo;
import ru.vallera.viki.core.events.UserCardEventListener;
import ru.vallera.viki.core.scenarios.loader.first.factory.CardReaderStepScenario;
import ru.vallera.viki.gwt.entities.header.HeaderMenuTools;
import ru.vallera.viki.touch.scenarios.loader.first.factory.CommonFactory;
import ru.cynelin.utils.DebugUtils;

public class CardReaderStepScenarioImpl implements CardReaderStepScenario, UserCardEventListener, CommonFactory {

	private StepResult params;

	@Override
	public void executeSynced(StepResult params) {
		this.params = params;
		updateHead();
	}

	@Override
	public void onUserCard(String userCard) {
		completeScenario(params.setCard(userCard));
	}

	@Override
	public void onUserCardBarcode(String userCard) {
		// Card barcodes are accepted only in develop mode or on devices without a card reader;
		// otherwise the card must go through the reader.
		if (DebugUtils.isDevelopMode() || !DeviceInfo.getInfo().hasCardReader()) {
			onUserCard(userCard);
		}
	}

	@Override
	public void onSkipTest() {
		completeScenarioVoidResult();
	}

	@Override
	public HeaderMenuTools getHeaderMenuButton() {
		return HeaderMenuTools.SKIP;
	}

	@Override
	public String getHeaderTitle() {
		return params.getFullDeviceString();
	}
}
