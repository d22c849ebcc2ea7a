/*
 * In @BeforeAll, reflection puts a completed future into the ScenarioLoader singleton's scenarios
 * field; the future maps four interfaces to test instances, so the manager resolves them without a
 * real load. The instances are static and shared by all tests, so their counters and lists keep
 * growing across tests. switchModeDeactivatesTheCurrentMode expects counts of 1, which holds only
 * while no other test switches modes. The tests cover mode switching, refusal in a forbidden
 * state, and a scenario that runs itself again from inside its own run.
 */
package ru.vallera.viki.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import ru.vallera.viki.core.annotations.ForbiddenStates;
import ru.vallera.viki.core.base.ForbiddenState;
import ru.vallera.viki.core.base.ModeScenario;
import ru.vallera.viki.core.base.Scenario;
import ru.vallera.viki.core.base.VoidResultScenario;

/**
 * Mode switching and the refusal of a scenario in a forbidden state.
 */
class ScenarioExecutionManagerTest {

	interface FirstMode extends ModeScenario {
	}

	interface SecondMode extends ModeScenario {
	}

	interface Job extends VoidResultScenario<String> {
	}

	/**
	 * Counts how often the manager activates and deactivates the mode, for the assertions.
	 */
	abstract static class Mode implements ModeScenario {
		int activated;
		int deactivated;

		@Override
		public void onActivateMode() {
			activated++;
		}

		@Override
		public void onDeactivateMode() {
			deactivated++;
		}
	}

	static class First extends Mode implements FirstMode {
	}

	static class Second extends Mode implements SecondMode {
	}

	/**
	 * Of the two listed states, the test expects UNDER_CONSTRUCTION to be the one reported.
	 */
	@ForbiddenStates({ForbiddenState.NEED_RESTART_TO_SET_TIME, ForbiddenState.UNDER_CONSTRUCTION})
	static class ForbiddenJob implements Job {
		// Stays null unless executeWith was called.
		String ran;

		@Override
		public void executeWith(String params) {
			ran = params;
		}
	}

	interface Again extends VoidResultScenario<String> {
	}

	/**
	 * Runs itself once more from inside its own run and notes the execution on top of the stack each time.
	 */
	static class RunsItselfAgain implements Again {
		/**
		 * Each entry into executeWith records the execution then on top of the manager's stack.
		 */
		final java.util.List<Object> tops = new java.util.ArrayList<>();

		@Override
		public void executeWith(String params) {
			tops.add(ScenarioExecutionManager.getCurrentExecution().orElse(null));
			// Only the first entry runs again, so there are exactly two entries.
			if (tops.size() == 1) {
				runWith("again");
			}
		}
	}

	static final Mode first = new First();
	static final Mode second = new Second();
	static final ForbiddenJob job = new ForbiddenJob();
	static final RunsItselfAgain again = new RunsItselfAgain();

	@BeforeAll
	@SuppressWarnings("rawtypes")
	static void scenariosLoaded() throws Exception {
		Map<Class, Scenario> scenarios = new HashMap<>();
		scenarios.put(FirstMode.class, first);
		scenarios.put(SecondMode.class, second);
		scenarios.put(Job.class, job);
		scenarios.put(Again.class, again);
		// instance is static, so get(null) reads the singleton whose scenarios field is replaced.
		Field instance = ScenarioLoader.class.getDeclaredField("instance");
		instance.setAccessible(true);
		Field future = ScenarioLoader.class.getDeclaredField("scenarios");
		future.setAccessible(true);
		future.set(instance.get(null), CompletableFuture.completedFuture(scenarios));
	}

	@Test
	void switchModeDeactivatesTheCurrentMode() {
		// The first switch activates First; the second deactivates First and activates Second,
		// leaving each count at 1.
		ScenarioExecutionManager.switchMode(FirstMode.class);
		ScenarioExecutionManager.switchMode(SecondMode.class);

		assertEquals(1, first.activated);
		assertEquals(1, first.deactivated);
		assertEquals(1, second.activated);
		assertEquals(Optional.of(second), ScenarioExecutionManager.getCurrentScenario());
		assertTrue(ScenarioExecutionManager.isScenarioActive(second));
		assertFalse(ScenarioExecutionManager.isScenarioActive(first));
	}

	@Test
	void forbiddenScenarioDoesNotRun() {
		assertEquals(Optional.of(ForbiddenState.UNDER_CONSTRUCTION), ForbiddenStateChecker.getForbiddenState(job));
		assertFalse(job.isAvailableNow().isAvailable());
		assertEquals(ForbiddenState.UNDER_CONSTRUCTION.getDescription(), job.isAvailableNow().getDescription());

		// The run is refused, so executeWith never sets ran.
		job.runWith("run");

		assertEquals(null, job.ran);
	}

	@Test
	void scenarioAlreadyRunningIsNotStackedTwice() {
		again.runWith("first");

		assertEquals(2, again.tops.size());
		// The same execution object on both entries shows the inner run reused the running
		// scenario's entry; after both return, the scenario is no longer active.
		assertTrue(again.tops.get(0) == again.tops.get(1));
		assertFalse(ScenarioExecutionManager.isScenarioActive(again));
	}
}
