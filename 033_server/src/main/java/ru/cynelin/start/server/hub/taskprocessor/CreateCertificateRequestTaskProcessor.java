/*
 * Builds a certificate signing request through Rutoken.INSTANCE for each task, after checking that
 * the INN in the requested distinguished name matches the shop INN from cash settings. Task data
 * is mapped into a distinguished-name map and an extensions map, which are flattened into
 * key/value arrays for the token call. The resulting request string is wrapped in a JSON object.
 * Every failure, including the INN checks, becomes an error result carrying the exception message,
 * so one bad task does not stop the others.
 */
package ru.cynelin.start.server.hub.taskprocessor;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Stream;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.vallera.pos.settings.CashSettings;
import ru.vallera.pos.settings.SettingsManager;
import ru.cynelin.rutoken.Rutoken;
import ru.cynelin.rutoken.RutokenException;
import ru.cynelin.start.server.DefaultServerMapper;
import ru.cynelin.start.server.hub.task.CreateCertificateRequestTaskData;
import ru.cynelin.start.server.hub.task.Task;
import ru.cynelin.start.server.hub.task.TaskResult;

public class CreateCertificateRequestTaskProcessor implements TaskProcessor {

  /**
   * Key of the distinguished-name entry whose value must equal the shop INN.
   */
  private static final String INN_OID = "1.2.643.3.131.1.1";

  public CreateCertificateRequestTaskProcessor() {}

  private final CashSettings settings = SettingsManager.getSettings(CashSettings.class);
  private static final Logger log = LoggerFactory.getLogger(CreateCertificateRequestTaskProcessor.class);

  @Override
  public List<TaskResult> process(List<Task> tasks) {
    List<TaskResult> result = new ArrayList<>();
    tasks.forEach(task -> {
      try {
        DefaultServerMapper mapper = DefaultServerMapper.getInstance();
        CreateCertificateRequestTaskData data = mapper.createAnyData(task.getData(), CreateCertificateRequestTaskData.class);
        if (StringUtils.isBlank(settings.getShopINN())) {
          throw new RutokenException("Невозможно создать запрос на сертификат, на кассе не заполнен ИНН");
        }
        // Leading zeros are stripped before the comparison, so "00123" matches a shop INN of
        // "123". An absent key yields null, which never equals the non-blank shop INN checked
        // above.
        String inn = StringUtils.stripStart(data.getDistinguishedName().getOrDefault(INN_OID, null), "0");
        if (!StringUtils.equals(settings.getShopINN(), inn)) {
          throw new RutokenException("Невозможно создать запрос на сертификат, указан некорректный ИНН");
        }
        // Each map is flattened into alternating key/value pairs in the map's iteration order, for
        // example {A=x, B=y} becomes [A, x, B, y].
        String[] dn = data.getDistinguishedName().entrySet().stream().flatMap(e -> Stream.of(e.getKey(), e.getValue())).toArray(String[]::new);
        String[] ext = data.getExtensions().entrySet().stream().flatMap(e -> Stream.of(e.getKey(), e.getValue())).toArray(String[]::new);
        String certificateRequest = Rutoken.INSTANCE.createCertificateRequest(dn, ext);
        result.add(TaskResult.success(task, mapper.getMapper().valueToTree(new CertificateRequestHolder(certificateRequest))));
      } catch (Exception e) {
        result.add(TaskResult.error(task, e.getMessage()));
        log.warn("Ошибка при создании запроса на сертификат", e);
      } catch (Throwable e) {
        result.add(TaskResult.error(task, e.getMessage()));
        log.error("Ошибка при создании запроса на сертификат", e);
      }
    });

    return result;
  }

  /**
   * valueToTree serializes this into an object with a single certificateRequest field.
   */
  private static class CertificateRequestHolder {
    @JsonProperty("certificateRequest")
    private String certificateRequest;

    CertificateRequestHolder(String certificateRequest) {
      this.certificateRequest = certificateRequest;
    }
  }
}
