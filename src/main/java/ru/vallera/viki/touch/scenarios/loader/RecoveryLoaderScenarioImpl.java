package ru.vallera.viki.touch.scenarios.loader;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.support.GenericApplicationContext;
import org.springframework.context.support.GenericXmlApplicationContext;

import ru.vallera.viki.core.scenarios.loader.RecoveryLoaderScenario;

/**
 * Runs when the base start failed. Loads, over the base context, the modules that recovery mode
 * needs without the database (updates, hub), so that recovery can offer them.
 */
public class RecoveryLoaderScenarioImpl implements RecoveryLoaderScenario {
	private static final Logger log = LoggerFactory.getLogger(RecoveryLoaderScenarioImpl.class);

	@Override
	public void executeWith(GenericApplicationContext baseContext) {
		// A failure here is only logged: the start error that led here is what LoaderScenario reports.
		try {
			GenericXmlApplicationContext ctx = new GenericXmlApplicationContext();
			ctx.setParent(baseContext);
			ctx.load("spring/recovery.xml");
			ctx.refresh();
		} catch (Exception e) {
			log.error("Unable to load recovery modules", e);
		}
	}
}
