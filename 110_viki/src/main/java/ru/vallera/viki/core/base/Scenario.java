/*
 * Base contract for a scenario taking P and returning R, run through ScenarioExecutionManager via
 * run and runWith. The availability check goes to ForbiddenStateChecker. Forbidden states come
 * from a ForbiddenStates annotation on the concrete class. Required rights come from a
 * RequiredRights annotation on the scenario sub-interface it implements directly. Refusals for
 * some states are routed to helper scenarios, and errors go to PanicScenario.
 */
package ru.vallera.viki.core.base;

import java.util.Arrays;
import java.util.Collections;
import java.util.Optional;
import java.util.Set;
import java.util.function.Consumer;
import java.util.function.Predicate;

import ru.vallera.pos.fiscalprinter.datastruct.state.StatusFP;
import ru.vallera.viki.core.FiscalPrinterIsAvailableState;
import ru.vallera.viki.core.ForbiddenStateChecker;
import ru.vallera.viki.core.ForbiddenStateResult;
import ru.vallera.viki.core.ScenarioExecutionManager;
import ru.vallera.viki.core.annotations.ForbiddenStates;
import ru.vallera.viki.core.annotations.RequiredRights;
import ru.vallera.viki.core.scenarios.common.CloseShiftToSyncTimeScenario;
import ru.vallera.viki.core.scenarios.common.FiscalPrinterNotAvailableScenario;
import ru.vallera.viki.core.scenarios.common.PanicScenario;
import ru.vallera.viki.core.scenarios.common.ShiftIsClosedScenario;
import ru.vallera.viki.core.scenarios.common.ShiftIsOverScenario;
import ru.vallera.viki.gwt.main.GwtUIManager;
import ru.vallera.viki.user.VikiRight;

/**
 * Маркер-интерфейс сценария
 */
@SuppressWarnings("unchecked")
public interface Scenario<P, R> extends Predicate<Scenario> {

	/**
	 * Выполнение сценария
	 */
	R execute(P params);

	/**
	 * Инициализация сценария
	 */
	default void init() {
	}

	/**
	 * Инициализация UI сценария
	 */
	default void onInitUI(GwtUIManager uiManager) {
	}

	/**
	 * Passes this instance to ForbiddenStateChecker, which decides and returns the result.
	 */
	default ForbiddenStateResult isAvailableNow() {
		return ForbiddenStateChecker.isAvailable(this);
	}

	/**
	 * Нужно ли отображать сценарий на текущий момент.
	 */
	default boolean isAvailableToDisplay() {
		return true;
	}

	/**
	 * Метод определения состояний, в которых запрещено вызывать сценарий.
	 *
	 * @return список состояний, в которых запрещено вызывать сценарий
	 */
	default Set<ForbiddenState> getForbiddenStates() {
		// getDeclaredAnnotation reads only the concrete class's own annotation. A subclass of an
		// annotated class gets no states unless it is annotated itself.
		ForbiddenStates notWorkInStates = getClass().getDeclaredAnnotation(ForbiddenStates.class);
		// The length check keeps an empty annotation array away from EnumSet.copyOf, which would
		// throw on it.
		if (notWorkInStates != null && notWorkInStates.value().length > 0) {
			return ForbiddenState.enumSetOf(notWorkInStates.value());
		} else {
			return Collections.emptySet();
		}
	}

	default Set<VikiRight> getRequiredRights() {
		// Rights are read from the interface, not the class. When no sub-interface is found the
		// fallback is Scenario.class, which carries no RequiredRights, so the result is empty.
		RequiredRights requiredRights = (RequiredRights) getScenarioInterface().getDeclaredAnnotation(RequiredRights.class);
		if (requiredRights != null && requiredRights.value().length > 0) {
			return VikiRight.enumSetOf(requiredRights.value());
		} else {
			return Collections.emptySet();
		}
	}

	default void onFinishWithError(ScenarioException e) {
		// Calls the static execute(Class, P), which passes the exception as PanicScenario's
		// parameter with no error handler.
		execute(PanicScenario.class, e);
	}

