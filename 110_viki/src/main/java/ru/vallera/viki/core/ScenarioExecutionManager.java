/*
 * Runs scenarios through one static instance that keeps a stack of executions, with the newest at
 * the head. Scenario objects come from the loader's map, keyed by scenario interface. The static
 * execute methods wrap a scenario and its parameters in an execution, push it and run it. When it
 * ends, it is popped, the one beneath resumes, and lower entries already marked finished are
 * purged. A mode switch unlocks every event lock and empties the whole stack, deactivating each
 * entry, before it pushes the new mode. While a panic scenario is on top, mode switches are
 * refused and only scenarios that fit its Use fields may run.
 */
package ru.vallera.viki.core;

import java.util.Deque;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedDeque;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import org.apache.commons.lang3.ClassUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.vallera.viki.core.base.ModeScenario;
import ru.vallera.viki.core.base.Scenario;
import ru.vallera.viki.core.base.ScenarioException;
import ru.vallera.viki.core.scenarios.common.PanicScenario;

public class ScenarioExecutionManager
{

  private static final Logger log = LoggerFactory.getLogger(ScenarioExecutionManager.class);

  /**
   * Created when the class loads; the constructor calls ScenarioLoader.getScenarios, so
   * ScenarioLoader.load must have been called first, and initialization waits until scenario
   * loading ends.
   */
  private static final ScenarioExecutionManager instance = new ScenarioExecutionManager();

  /**
   * Keyed by scenario interface class; each value is the single instance implementing it, shared
   * by every caller.
   */
  @Deprecated
  private final Map<Class, Scenario> scenarios;
  /**
   * Pushes and pops both work at the head, so the deque acts as a stack whose head is the current
   * execution.
   */
  private final Deque<ScenarioExecution> executionStack;
  /**
   * One lock per scenario class, created on demand by getLockForScenario; every mode switch
   * unlocks all of them.
   */
  private final Map<Class<? extends Scenario>, EventLock> scenarioLocks;


  public ScenarioExecutionManager()
  {
    this.executionStack = new ConcurrentLinkedDeque<>();
    this.scenarioLocks = new ConcurrentHashMap<>();
    scenarios = ScenarioLoader.getScenarios();
  }

  /**
   * Only for scenarios that take no parameters; one that reports it requires them makes this throw
   * ScenarioException. It runs with no error handler.
   */
  public static <T extends Scenario<P, R>, P, R> Optional<R> execute(Class<T> scenarioClass)
  {
    T scenario = instance.getVoidParametersScenarioByType(scenarioClass);

    return instance.executeScenario(scenario, null, null);
  }

  public static <T extends Scenario<P, R>, P, R> Optional<R> execute(T scenario, P params, Consumer<ScenarioException> errorHandler)
  {
    return instance.executeScenario(scenario, params, errorHandler);
  }

  /**
   * An unknown class throws ScenarioException before anything is pushed.
   */
  public static <T extends Scenario<P, R>, P, R> Optional<R> execute(Class<T> scenarioClass, P params, Consumer<ScenarioException> errorHandler)
  {
    T scenario = instance.getScenarioByType(scenarioClass);

    return instance.executeScenario(scenario, params, errorHandler);
  }

  public static <T extends ModeScenario> T getModeScenario(Class<T> scenarioClass)
  {
    return instance.getScenarioByType(scenarioClass);
  }

  /**
   * Unlike the other lookups, an unregistered class gives an empty Optional instead of an
   * exception.
   */
  public static <T extends Scenario> Optional<T> getScenario(Class<T> scenarioClass)
  {
    return Optional.ofNullable((T) instance.scenarios.get(scenarioClass));
  }

  private <T extends Scenario<P, R>, P, R> Optional<R> executeScenario(T scenario, P params, Consumer<ScenarioException> errorHandler)
  {
    ScenarioExecution<T, P, R> execution = ScenarioExecution.prepare(scenario, params, errorHandler);

    return execute(execution);
  }

  public static <T extends ModeScenario> void switchMode(Class<T> scenario)
  {
    T scenarioByType = instance.getScenarioByType(scenario);

    switchMode(scenarioByType);
  }

  public static <T extends ModeScenario> void switchMode(T scenario)
  {
    ScenarioExecution<T, Void, Void> execution = ScenarioExecution.prepareMode(scenario);

    instance.switchMode(execution);
  }

