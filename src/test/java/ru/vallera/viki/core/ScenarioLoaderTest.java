/*
 * Calls the loader's private no-argument constructor and its private loadScenarios by reflection.
 * It then checks that the returned map holds both loader scenarios and that each value implements
 * its key type. Every @Use field declared on an implementation must hold the very instance mapped
 * under that field's type.
 */
package ru.vallera.viki.core;

import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Map;

import org.junit.jupiter.api.Test;

import ru.vallera.viki.core.annotations.Use;
import ru.vallera.viki.core.base.Scenario;
import ru.vallera.viki.core.scenarios.loader.LoaderScenario;
import ru.vallera.viki.core.scenarios.loader.SystemLoaderScenario;

/**
 * The start path: every scenario implementation on the class path is created once per scenario
 * interface and its @Use fields point at the loaded instances.
 */
class ScenarioLoaderTest {

	@Test
	@SuppressWarnings({"rawtypes", "unchecked"})
	void scenariosLoadAndInject() throws Exception {
		Constructor<ScenarioLoader> constructor = ScenarioLoader.class.getDeclaredConstructor();
		constructor.setAccessible(true);
		Method load = ScenarioLoader.class.getDeclaredMethod("loadScenarios");
		load.setAccessible(true);

		// A new loader instance is created here, so the map comes from a fresh load rather than
		// from any shared loader.
		Map<Class, Scenario> scenarios = (Map<Class, Scenario>) load.invoke(constructor.newInstance());

		assertNotNull(scenarios.get(LoaderScenario.class));
		assertNotNull(scenarios.get(SystemLoaderScenario.class));
		for (Map.Entry<Class, Scenario> entry : scenarios.entrySet()) {
			assertTrue(entry.getKey().isInstance(entry.getValue()));
			// getDeclaredFields skips inherited fields, so @Use fields declared on superclasses
			// are not checked here.
			for (Field field : entry.getValue().getClass().getDeclaredFields()) {
				if (field.isAnnotationPresent(Use.class)) {
					field.setAccessible(true);
					// Identity is compared, so an injected copy or a second instance of the same
					// implementation fails; the field's declared type is the key looked up.
					assertSame(scenarios.get(field.getType()), field.get(entry.getValue()), field.toString());
				}
			}
		}
	}
}
