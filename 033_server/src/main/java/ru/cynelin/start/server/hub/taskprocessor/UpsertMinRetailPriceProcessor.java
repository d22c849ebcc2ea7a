/*
 * Upserts minimum retail price data into the catalog service one task at a time, so one failing
 * task never stops the others. Each task's data is deserialized into a MinRetailPriceMeta and
 * passed to upsertMinRetailPriceData. Any exception, including a deserialization failure or a
 * not-yet-set service, yields an error result for that task only.
 */
package ru.cynelin.start.server.hub.taskprocessor;

import java.util.ArrayList;
import java.util.List;

import ru.vallera.pos.kabinet.MinRetailPriceMeta;
import ru.vallera.pos.start.catalog.StartCatalogService;
import ru.vallera.viki.dependencies.VikiBundleManager;
import ru.cynelin.start.server.DefaultServerMapper;
import ru.cynelin.start.server.hub.task.Task;
import ru.cynelin.start.server.hub.task.TaskResult;

public class UpsertMinRetailPriceProcessor implements TaskProcessor {
    private StartCatalogService catalogService;

    public UpsertMinRetailPriceProcessor() {
        // catalogService is null until this callback runs. Until then every task fails through the
        // catch in process.
        VikiBundleManager.getBeanWhenAvailable(StartCatalogService.class, sc -> catalogService = sc);
    }

    @Override
    public final List<TaskResult> process(List<Task> tasks) {
        List<TaskResult> result = new ArrayList<>();

        tasks.forEach(task -> {
            try {
                catalogService.upsertMinRetailPriceData(
                        DefaultServerMapper.getInstance().createAnyData(task.getData(), MinRetailPriceMeta.class));
                result.add(TaskResult.success(task));
            } catch (Exception e) {
                // Only the exception message is kept, and it can be null for exceptions created
                // without one.
                result.add(TaskResult.error(task, e.getMessage()));
            }
        });

        return result;
    }
}
