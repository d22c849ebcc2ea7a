package ru.vallera.viki.lang;

import java.util.Arrays;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The program's messages, looked up by key in the resource bundle "lang/viki". Texts take their
 * arguments through String.format ("%s"). A key without text is shown as the key itself, followed
 * by its arguments.
 */
public class VikiLang {

	private static final Logger log = LoggerFactory.getLogger(VikiLang.class);

	private static final String BUNDLE_NAME = "lang/viki";

	private static final ResourceBundle bundle = loadBundle();

	private static ResourceBundle loadBundle() {
		try {
			return ResourceBundle.getBundle(BUNDLE_NAME);
		} catch (MissingResourceException e) {
			log.warn("No messages bundle {}: keys are shown instead of texts", BUNDLE_NAME);
			return null;
		}
	}

	public static String getString(String key, Object... args) {
		if (bundle == null || key == null || !bundle.containsKey(key)) {
			return args.length > 0 ? key + " " + Arrays.toString(args) : key;
		}
		String text = bundle.getString(key);
		return args.length > 0 ? String.format(text, args) : text;
	}
}