  /**
   * A non-mode scenario just runs on top of the current stack. For a mode scenario, the switch
   * happens only when an execution of the current top scenario is found on the stack.
   */
  public static <T extends Scenario> void callFromMenu(Class<T> scenarioClass)
  {
    T scenario = instance.getScenarioByType(scenarioClass);
    if (!(scenario instanceof ModeScenario))
    {
      instance.execute(ScenarioExecution.prepare(scenario, null, null));
      return;
    }
    Optional<ScenarioExecution> execution = getCurrentScenario().flatMap(s -> instance.executionStack.stream()
        .filter(scenarioExecution -> scenarioExecution.getScenario().equals(s))
        .findAny());

    execution.ifPresent(modeScenarioExecution -> {
      instance.switchMode(ScenarioExecution.prepareMode((ModeScenario) scenario));
      // Completed with null only after the switch has already emptied the stack.
      modeScenarioExecution.complete(null);
    });
  }

  /**
   * Deactivates the given execution, then polls and deactivates the next head, repeating until the
   * stack is empty; recursion depth equals the stack size.
   */
  private <T extends Scenario<P, R>, P, R> void deactivate(ScenarioExecution<T, P, R> execution)
  {
    if (execution != null)
    {
      execution.deactivate();
      deactivate(executionStack.poll());
    }
  }

  private <T extends ModeScenario> void switchMode(ScenarioExecution<T, Void, Void> execution)
  {
    if (isCurrentPanicScenario())
    {
      log.error("Unable to switch mode in panic mode");
      return;
    }

    // Event locks are released before the old stack is torn down.
    scenarioLocks.forEach((scenario, eventLock) -> eventLock.unlockIfLocked());
    // Empties the whole stack, deactivating entries from the top down.
    deactivate(instance.executionStack.poll());
    startExecution(execution);
    // No tryToFinish follows, so the mode execution stays on the stack as its base until the next
    // switch or clearStack.
    execution.execute();
  }

  private <T extends Scenario<P, R>, P, R> Optional<R> execute(ScenarioExecution<T, P, R> execution)
  {
    // In panic mode a scenario runs only if its class fits a Use field of the panic scenario. For
    // example, a Use field of type X lets an X implementation through, while anything else gets an
    // empty result.
    if (isCurrentPanicScenario() && ScenarioLoader.inNotSubScenario(execution.getScenario(), getCurrentScenario().orElse(null)))
    {
      log.error("{} unable to execute in panic mode", execution.getScenario());
      return Optional.empty();
    }

    // If this execution is already on the stack, startExecution logs and skips the push, but the
    // execution still runs below.
    startExecution(execution);
    try
    {
      Optional<R> result = execution.execute();
      // Finishing happens on both paths. The exception is passed on so the execution beneath
      // resumes with it, and it is then rethrown to the caller.
      tryToFinish(execution, null);
      return result;
          } catch (ScenarioException e)
          {
      tryToFinish(execution, e);
      throw e;
          }
      }

  private Boolean isCurrentPanicScenario()
  {
    return getCurrentScenario()
        .map(scenario -> scenario instanceof PanicScenario)
        .orElse(false);
  }

  /**
   * An execution on top is popped, the one beneath resumes with the error (null on success), and
   * finished entries are purged. A deeper one is only marked finished and is removed later.
   * Example: A(top), B(finished), C; finishing A pops A and resumes B, then the purge pops B and
   * resumes C.
   */
  private <T extends Scenario<P, R>, P, R> void tryToFinish(ScenarioExecution<T, P, R> execution, ScenarioException e)
  {
    if (executionStack.peek() == execution)
    {
      executionStack.poll();
      if (executionStack.peek() != null)
      {
        executionStack.peek().resume(e);
      }
      collapseFinishedScenarios(e);
    } else if (executionStack.contains(execution))
    {
      execution.markAsFinished();
      log.info("{} complete (is marked as waiting for finish) ", execution);
    }
    printCurrentStack();
    EventManager.onScenarioStackChanged();
  }

  /**
   * Stops at the first unfinished entry or when the stack is empty.
   */
  private void collapseFinishedScenarios(ScenarioException e)
  {
    Optional.ofNullable(executionStack.peek()).ifPresent(scenario -> {
      if (scenario.isFinished())
      {
        log.info("{} is purged", scenario);
        executionStack.poll();
        Optional.ofNullable(executionStack.peek()).ifPresent(scenarioExecution -> scenarioExecution.resume(e));
        collapseFinishedScenarios(e);
      }
    });
  }

