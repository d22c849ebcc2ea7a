/*
 * Deletes catalog products by remote id, one task at a time. The catalog service comes from a
 * callback registered in the constructor, and the returned list holds one result per task, in
 * input order.
 */
package ru.cynelin.start.server.hub.taskprocessor;

import java.util.ArrayList;
import java.util.List;

import ru.vallera.pos.start.catalog.StartCatalogService;
import ru.vallera.viki.dependencies.VikiBundleManager;
import ru.cynelin.start.server.DefaultServerMapper;
import ru.cynelin.start.server.hub.task.DeleteEntityTaskData;
import ru.cynelin.start.server.hub.task.Task;
import ru.cynelin.start.server.hub.task.TaskResult;

public class DeleteProductTaskProcessor implements TaskProcessor {
  private StartCatalogService catalogService;

  public DeleteProductTaskProcessor() {
    VikiBundleManager.getBeanWhenAvailable(StartCatalogService.class, sc -> this.catalogService = sc);
  }

  @Override
  public final List<TaskResult> process(List<Task> tasks) {
    List<TaskResult> result = new ArrayList<>();
    tasks.forEach(t -> {
      try {
        DeleteEntityTaskData data = DefaultServerMapper.getInstance().createAnyData(t.getData(), DeleteEntityTaskData.class);
        // Success is recorded only after this call returns normally; an exception skips the
        // success line.
        catalogService.deleteKabinetProduct(data.getRemId());
        result.add(TaskResult.success(t));
      } catch (Exception e) {
        result.add(TaskResult.error(t, e));
      }
    });
    return result;
  }

}
