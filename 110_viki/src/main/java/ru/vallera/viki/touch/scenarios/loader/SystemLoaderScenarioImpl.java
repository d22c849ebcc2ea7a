/*
 * Starts the application's module layer on top of an existing Spring context: executeWith limits
 * HTTPS protocols, builds a child XML context from spring/modules.xml under the given parent, then
 * has the cash script service sync the file system. A native library failure comes out as
 * UnsatisfiedLinkError from both executeWith and onFinishWithError. Any other failure is wrapped
 * in a ScenarioException, and onFinishWithError hands that to the panic scenario.
 */
package ru.vallera.viki.touch.scenarios.loader;

import java.util.Arrays;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.support.GenericApplicationContext;
import org.springframework.context.support.GenericXmlApplicationContext;

import ru.vallera.pos.settings.SettingsManager;
import ru.vallera.pos.settings.StartSettings;
import ru.vallera.viki.core.annotations.Use;
import ru.vallera.viki.core.base.ScenarioException;
import ru.vallera.viki.core.scenarios.common.PanicScenario;
import ru.vallera.viki.core.scenarios.loader.SystemLoaderScenario;
import ru.vallera.viki.dependencies.VikiBundleManager;
import ru.cynelin.start.services.script.CashScriptService;

/**
 *
 * Базовая реализация сценария загрузки системы
 *
 *
 */
public class SystemLoaderScenarioImpl implements SystemLoaderScenario {
	private static final Logger log = LoggerFactory.getLogger(SystemLoaderScenarioImpl.class);

	@Use
	private PanicScenario panicScenario;
	private CashScriptService cashScriptService;

	@Override
	public void init() {
		// The service field is filled by this callback once the bean appears; executeWith
		// dereferences it, so the bean must be available before the scenario runs.
		VikiBundleManager.getBeanWhenAvailable(CashScriptService.class, service -> cashScriptService = service);
	}

	/**
	 * Выполнение сценария с контекстом
	 *
	 * @param baseContext контекст
	 * @throws ScenarioException исключение сценария
	 */
	@Override
	public void executeWith(GenericApplicationContext baseContext) {
		try {
			System.setProperty("https.protocols", "TLSv1,TLSv1.1,TLSv1.2");
			// инициализируем спринг
			initSpring(baseContext);
			// вызываем синхронизирующий скрипт для файловой системы
			cashScriptService.syncFileSystem();
		} catch (Exception e) {
			// A native library failure arrives as an IllegalStateException wrapping
			// UnsatisfiedLinkError; the inner Error is rethrown itself instead of being wrapped in
			// a ScenarioException.
			if (e.getCause() instanceof IllegalStateException && e.getCause().getCause() instanceof UnsatisfiedLinkError) {
				throw (UnsatisfiedLinkError) e.getCause().getCause();
			} else {
				throw ScenarioException.wrap(e);
			}
		}
	}

	/**
	 * Действия перед завершением сценария с ошибкой
	 *
	 * @param e исключение
	 */
	@Override
	public void onFinishWithError(ScenarioException e) {
		// When the direct cause is a link error, it is rethrown instead of starting the panic
		// scenario.
		if (e.getCause() instanceof UnsatisfiedLinkError) {
			throw (UnsatisfiedLinkError) e.getCause();
		} else {
			panicScenario.runWith(e);
		}
	}

	/**
	 * Инициализация спринга
	 */
	private void initSpring(GenericApplicationContext baseContext) {
		GenericXmlApplicationContext ctx = new GenericXmlApplicationContext();

		// Добыть профили спринга
		Set<String> springProfiles = SettingsManager.getSettings(StartSettings.class).getSpringProfiles();
		// Profiles are set only when some are configured, so an empty set leaves Spring's default
		// profile handling as it is.
		if (!springProfiles.isEmpty()) {
			ctx.getEnvironment().setActiveProfiles(springProfiles.toArray(new String[0]));
			log.info("Spring active profiles: {}", Arrays.toString(ctx.getEnvironment().getActiveProfiles()));
		}

		// The parent is set before load and refresh so that definitions in modules.xml can use
		// beans that already exist in the base context; refresh then creates the module beans.
		ctx.setParent(baseContext); // присваиваем родительский контекст с уже созданными бинами

		ctx.load("spring/modules.xml");
		ctx.refresh();
	}
}