  /**
   * Synchronized so that the containment check and the push happen as one step for concurrent
   * callers; an execution already on the stack is not pushed twice.
   */
  private synchronized <T extends Scenario<P, R>, P, R> void startExecution(ScenarioExecution<T, P, R> nextExecution)
  {
    ScenarioExecution currentExecution = executionStack.peekFirst();
    if (currentExecution != null && executionStack.contains(nextExecution))
    {
      log.warn("Scenario {} is already executing. Can't run scenario twice",
               nextExecution.getScenario().getClass());
      return;
    }
    executionStack.offerFirst(nextExecution);
    printCurrentStack();
    EventManager.onScenarioStackChanged();
  }

  @Deprecated
  private <T extends Scenario> T getVoidParametersScenarioByType(Class<T> scenarioClass)
  {
    T scenario = getScenarioByType(scenarioClass);
    if (scenario.requireParams())
    {
      throw new ScenarioException("Scenario " + scenario.getClass() + " requires parameters for execution");
    }
    return scenario;
  }

  @Deprecated
  private <T extends Scenario> T getScenarioByType(Class<T> scenarioClass)
  {
    T scenario = (T) scenarios.get(scenarioClass);
    if (scenario == null)
      throw new ScenarioException("No implementations of scenario " + scenarioClass.getName() + " found");
    return scenario;
  }

  /**
   * Empty when nothing is on the stack.
   */
  public static Optional<Scenario<?, ?>> getCurrentScenario()
  {
    return Optional.ofNullable(instance.executionStack.peekFirst()).map(execution -> (Scenario<?, ?>) execution.getScenario());
  }

  /**
   * True while the scenario has an execution on the stack that is not finished.
   */
  public static boolean isScenarioActive(Scenario<?, ?> scenario)
  {
    return instance.executionStack.stream().anyMatch(execution -> execution.getScenario() == scenario && !execution.isFinished());
  }

  /**
   * Completes every execution on the stack and empties it, deactivating modes on the way.
   */
  public static void clearStack()
  {
    instance.executionStack.forEach(execution -> execution.complete(null));
    instance.deactivate(instance.executionStack.poll());
    EventManager.onScenarioStackChanged();
  }

  public static <T extends Scenario> boolean isScenarioExists(Class<T> scenario)
  {
    // Matches by class, so any implementation or subclass of the given type counts, finished or
    // not.
    return instance.executionStack.stream().anyMatch(s -> scenario.isAssignableFrom(s.getScenario().getClass()));
  }

  public static Optional<ScenarioExecution> getCurrentExecution()
  {
    return Optional.ofNullable(instance.executionStack.peekFirst());
  }

  private void printCurrentStack()
  {
    log.debug("Current stack: \n\n{}\n",
              executionStack.stream()
                  .map(execution ->
                  {
                    // One line per execution, top to bottom: a FIN marker padded to three
                    // characters, the short class name padded to 50, then the thread name.
                    return StringUtils.leftPad(execution.isFinished() ? "FIN" : "", 3) + " " +
                           StringUtils.rightPad(ClassUtils.getShortClassName(execution.getScenario().getClass()), 50) +
                           execution.getThreadName();
                  })
                  .collect(Collectors.joining("\n")));
  }

  /**
   * Completes an execution whose scenario equals the given one, at any depth; nothing happens if
   * none is on the stack.
   */
  public static <R> void complete(Scenario scenario, R result)
  {
    instance.executionStack.stream()
        .filter(execution -> execution.getScenario().equals(scenario))
        .findAny()
        .ifPresent(scenarioExecution -> scenarioExecution.complete(result));
  }

  public static boolean isAvailableToDisplay(Class<? extends Scenario> menuScenario)
  {
    // An unregistered class is reported as not displayable instead of throwing.
    if (instance.scenarios.containsKey(menuScenario))
    {
      Scenario scenario = instance.getScenarioByType(menuScenario);
      return scenario.isAvailableToDisplay();
    }

    return false;
  }

  public static ForbiddenStateResult isAvailable(Class<? extends Scenario> menuScenario)
  {
    if (instance.scenarios.containsKey(menuScenario))
    {
      Scenario scenario = instance.getScenarioByType(menuScenario);
      return scenario.isAvailableNow();
    }

    // Unknown classes get a not-available result with a fixed message rather than an exception.
    return ForbiddenStateResult.notAvailable("Сценарий не найден");
  }

  static EventLock getLockForScenario(Class<? extends Scenario> scenarioClass)
  {
    // The lock is built from the scenario class on first request; later calls return the same
    // lock.
    return instance.scenarioLocks.computeIfAbsent(scenarioClass, EventLock::new);
  }

  /**
   * Does nothing on an empty stack.
   */
  public static void completeCurrentScenario()
  {
    ScenarioExecutionManager.getCurrentScenario()
        .ifPresent(scenario -> ScenarioExecutionManager.complete(scenario,
                                                                 null));
  }
}
