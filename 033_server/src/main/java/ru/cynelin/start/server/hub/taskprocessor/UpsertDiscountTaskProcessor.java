/*
 * Imports the discounts carried by a batch of tasks into the catalog service with a single call,
 * and returns one result per task. Each task's data is deserialized into a DiscountMeta and
 * converted to a StartDiscountActionVO. A task whose data fails to deserialize gets an error
 * result at once. All converted tasks then succeed or fail together, depending on the batch
 * import.
 */
package ru.cynelin.start.server.hub.taskprocessor;

import com.fasterxml.jackson.core.JsonProcessingException;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import ru.vallera.pos.start.catalog.StartCatalogService;
import ru.vallera.pos.start.loyal.StartDiscountActionVO;
import ru.vallera.viki.dependencies.VikiBundleManager;
import ru.cynelin.start.server.DefaultServerMapper;
import ru.cynelin.start.server.hub.domain.discount.DiscountDataFactory;
import ru.cynelin.start.server.hub.domain.discount.DiscountMeta;
import ru.cynelin.start.server.hub.task.Task;
import ru.cynelin.start.server.hub.task.TaskResult;

public class UpsertDiscountTaskProcessor implements TaskProcessor {
    private StartCatalogService catalogService;

    public UpsertDiscountTaskProcessor() {
        // The field stays null until this callback runs. A process call before then throws
        // NullPointerException at the import, and the catch turns that into an error for every
        // parsed task.
        VikiBundleManager.getBeanWhenAvailable(StartCatalogService.class, sc -> catalogService = sc);
    }

    @Override
    public final List<TaskResult> process(List<Task> tasks) {
        List<TaskResult> result = new ArrayList<>();

        // LinkedHashMap keeps the input order, so success results follow the task order. Parse
        // errors were already added ahead of them.
        Map<Task, StartDiscountActionVO> tasksWithDiscounts = new LinkedHashMap<>();
        tasks.forEach(t -> {
            try {
                DiscountMeta meta = DefaultServerMapper.getInstance().createAnyData(t.getData(), DiscountMeta.class);
                tasksWithDiscounts.put(t, DiscountDataFactory.getInstance().createActionFromDiscount(meta));
            } catch (JsonProcessingException e) {
                result.add(TaskResult.error(t, e));
            }
        });

        try {
            // Copying the values into a HashSet drops equal discount actions, so duplicates from
            // different tasks are imported once. Each of those tasks is still reported as a
            // success.
            catalogService.importKabinetDiscounts(new HashSet<>(tasksWithDiscounts.values()));
            tasksWithDiscounts.forEach((k, v) -> result.add(TaskResult.success(k)));


        } catch (Exception e) {
            // Any failure of the batch import is attributed to every parsed task with the same
            // exception.
            tasksWithDiscounts.forEach((k, v) -> result.add(TaskResult.error(k, e)));
        }

        return result;
    }
}
