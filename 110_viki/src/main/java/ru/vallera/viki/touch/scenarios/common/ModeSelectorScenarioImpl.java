/*
 * Chooses the starting mode: it activates the first mode in a fixed priority order whose
 * isAvailableNow reports available. The order is sale, tare opening, refund, refund by check,
 * defer, shift management, settings, then login. If none qualifies, login mode is activated.
 */
package ru.vallera.viki.touch.scenarios.common;

import java.util.ArrayList;
import java.util.List;

import ru.vallera.viki.core.annotations.Use;
import ru.vallera.viki.core.base.ModeScenario;
import ru.vallera.viki.core.scenarios.common.LoginMode;
import ru.vallera.viki.core.scenarios.common.ModeSelectorScenario;
import ru.vallera.viki.core.scenarios.purchase.defer.DeferMode;
import ru.vallera.viki.core.scenarios.purchase.openTare.OpenTareMode;
import ru.vallera.viki.core.scenarios.purchase.refund.RefundByCheckMode;
import ru.vallera.viki.core.scenarios.purchase.refund.RefundMode;
import ru.vallera.viki.core.scenarios.purchase.sale.SaleMode;
import ru.vallera.viki.core.scenarios.settings.SettingsMode;
import ru.vallera.viki.core.scenarios.shifts.ShiftManagementMode;

public class ModeSelectorScenarioImpl implements ModeSelectorScenario {
	
	private List<ModeScenario> orderedModes = new ArrayList<>();
	
	@Use private OpenTareMode tareOpeningMode;
	@Use private SaleMode saleMode;
	@Use private RefundMode refundMode;
	@Use private RefundByCheckMode refundByCheckMode;
	@Use private DeferMode deferMode;
	@Use private ShiftManagementMode shiftManagementMode;
	@Use private SettingsMode settingsMode;
	@Use
	private LoginMode loginMode;
	
	@Override
	public void init() {
		// Insertion order is the priority order that onActivateMode scans.
		orderedModes.add(saleMode);
		orderedModes.add(tareOpeningMode);
		orderedModes.add(refundMode);
		orderedModes.add(refundByCheckMode);
		orderedModes.add(deferMode);
		orderedModes.add(shiftManagementMode);
		orderedModes.add(settingsMode);
		orderedModes.add(loginMode);
	}
	@Override
	public void updateHead() {
	}
	
	@Override
	public void onActivateMode() {
		// Availability is queried at activation time. At most one mode is activated, because the
		// loop returns right after the first activation.
		for (ModeScenario orderedMode : orderedModes) {
			if (!orderedMode.isAvailableNow().isAvailable()) {
				continue;
			}
			orderedMode.activate();
			return;
		}
		// Reached only when every listed mode, including login, reports unavailable.
		loginMode.activate();
	}
	
}
