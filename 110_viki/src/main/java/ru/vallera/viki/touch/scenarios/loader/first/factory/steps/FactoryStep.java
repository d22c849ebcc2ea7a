package ru.vallera.viki.touch.scenarios.loader.first.factory.steps;

import java.util.concurrent.CompletionStage;
import java.util.function.Function;

import ru.vallera.viki.gwt.entities.settings.BaseSettingsItem;

public interface FactoryStep extends Function<StepResult, CompletionStage<StepResult>> {

    /**
     * @return Название шага
     */
    String getName();

    /**
     * Выполняет действие шага
     *
     * @param result Текущий прогресс
     * @return Новый прогресс выполнения
     */
    StepResult action(StepResult result);

    /**
     * Выполняет действие шага в отдельном потоке
     *
     * @param result Текущий прогресс
     * @return Новый прогресс выполнения
     */
    CompletionStage<StepResult> supplyAsync(final StepResult result);
    /**
     * @return Класс графической части шага
     */
    BaseSettingsItem getProgress();

    /**
     * Проверяет по {@code result} должно ли выполняться действие на этом шаге
     *
     * @param previousStepResult Текущий прогресс
     * @return Доступен ли текущий шаг - {@code true}, иначе {@code false}
     */
    default boolean isAvailable(StepResult previousStepResult) {
        return true;
    }

    /**
     * @return Возможно ли пропустить шаг в случае ошибки
     */
    boolean isSkippable();
}
