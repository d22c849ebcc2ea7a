/*
 * Deletes cashiers found by tab number through the user service, which a constructor callback sets
 * once the bean is available. Each task yields one result, in input order.
 */
package ru.cynelin.start.server.hub.taskprocessor;

import java.util.ArrayList;
import java.util.List;

import ru.vallera.viki.dependencies.VikiBundleManager;
import ru.vallera.viki.user.UserInfo;
import ru.vallera.viki.user.VikiUserService;
import ru.cynelin.start.server.DefaultServerMapper;
import ru.cynelin.start.server.hub.task.DeleteCashierTaskData;
import ru.cynelin.start.server.hub.task.Task;
import ru.cynelin.start.server.hub.task.TaskResult;

public class DeleteCashierTaskProcessor implements TaskProcessor {

  private VikiUserService userService;

  public DeleteCashierTaskProcessor() {
    VikiBundleManager.getBeanWhenAvailable(VikiUserService.class, vikiUserService -> this.userService = vikiUserService);
  }

  @Override
  public final List<TaskResult> process(List<Task> tasks) {
    List<TaskResult> result = new ArrayList<>();
    tasks.forEach(t -> {
      try {
        DeleteCashierTaskData data = DefaultServerMapper.getInstance().createAnyData(t.getData(), DeleteCashierTaskData.class);
        UserInfo userInfo = userService.findUserInfoByTabNumber(data.getTabNumber());
        // A tab number with no matching user is still reported as success, so repeating a delete
        // task does not fail.
        if (userInfo != null) {
          userService.deleteUser(userInfo);
        }
        result.add(TaskResult.success(t));
      } catch (Exception e) {
        result.add(TaskResult.error(t, e));
      }
    });
    return result;
  }
}
