/*
 * Base for one factory test step: it owns a progress item on the test page, an optional action and
 * a cached future, and it can run in two ways. applyAsync and supplyAsync start the action once on
 * the default async executor and cache that future. apply, called by the step chain, either waits
 * for the cached future or runs the action on the calling thread and caches that run. Outcomes set
 * the progress skin: success hides the item, a null result marks it skipped, and errors go to a
 * repeat scenario whose result, or else the previous result, continues the chain.
 */
package ru.vallera.viki.touch.scenarios.loader.first.factory.steps;

import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.ExecutionException;
import java.util.function.Function;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.vallera.viki.core.base.Scenario;
import ru.vallera.viki.core.scenarios.loader.first.factory.FactoryStepParams;
import ru.vallera.viki.core.scenarios.loader.first.factory.FactoryStepRepeatScenario;
import ru.vallera.viki.gwt.core.client.dto.UISkins;
import ru.vallera.viki.gwt.entities.settings.ProgressSettingsItem;

public abstract class AbstractStep implements FactoryStep {
	private static final Logger log = LoggerFactory.getLogger(AbstractStep.class);

	private String name;
	/**
	 * Once set it is returned or awaited by later calls, so the action runs at most once per step
	 * object.
	 */
	private CompletableFuture<StepResult> future;
	private ProgressSettingsItem progress;
	/**
	 * Assigned only by the constructors that take a scenario; an empty scenario result becomes
	 * null, which counts as a skipped step.
	 */
	private Function<StepResult, StepResult> action;

	public AbstractStep(String name) {
		this(name, name);
	}

	public AbstractStep(String name, String firstActionName) {
		this.name = name;
		// The title starts as the first action's prompt and is replaced by the step name on
		// completion; for example, the card step shows its swipe or scan prompt, then "Карта
		// доступа".
		progress = new ProgressSettingsItem(firstActionName, null);
		progress.setSkin(UISkins.IN_PROGRESS);
	}

	public AbstractStep(Scenario<StepResult, StepResult> scenario, String name, String firstActionName) {
		this(name, firstActionName);
		action = result -> scenario.runWith(result).orElse(null);
		// Steps that wait on a scenario show the user-action skin instead of in-progress.
		progress.setSkin(UISkins.USER_ACTION);
	}

	public AbstractStep(Scenario<StepResult, StepResult> scenario, String name) {
		this(scenario, name, name);
	}

	@Override
	public StepResult action(StepResult result) {
		// Records the step on the result before its action runs.
		result.setCurrentStep(this);
		return subAction(result);
	}

	public StepResult subAction(StepResult result) {
		return action.apply(result);
	}

	@Override
	public ProgressSettingsItem getProgress() {
		return progress;
	}

	@Override
	public boolean isSkippable() {
		return false;
	}

	/**
	 * A step that is not applicable passes the previous result through and caches nothing. The
	 * background run turns a null result into a fresh StepResult and rethrows errors, so the
	 * cached future fails and apply later receives the cause from get().
	 */
	public CompletionStage<StepResult> applyAsync(StepResult previousStepResult) {
		if (isNotApplicable(previousStepResult)) {
			return CompletableFuture.completedFuture(previousStepResult);
		}
		if (future == null) {
			future = CompletableFuture.completedFuture(previousStepResult)
					.thenApplyAsync(this::action)
					.handle((result, t) -> whenCompleteHandler(result, t, new StepResult()));
		}

		return future;
	}

	@Override
	public CompletionStage<StepResult> supplyAsync(StepResult testResult) {
		return applyAsync(testResult);
	}

	/**
	 * An error gives FAIL and a null result gives SKIP; both leave the item visible and return
	 * replacingResult. Otherwise the skin is SUCCESS, the item is hidden and the step's own result
	 * is returned.
	 */
	private StepResult whenComplete(StepResult result, Throwable t, StepResult replacingResult) {
		progress.setTitle(getName());
		if (t != null) {
			log.error("{} step complete with error", getName(), t);
			progress.setSkin(UISkins.FAIL);
			return replacingResult;
		}
		if (result == null) {
			log.info("{} step skipped", getName());
			progress.setSkin(UISkins.SKIP);
			return replacingResult;
		}
		log.info("{} step complete with result: {}", getName(), result);
		progress.setSkin(UISkins.SUCCESS);
		progress.visibleProperty().set(false);
		return result;
	}

