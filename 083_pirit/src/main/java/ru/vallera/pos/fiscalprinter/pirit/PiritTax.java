/*
 * Translates a catalogue Tax into the Pirit tax kind, and that kind into the numeric id the fiscal
 * printer uses. For the 20% and 22% rates the id depends on the current time compared with the
 * switch time from CashSettings. That time is read on each call, so the same constant can return
 * different ids at different moments.
 */
package ru.vallera.pos.fiscalprinter.pirit;

import ru.vallera.pos.settings.CashSettings;
import ru.vallera.pos.settings.SettingsManager;
import ru.cynelin.start.catalog.Tax;
import ru.cynelin.utils.time.Now;

public enum PiritTax {

	NDS_20,
	NDS_10,
	NDS_0,
	NDS_NO_TAX,
	NDS_20_CALCULATED,
	NDS_10_CALCULATED,
	NDS_5,
	NDS_7,
	NDS_5_CALCULATED,
	NDS_7_CALCULATED,
	NDS_22,
	NDS_22_CALCULATED;

	/**
	 * Loaded once, when the enum class is initialised; getFiscalId reads the switch time from it
	 * on every call.
	 */
	static final CashSettings cashSettings = SettingsManager.getSettings(CashSettings.class);

	/**
	 * Maps each listed Tax constant to the kind with the same name. Any other Tax falls back to
	 * NDS_20, and a null tax throws NullPointerException from the switch.
	 */
	public static PiritTax getByTax(Tax tax) {
		switch (tax) {
			case NDS_NO_TAX:
				return NDS_NO_TAX;
			case NDS_0:
				return NDS_0;
			case NDS_10:
				return NDS_10;
			case NDS_10_CALCULATED:
				return NDS_10_CALCULATED;
			case NDS_20:
				return NDS_20;
			case NDS_20_CALCULATED:
				return NDS_20_CALCULATED;
			case NDS_5:
				return NDS_5;
			case NDS_7:
				return NDS_7;
			case NDS_5_CALCULATED:
				return NDS_5_CALCULATED;
			case NDS_7_CALCULATED:
				return NDS_7_CALCULATED;
			case NDS_22:
				return NDS_22;
			case NDS_22_CALCULATED:
				return NDS_22_CALCULATED;
			default:
				return NDS_20;
		}
	}

	public int getFiscalId() {
		switch (this) {
			case NDS_NO_TAX:
				return 3;
			case NDS_0:
				return 2;
			case NDS_10:
				return 1;
			case NDS_10_CALCULATED:
				return 5;
			case NDS_20:
				// fiscal ids of the 20% and 22% rates are swapped once the configured switch time has passed
				return Now.localDateTime().isBefore(cashSettings.getSwitchTax22Time()) ? 0 : 100;
			case NDS_20_CALCULATED:
				// Example: before the switch time NDS_20_CALCULATED gives 4, and from the switch
				// time on it gives 101, while NDS_22_CALCULATED takes over 4.
				return Now.localDateTime().isBefore(cashSettings.getSwitchTax22Time()) ? 4 : 101;
			case NDS_5:
				return 6;
			case NDS_7:
				return 7;
			case NDS_5_CALCULATED:
				return 8;
			case NDS_7_CALCULATED:
				return 9;
			case NDS_22:
				// Before the switch time 22% has its own id 10. At or after that time it takes id
				// 0, which NDS_20 gives up.
				return Now.localDateTime().isBefore(cashSettings.getSwitchTax22Time()) ? 10 : 0;
			case NDS_22_CALCULATED:
				return Now.localDateTime().isBefore(cashSettings.getSwitchTax22Time()) ? 11 : 4;
			default:
				return 0;
		}
	}
}
