/*
 * Creates or updates a user account for each task from the cashier data in it, matched by tab
 * number. Each task gets its own success or error result, and a failure in one task does not stop
 * the others.
 */
package ru.cynelin.start.server.hub.taskprocessor;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Optional;

import ru.vallera.viki.dependencies.VikiBundleManager;
import ru.vallera.viki.user.UserInfo;
import ru.vallera.viki.user.VikiRight;
import ru.vallera.viki.user.VikiUserService;
import ru.cynelin.start.server.DefaultServerMapper;
import ru.cynelin.start.server.hub.domain.CashierMeta;
import ru.cynelin.start.server.hub.task.Task;
import ru.cynelin.start.server.hub.task.TaskResult;

public class UpsertCashierTaskProcessor implements TaskProcessor {

    private VikiUserService userService;

    public UpsertCashierTaskProcessor() {
        VikiBundleManager.getBeanWhenAvailable(VikiUserService.class, sc -> this.userService = sc);
    }

    @Override
    public final List<TaskResult> process(List<Task> tasks) {
        List<TaskResult> result = new ArrayList<>();
        tasks.forEach(task -> {
            try {
                CashierMeta cashierMeta = DefaultServerMapper.getInstance().createAnyData(task.getData(),
                        CashierMeta.class);
                // If no user has this tab number, a new UserInfo is created with only the tab
                // number set.
                UserInfo userInfo = Optional.ofNullable(userService.findUserInfoByTabNumber(cashierMeta.getTabNumber()))
                        .orElse(new UserInfo().setTabNum(cashierMeta.getTabNumber()));
                // Every field below is overwritten with the task's value, so null values in the
                // task replace existing data.
                userInfo.setName(cashierMeta.getName());
                userInfo.setInn(cashierMeta.getInn());
                userInfo.setHashedPin(cashierMeta.getPassword());
                userInfo.setCardNumber(cashierMeta.getCard());
                userInfo.setRights(cashierMeta.getPermissions());
                // Passes an empty VikiRight set as the second argument.
                userService.updateUser(userInfo, EnumSet.noneOf(VikiRight.class));
                result.add(TaskResult.success(task));
            } catch (Exception e) {
                // Only the exception message is kept in the result; the exception itself is
                // dropped.
                result.add(TaskResult.error(task, e.getMessage()));
            }
        });
        return result;
    }
}