	private boolean isNotApplicable(StepResult previousStepResult) {
		if (!isAvailable(previousStepResult)) {
			log.info("{} step is not applicable", getName());
			return true;
		}
		return false;
	}

	@Override
	public CompletionStage<StepResult> apply(StepResult previousStepResult) {
		if (isNotApplicable(previousStepResult)) {
			return CompletableFuture.completedFuture(previousStepResult);
		}
		log.info("{} step applied", getName());
		if (future != null) {
			progress.visibleProperty().set(true);
			try {
				StepResult stepResult = future.get();
				progress.visibleProperty().set(false);

				return CompletableFuture.completedFuture(mergeResult(previousStepResult, stepResult));
			} catch (InterruptedException e) { // NOSONAR
			} catch (ExecutionException e) {
				return CompletableFuture.completedFuture(handleError(previousStepResult, e.getCause()).orElse(previousStepResult));
			}
		} else {
			// No cached run: because the source future is already complete, the action runs on
			// this thread. A skipped step passes previousStepResult on, and an error goes through
			// the repeat scenario with previousStepResult as the fallback, instead of failing the
			// chain with the action's exception.
			future = CompletableFuture.completedFuture(previousStepResult)
					.whenComplete((result, throwable) -> progress.visibleProperty().set(true))
					.thenApply(this::action)
					.handle((result, t) -> {
						StepResult stepResult = whenComplete(result, t, previousStepResult);

						if (t == null) {
							return stepResult;
						} else {
							return handleError(previousStepResult, unWrapException(t)).orElse(previousStepResult);

						}
					});
		}

		return future;
	}

	private Optional<StepResult> handleError(StepResult previousStepResult, Throwable t) {
		Optional<StepResult> repeatResult;

		// A step that itself implements FactoryStepRepeatScenario runs as its own repeat scenario;
		// other steps execute it by class.
		if (this instanceof FactoryStepRepeatScenario) {
			repeatResult = Scenario.execute((FactoryStepRepeatScenario)this, new FactoryStepParams(previousStepResult, this, t));
		} else {
			repeatResult = Scenario.execute(FactoryStepRepeatScenario.class, new FactoryStepParams(previousStepResult, this, t));
		}
		// An empty result from the repeat scenario leaves the step failed; a present one counts as
		// success and hides the item.
		if (!repeatResult.isPresent()) {
			progress.setSkin(UISkins.FAIL);
		} else {
			progress.setSkin(UISkins.SUCCESS);
			progress.visibleProperty().set(false);
		}
		return repeatResult;
	}

	private StepResult whenCompleteHandler(StepResult result, Throwable t, StepResult previousStepResult) {
		// Rethrowing after the progress update makes the cached background future complete
		// exceptionally.
		RuntimeException unWrappedException = unWrapException(t);
		StepResult stepResult = whenComplete(result, unWrappedException, previousStepResult);
		if (unWrappedException != null)
			throw unWrappedException;
		return stepResult;
	}

	private RuntimeException unWrapException(Throwable t) {
		if (t == null)
			return null;

		// Peels only wrappers whose class is exactly RuntimeException or CompletionException. For
		// example, CompletionException(IllegalStateException) yields the IllegalStateException,
		// while a checked IOException at the bottom comes back wrapped in a new RuntimeException.
		if (t.getCause() != null && (t.getClass() == RuntimeException.class || t.getClass() == CompletionException.class))
			return unWrapException(t.getCause());

		if (t instanceof RuntimeException) {
			return (RuntimeException)t;
		} else {
			return new RuntimeException(t);
		}
	}

	/**
	 * By default the background result is dropped and the chain keeps the previous result.
	 */
	public StepResult mergeResult(StepResult previousStepResult, StepResult stepResult) {
		return previousStepResult;
	}

	@Override
	public final String getName() {
		return name;
	}
}
