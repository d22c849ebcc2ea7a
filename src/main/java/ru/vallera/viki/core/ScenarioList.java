package ru.vallera.viki.core;

import java.util.List;
import java.util.stream.Collectors;

import org.springframework.beans.factory.config.BeanDefinition;
import org.springframework.context.annotation.ClassPathScanningCandidateComponentProvider;
import org.springframework.core.type.filter.AssignableTypeFilter;
import org.springframework.util.ClassUtils;

import ru.vallera.viki.core.base.Scenario;

/**
 * The scenario implementations the program loads: every concrete top-level class under
 * ru.vallera.viki.touch.scenarios that implements Scenario and is on the class path. The list is
 * ordered by class name, so of two implementations of one interface the later name wins in
 * ScenarioLoader.
 */
class ScenarioList {

	static final String SCENARIOS_PACKAGE = "ru.vallera.viki.touch.scenarios";

	static List<Class<?>> getScenariosToLoad() {
		return getScenariosToLoad(SCENARIOS_PACKAGE);
	}

	static List<Class<?>> getScenariosToLoad(String basePackage) {
		ClassPathScanningCandidateComponentProvider scanner = new ClassPathScanningCandidateComponentProvider(false);
		scanner.addIncludeFilter(new AssignableTypeFilter(Scenario.class));
		return scanner.findCandidateComponents(basePackage).stream()
				.map(BeanDefinition::getBeanClassName)
				.sorted()
				.map(name -> ClassUtils.resolveClassName(name, ScenarioList.class.getClassLoader()))
				.collect(Collectors.toList());
	}
}
