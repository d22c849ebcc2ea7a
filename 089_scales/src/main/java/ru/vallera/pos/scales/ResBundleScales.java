package ru.vallera.pos.scales;

import ru.vallera.pos.localization.CoreResBundle;

/**
 * Базовый класс для бандла ключей интерфейса на основе {@link CoreResBundle}
 */

public class ResBundleScales {

	private final static String BUNDLE_NAME = "res-scales";
	
	/**
	 * Looks the key up in the "res-scales" bundle through CoreResBundle.
	 */
	public static String getString(String key) {
		return CoreResBundle.getString(BUNDLE_NAME, key);
	}
	
}
