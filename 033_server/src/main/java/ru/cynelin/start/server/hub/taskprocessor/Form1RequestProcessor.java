/*
 * Records Form 1 requests by inserting one request entity per task through the waybill DAO, which
 * a constructor callback takes from the EgaisBridge bean. Settings are obtained once in the
 * constructor and checked on every call.
 */
package ru.cynelin.start.server.hub.taskprocessor;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import ru.vallera.pos.egais.EgaisBridge;
import ru.vallera.pos.egais.form1.Form1RequestEntity;
import ru.vallera.pos.egais.waybill.WayBillActDAO;
import ru.vallera.pos.settings.EgaisSettings;
import ru.vallera.pos.settings.SettingsManager;
import ru.vallera.viki.dependencies.VikiBundleManager;
import ru.cynelin.start.server.DefaultServerMapper;
import ru.cynelin.start.server.hub.domain.Form1RequestMeta;
import ru.cynelin.start.server.hub.task.Task;
import ru.cynelin.start.server.hub.task.TaskResult;

public class Form1RequestProcessor implements TaskProcessor {

  private WayBillActDAO egaisDAO;
  private final EgaisSettings egaisSettings;

  public Form1RequestProcessor() {
    VikiBundleManager.getBeanWhenAvailable(EgaisBridge.class, obj -> egaisDAO = obj.getWaybillDAO());
    egaisSettings = SettingsManager.getSettings(EgaisSettings.class);
  }

  @Override
  public List<TaskResult> process(List<Task> tasks) {
    List<TaskResult> result = new ArrayList<>();
    // When isUTMOk reports false, no task is processed and every task gets the same error result.
    if (!egaisSettings.isUTMOk()) {
      return tasks.stream()
          .map(t -> TaskResult.error(t, "На кассе не установлен или не настроен УТМ"))
          .collect(Collectors.toList());
    }
    tasks.forEach(t -> {
      try {
        Form1RequestMeta form1Request = DefaultServerMapper.getInstance().createAnyData(t.getData(), Form1RequestMeta.class);
        // The record stores the task type name, task id and form number. A successful insert adds
        // nothing to the returned list, so the list holds only failed tasks.
        egaisDAO.insertForm1Request(new Form1RequestEntity(t.getType().name(), t.getTaskId(), form1Request.getForm1Number()));
      } catch (Exception e) {
        result.add(TaskResult.error(t, e));
      }
    });
    return result;
  }
}
