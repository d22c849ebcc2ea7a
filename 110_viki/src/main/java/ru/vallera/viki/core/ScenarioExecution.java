/*
 * Wraps one run of a scenario with its parameters and optional error handler. execute checks
 * forbidden states, then runs the scenario. For UI scenarios it blocks on a VikiValueAwaiter until
 * complete(result) is called from elsewhere. The forbidden and error paths set the awaiter to null
 * before reading it. Equality depends only on the wrapped scenario, and test delegates to equals,
 * so an execution can serve as a Predicate that matches executions of the same scenario.
 */
package ru.vallera.viki.core;

import java.util.Optional;
import java.util.function.Consumer;
import java.util.function.Predicate;

import org.apache.commons.lang3.ClassUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.vallera.viki.core.base.ForbiddenState;
import ru.vallera.viki.core.base.ModeScenario;
import ru.vallera.viki.core.base.ResumeScenario;
import ru.vallera.viki.core.base.Scenario;
import ru.vallera.viki.core.base.ScenarioException;
import ru.vallera.viki.core.base.UIScenario;
import ru.vallera.viki.executors.VikiValueAwaiter;
import ru.cynelin.utils.time.StopTimer;

public final class ScenarioExecution<T extends Scenario<P, R>, P, R> implements Predicate<ScenarioExecution> {
    private static final Logger log = LoggerFactory.getLogger(ScenarioExecution.class);

    private final String threadName;
    private final T scenario;
    private final P params;
    private final Consumer<ScenarioException> errorHandler;

    private boolean isFinished;

    /**
     * Errors inside the awaiter are only logged.
     */
    private final VikiValueAwaiter<R> resultAwaiter = new VikiValueAwaiter<>(
            e -> log.error("Error in {} result awaiter ", this, e),
            "ScenarioResultAwaiter"
    );

    private ScenarioExecution(T scenario, P params, Consumer<ScenarioException> errorHandler) {
        this.scenario = scenario;
        this.params = params;
        this.errorHandler = errorHandler;
        // Records the thread that called prepare or prepareMode, not the one that later runs
        // execute.
        this.threadName = Thread.currentThread().getName();
    }

    public Optional<R> execute() {
        StopTimer timer = new StopTimer();
        try {
            log.info("{} started. {}", this, Thread.currentThread().getName());
            // Only forbidden states are checked here; required user rights are not.
            Optional<ForbiddenState> forbiddenState = ForbiddenStateChecker.getForbiddenState(scenario);
            if (forbiddenState.isPresent()) {
                log.info("{} forbidden. {}", this, forbiddenState.get());
                // The scenario is told why it was refused, then the awaiter is completed with
                // null.
                scenario.onExecuteWhenNotAvailable(forbiddenState.get());
                completeVoid();
                return resultAwaiter.waitForOptional();
            }
            R r = executeScenario(scenario, params);
            log.info("{} complete in {}. {}", this, timer.getElapsedTimeAsString(), Thread.currentThread().getName());
            // A null scenario result becomes an empty Optional.
            return Optional.ofNullable(r);
        } catch (Throwable t) {
            log.info("{} complete with error in {}", this, timer.getElapsedTimeAsString(), t);
            // Catching Throwable routes errors as well as exceptions through the error path.
            return onFinishWithError(t);
        }
    }

    public Optional<R> onFinishWithError(Throwable t) {
        // Completing first means a caller still blocked in executeSynced is released.
        completeVoid();
        ScenarioException wrapped = ScenarioException.wrap(t);
        // Exactly one handler runs; a handler given to prepare takes precedence over the
        // scenario's own onFinishWithError.
        if (errorHandler != null) {
            errorHandler.accept(wrapped);
        } else {
            scenario.onFinishWithError(wrapped);
        }
        return resultAwaiter.waitForOptional();
    }

    private R executeScenario(Scenario<P, R> scenario, P params) {
        // For a UIScenario the return value of execute is ignored, and the result comes only from
        // complete.
        return scenario instanceof UIScenario ? executeSynced((UIScenario<P, R>) scenario, params) : scenario.execute(params);
    }

    @SuppressWarnings("unchecked")
    public R executeSynced(UIScenario<P, R> scenario, P params) {
        scenario.execute(params);
        return resultAwaiter.waitFor();
    }

    void markAsFinished() {
        this.isFinished = true;
    }

    public T getScenario() {
        return scenario;
    }

    static <T extends ModeScenario> ScenarioExecution<T, Void, Void> prepareMode(T scenarioByType) {
        // Mode executions carry no params and no handler, so their errors always go to the
        // scenario itself.
        return new ScenarioExecution<>(scenarioByType, null, null);
    }

    static <T extends Scenario<P, R>, P, R> ScenarioExecution<T, P, R> prepare(T scenarioByType, P params, Consumer<ScenarioException> errorHandler) {

        return new ScenarioExecution<>(scenarioByType, params, errorHandler);
    }

    boolean isFinished() {
        return isFinished;
    }

    @Override
    public String toString() {
        return "Execution of " + ClassUtils.getShortClassName(scenario.getClass());
    }

    private void completeVoid() {
        complete(null);
    }

    public void complete(R result) {
        resultAwaiter.set(result);
    }

    void resume(ScenarioException e) {
        // Does nothing for scenarios that are not ResumeScenario.
        if (!(scenario instanceof ResumeScenario)) {
            return;
        }
        if (e == null) {
            log.info("{} resumed. {}", this, Thread.currentThread().getName());
            ((ResumeScenario) scenario).onResume();
        } else {
            // With an error, the scenario first handles it and then resumes. If either throws
            // ScenarioException, the awaiter is completed with null, ending any pending wait.
            try {
                log.info("{} resumed by {} with error", this, Thread.currentThread().getName(), e);
                scenario.onFinishWithError(e);
                ((ResumeScenario) scenario).onResume();
            } catch (ScenarioException se) {
                log.error("Error on resume {}", scenario, e);
                completeVoid();
            }
        }
    }

    void deactivate() {
        // Only mode scenarios react to deactivation.
        if (scenario instanceof ModeScenario) {
            log.info("{} deactivated. {}", this, Thread.currentThread().getName());
            ((ModeScenario) scenario).onDeactivateMode();
        }
    }

    String getThreadName() {
        return threadName;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        ScenarioExecution<?, ?, ?> that = (ScenarioExecution<?, ?, ?>) o;
        // Params, handler and state are ignored, so two executions of the same scenario are equal.
        return scenario.equals(that.scenario);
    }

    @Override
    public int hashCode() {
        return scenario.hashCode();
    }

    @Override
    public boolean test(ScenarioExecution scenarioExecution) {
        return equals(scenarioExecution);
    }
}
