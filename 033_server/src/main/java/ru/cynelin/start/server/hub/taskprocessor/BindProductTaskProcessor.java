/*
 * Stores a remote id against a local item id in the catalog for each bind-product task, and
 * returns one result per task in input order. The catalog service is set by a callback registered
 * in the constructor, and process reads it for every task.
 */
package ru.cynelin.start.server.hub.taskprocessor;

import com.fasterxml.jackson.core.JsonProcessingException;

import java.util.ArrayList;
import java.util.List;

import ru.vallera.pos.start.catalog.StartCatalogService;
import ru.vallera.viki.dependencies.VikiBundleManager;
import ru.cynelin.start.server.DefaultServerMapper;
import ru.cynelin.start.server.hub.task.BindProductTaskData;
import ru.cynelin.start.server.hub.task.Task;
import ru.cynelin.start.server.hub.task.TaskResult;

public class BindProductTaskProcessor implements TaskProcessor {

  private StartCatalogService catalogService;

  public BindProductTaskProcessor() {
    VikiBundleManager.getWhenAvailable(StartCatalogService.class, it -> this.catalogService = it);
  }

  @Override
  public final List<TaskResult> process(List<Task> tasks) {
    List<TaskResult> result = new ArrayList<>();
    tasks.forEach(t -> {
      try {
        BindProductTaskData data = DefaultServerMapper.getInstance().createAnyData(t.getData(), BindProductTaskData.class);
        // A false return becomes a warning rather than an error, so the task is still reported but
        // flagged.
        if (this.catalogService.updateProductRemoteId(data.getItemId(), data.getRemId())) {
          result.add(TaskResult.success(t));
        } else {
          result.add(TaskResult.warning(t, "Couldn't update remoteId"));
        }
      } catch (JsonProcessingException e) {
        result.add(TaskResult.error(t, e));
      }
    });
    return result;
  }
}
