/*
 * Imports the products carried by a batch of tasks into the catalog service in one call, and
 * reports a result per task. Tasks whose data cannot be deserialized into ProductMeta fail first.
 * The remaining metas are sent together, and each task is then judged by whether the returned list
 * holds an equal meta and whether its own meta has its error flag set. If the batch call throws,
 * every parsed task fails with that exception.
 */
package ru.cynelin.start.server.hub.taskprocessor;

import com.fasterxml.jackson.core.JsonProcessingException;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import ru.vallera.pos.kabinet.KabinetProductMeta;
import ru.vallera.pos.start.catalog.StartCatalogService;
import ru.vallera.viki.dependencies.VikiBundleManager;
import ru.cynelin.start.server.DefaultServerMapper;
import ru.cynelin.start.server.hub.domain.ProductMeta;
import ru.cynelin.start.server.hub.task.Task;
import ru.cynelin.start.server.hub.task.TaskResult;

public class UpsertProductTaskProcessor implements TaskProcessor {
    private StartCatalogService catalogService;

    public UpsertProductTaskProcessor() {
        // catalogService stays null until this callback runs. A process call before then fails
        // every parsed task through the catch at the end.
        VikiBundleManager.getWhenAvailable(StartCatalogService.class, sc -> catalogService = sc);
    }

    @Override
    public final List<TaskResult> process(List<Task> tasks) {
        List<TaskResult> result = new ArrayList<>();

        // The values are deserialized as ProductMeta, which the casts in the result loop rely on.
        Map<Task, KabinetProductMeta> tasksWithProducts = new LinkedHashMap<>();
        tasks.forEach(t -> {
            try {
                tasksWithProducts.put(t, DefaultServerMapper.getInstance().createAnyData(t.getData(), ProductMeta.class));
            } catch (JsonProcessingException e) {
                result.add(TaskResult.error(t, e));
            }
        });

        try {
            // The map's values view is passed directly, in task order. isError and getErrorMessage
            // are read afterwards from these same meta objects.
            List<KabinetProductMeta> importedProducts = catalogService.importKabinetProducts(tasksWithProducts.values());
            tasksWithProducts.forEach((k, v) -> {
                // A task succeeds only if the returned list contains an equal meta not marked with
                // an import error. Anything the service left out gets a generic error.
                if (importedProducts.contains(v) && !((ProductMeta) v).isError()) {
                    result.add(TaskResult.success(k));
                } else {
                    result.add(TaskResult.error(k, ((ProductMeta) v).isError() ? ((ProductMeta) v).getErrorMessage() : "Error on load product"));
                }
            });
        } catch (Exception e) {
            tasksWithProducts.forEach((k, v) -> result.add(TaskResult.error(k, e)));
        }

        return result;
    }
}
