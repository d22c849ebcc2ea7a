/*
 * Looks up localized strings for the scales module by key in the res-scales bundle through
 * CoreResBundle.
 */
package ru.vallera.pos.scales;

import ru.vallera.pos.localization.CoreResBundle;

public class ResBundleScales {

	private static final String BUNDLE_NAME = "res-scales";

	public static String getString(String key)
	{
		return CoreResBundle.getString(BUNDLE_NAME, key);
	}
}