	/**
	 * Only five states lead to a follow-up scenario; any other state returns without doing
	 * anything.
	 */
	default void onExecuteWhenNotAvailable(ForbiddenState forbiddenState) {

		if (forbiddenState == ForbiddenState.SHIFT_IS_OVER) {
			ScenarioExecutionManager.execute(ShiftIsOverScenario.class);
		} else if (forbiddenState == ForbiddenState.NEED_CLOSE_SHIFT_TO_SYNC_TIME) {
			ScenarioExecutionManager.execute(CloseShiftToSyncTimeScenario.class);
		} else if (forbiddenState == ForbiddenState.SHIFT_IS_CLOSED) {
			ScenarioExecutionManager.execute(ShiftIsClosedScenario.class);
		} else if (forbiddenState == ForbiddenState.FISCAL_PRINTER_NOT_AVAILABLE) {
			// Passes the printer's current status as the parameter, with a null error handler.
			ScenarioExecutionManager.execute(FiscalPrinterNotAvailableScenario.class, FiscalPrinterIsAvailableState.getStatus(), null);
		} else if (forbiddenState == ForbiddenState.OPERATION_LOCKED) {
			// Builds a locked status explicitly, so the same scenario shows the lock even though
			// the printer may be reachable.
			ScenarioExecutionManager.execute(FiscalPrinterNotAvailableScenario.class, Optional.of(StatusFP.operationLocked()), null);
		}

	}

	default Optional<R> runWith(P params) {
		return runWith(params, null);
	}

	default Optional<R> runWith(P param, Consumer<ScenarioException> errorHandler) {
		// Passes this instance to the manager, unlike the static overloads below that pass a
		// class.
		return ScenarioExecutionManager.execute(this, param, errorHandler);
	}

	default Optional<R> run() {
		// Passes null parameters, so it suits scenarios whose requireParams is false.
		return runWith(null, null);
	}

	default Optional<R> run(Consumer<ScenarioException> errorHandler) {
		return runWith(null, errorHandler);
	}

	@Deprecated
	static <T extends Scenario<P, R>, P, R> Optional<R> execute(Class<T> scenario) {
		return ScenarioExecutionManager.execute(scenario);
	}
	@Deprecated
	static <T extends Scenario<P, R>, P, R> Optional<R> execute(Class<T> scenario, P param, Consumer<ScenarioException> errorHandler) {
		return ScenarioExecutionManager.execute(scenario, param, errorHandler);
	}
	@Deprecated
	static <T extends Scenario<P, R>, P, R> Optional<R> execute(Class<T> scenario, P param) {
		return ScenarioExecutionManager.execute(scenario, param, null);
	}

	@Deprecated
	static <T extends Scenario<P, R>, P, R> Optional<R> execute(T scenario, P param) {
		return ScenarioExecutionManager.execute(scenario, param, null);
	}

	@Deprecated
	static  <T extends Scenario<P, R>, P, R> Optional<R> execute(T scenario) {
		return ScenarioExecutionManager.execute(scenario, null, null);
	}

	default Class getScenarioInterface() {
		return getScenarioInterface(getClass()).orElse(Scenario.class);
	}

	static Optional<Class> getScenarioInterface(Class scenarioImplClass) {
		// getInterfaces lists only interfaces declared directly on this class, not those of its
		// superclasses. A class implementing UIVoidScenario yields UIVoidScenario, and one
		// implementing only Scenario yields empty. If several qualify, findAny does not fix which
		// one is returned.
		return Arrays.stream(scenarioImplClass.getInterfaces())
				.filter(cls -> cls != Scenario.class && Scenario.class.isAssignableFrom(cls))
				.findAny();
	}

	/**
	 * Метод для определения тима возвращаемого значения. true = void
	 */
	default boolean isVoidResult() {
		// VoidScenario, UIVoidScenario and their siblings return true here.
		return false;
	}

	default boolean requireParams() {
		// VoidScenario and UIVoidScenario return false, since they take no parameters.
		return true;
	}

	/**
	 * Overloads rather than overrides Object.equals. Two instances of the same class count as
	 * equal here, but collections that call equals(Object) ignore this method.
	 */
	default boolean equals(Scenario scenario) {
		return getClass() == scenario.getClass();
	}

	@Override
	default boolean test(Scenario scenario) {
		// Lets a scenario act as a Predicate matching scenarios of its own class; a null argument
		// throws at getClass.
		return equals(scenario);
	}
}
