/*
 * Imports a certificate through Rutoken.INSTANCE for each task, logs every failure and reports one
 * result per task in input order.
 */
package ru.cynelin.start.server.hub.taskprocessor;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.cynelin.rutoken.Rutoken;
import ru.cynelin.rutoken.RutokenException;
import ru.cynelin.start.server.DefaultServerMapper;
import ru.cynelin.start.server.hub.task.ImportCertificateTaskData;
import ru.cynelin.start.server.hub.task.Task;
import ru.cynelin.start.server.hub.task.TaskResult;

public class ImportCertificateTaskProcessor implements TaskProcessor {

  private static final Logger log = LoggerFactory.getLogger(ImportCertificateTaskProcessor.class);

  @Override
  public List<TaskResult> process(List<Task> tasks) {
    List<TaskResult> result = new ArrayList<>();
    tasks.forEach(task -> {
      try {
        DefaultServerMapper mapper = DefaultServerMapper.getInstance();
        ImportCertificateTaskData data = mapper.createAnyData(task.getData(), ImportCertificateTaskData.class);
        // If the mapped data or its cert is null, null is passed to the token. Otherwise the cert
        // string is converted with String.getBytes, which uses the platform's default charset.
        Rutoken.INSTANCE.importCertificate(
            Optional.ofNullable(data)
                .map(ImportCertificateTaskData::getCert)
                .map(String::getBytes)
                .orElse(null));
        result.add(TaskResult.success(task));
      } catch (RutokenException e) {
        result.add(TaskResult.error(task, e.getMessage()));
        log.error("Ошибка при импорте сертификата", e);
      } catch (Exception e) {
        result.add(TaskResult.error(task, e));
        log.error("Ошибка при импорте сертификата", e);
      }
    });

    return result;
  }
}
