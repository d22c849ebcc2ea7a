package ru.cynelin.start.server.hub.domain.discount;

import java.time.LocalDate;
import java.util.Collections;
import java.util.List;
import java.util.Optional;

import ru.cynelin.start.server.hub.domain.discount.condition.Condition;
import ru.cynelin.start.server.hub.domain.discount.result.Result;
import ru.cynelin.start.server.hub.domain.discount.targets.Target;
import ru.cynelin.start.server.hub.task.BaseTaskData;

/**
 * Discount description taken from a hub task. The class only reads its fields.
 */
public class DiscountMeta implements BaseTaskData {

    private static final long serialVersionUID = 827983737398111438L;

    //   Наименование скидки.
    private String name;
    //        Способ применения скидки: MANUAL – ручная (скидка из hub), AUTO – автоматическая (скидка из hub) 
    private DiscountMode mode;
    //        Где применяется скидка: POSITION - скидка на позицию
    private ApplyMode applyMode;
    //        Идентификатор скидки из кабинета.
    private String remId;
    //        Способ расчета и размер скидки: PERCENT - процентная скидка, SUM - абсолютное значение скидки, FIXSUM - новая цена
    private Result result;
    //        Дата начала действия скидки
    private LocalDate startOnDate;
    //        Дата окончания действия скидки.
    private LocalDate finishOnDate;

    /**
     * Defaults to an immutable empty list, so the getter does not return null.
     */
    private final List<Target> targets = Collections.emptyList();

    /**
     * Defaults to an immutable empty list, so the getter does not return null.
     */
    private final List<Condition> conditions = Collections.emptyList();

    public String getName() {
        return name;
    }

    public DiscountMode getMode() {
        return mode;
    }

    public String getRemId() {
        return remId;
    }

    public Result getResult() {
        return result;
    }

    public LocalDate getStartOnDate() {
        return startOnDate;
    }

    public LocalDate getFinishOnDate() {
        return finishOnDate;
    }

    public List<Target> getTargets() {
        return targets;
    }

    public List<Condition> getConditions() {
        return conditions;
    }

    public ApplyMode getApplyMode() {
        return applyMode;
    }

    /**
     * When applyMode is absent this returns defaultValue; otherwise it is true only for POSITION.
     * Manual discounts pass true and auto discounts pass false.
     */
    public boolean isPositional(boolean defaultValue) {
        return Optional
                .ofNullable(applyMode)
                .map(applyMode -> applyMode == ApplyMode.POSITION)
                .orElse(defaultValue);
    }
}
