/*
 * Sends HTTP requests to the module on top of CRPTLocalServerHelper, and overrides URL building,
 * body creation, status checking and header filtering. The base URL is read from ESMSettings. Both
 * public request methods turn every failure into a CRPTException and pass it through
 * saveExceptionToReport before rethrowing, so callers see one exception type with report data
 * recorded.
 */
package ru.cynelin.start.server.esm;

import com.mashape.unirest.http.HttpResponse;
import com.mashape.unirest.http.Unirest;
import com.mashape.unirest.request.HttpRequest;
import com.mashape.unirest.request.HttpRequestWithBody;
import com.mashape.unirest.request.body.RequestBodyEntity;

import java.io.IOException;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.eclipse.jetty.http.HttpStatus;

import ru.vallera.pos.settings.SettingsManager;
import ru.cynelin.domain.BaseRequest;
import ru.cynelin.localcrpt.CRPTLocalServerHelper;
import ru.cynelin.server.exceptions.BaseServerException;
import ru.cynelin.server.exceptions.CRPTException;
import ru.cynelin.server.exceptions.RefreshTokenException;
import ru.cynelin.start.server.MediaType;
import ru.cynelin.start.server.crpt.domain.BaseResponse;
import ru.cynelin.start.server.crpt.domain.NativeRequest;
import ru.cynelin.start.server.esm.settings.ESMSettings;
import ru.cynelin.start.server.exception.ServerUnavailableException;

public class ESMServerHelper extends CRPTLocalServerHelper {

  private final ESMSettings settings;

  public ESMServerHelper(ESMServerMapper mapper) {
    super(mapper);
    settings = SettingsManager.getSettings(ESMSettings.class);
  }

  /**
   * Builds a HEAD request carrying JSON UTF-8 Accept and Content-Type headers.
   */
  protected HttpRequest httpHeadRequest(String serviceUrl) {
    return Unirest.head(serviceUrl).header("Accept", MediaType.JSON_UTF_8.toString())
        .header("Content-Type", MediaType.JSON_UTF_8.toString());
  }

  /**
   * Read from settings on every call, so a changed base URL applies to the next request.
   */
  protected String getUrlToHost() {
    return settings.getBaseURL();
  }

  @Override
  protected <T, R extends BaseRequest<T>> String makeUrl(String serviceUrl, R body) {
    // A request URL that already starts with "http" (which also matches "https") is used as it is;
    // otherwise the base class joins it to the service URL.
    if (body.getUrl().startsWith("http")) {
      return body.getUrl();
    }
    return super.makeUrl(serviceUrl, body);
  }

  @Override
  protected <T, R extends BaseRequest<T>> RequestBodyEntity createBody(HttpRequestWithBody httpRequestWithBody,
                                                                       R body) {
    // A NativeRequest serializes its own body with the ESM mapper; other requests use the base
    // serialization.
    if (body instanceof NativeRequest) {
      return ((NativeRequest) body).getBody(getServerMapper().getMapper(), httpRequestWithBody);
    } else {
      return super.createBody(httpRequestWithBody, body);
    }
  }

  /**
   * A CRPTException is rethrown unchanged. A ServerUnavailableException keeps its HTTP status
   * under a fixed message with the true flag set. Any other exception keeps only its message. The
   * cast to T is unchecked.
   */
  public <T, R extends BaseRequest<T>> T postRequestForObject(R body) throws BaseServerException {
    try {
      return (T) super.postRequestForObjectNative(body);
    } catch (CRPTException ce) {
      throw saveExceptionToReport(ce);
    } catch (ServerUnavailableException se) {
      throw saveExceptionToReport(new CRPTException("Единый сервисный модуль недоступен",
          se.getHttpStatus(), true));
    } catch (Exception e) {
      throw saveExceptionToReport(new CRPTException(e.getMessage()));
    }
  }

  public <T, R extends BaseRequest<T>> T getRequestForObject(R body) throws BaseServerException {
    try {
      // Always targets the base URL from settings.
      return (T) getRequestForObject(getUrlToHost(), body);
    } catch (CRPTException ce) {
      throw saveExceptionToReport(ce);
    } catch (ServerUnavailableException se) {
      throw saveExceptionToReport(new CRPTException("Единый сервисный модуль недоступен",
          se.getHttpStatus(), true));
    } catch (Exception e) {
      throw saveExceptionToReport(new CRPTException(e.getMessage()));
    }
  }

  protected void checkHttpStatus(HttpResponse<String> response) {
    try {
      // Only non-2xx statuses other than 514 are errors; 514 passes so the connector can read the
      // error code from the body.
      if (!HttpStatus.isSuccess(response.getStatus()) && response.getStatus() != 514) {
        // 401 is thrown as a RefreshTokenException, a different type from the other statuses.
        if (response.getStatus() == 401) {
          throw new RefreshTokenException("Ошибка авторизации в Едином сервисном модуле\n"
              + "Проверьте выбранный сертификат в настройках");
        } else if (response.getStatus() == 403) {
          // Prefers the project's text for the status and falls back to the response's status text
          // if that is blank. Unlike the other branches, the true flag is not passed.
          throw new CRPTException(StringUtils.defaultIfBlank(
              ru.cynelin.start.server.exception.HttpStatus.getStatusText(response.getStatus()), response.getStatusText()),
              response.getStatus());
        } else if (response.getStatus() == 503) {
          throw new CRPTException("Единый сервисный модуль недоступен недоступен\n"
              + "Попробуйте позднее", response.getStatus(), true);
        } else {
          // Other error statuses are parsed as a BaseResponse; errorMessage is used, or
          // description if errorMessage is blank.
          BaseResponse errorResponse = getServerMapper().getMapper().readValue(response.getBody(), BaseResponse.class);
          throw new CRPTException(StringUtils.defaultIfBlank(errorResponse.getErrorMessage(), errorResponse.getDescription()),
              detectHttpStatus(errorResponse.getCode(), response.getStatus()), true);
        }
      }
    } catch (IOException e) {
      // If the error body cannot be parsed, the status text is used in the same way as for 403,
      // but with the true flag set.
      throw new CRPTException(StringUtils.defaultIfBlank(
          ru.cynelin.start.server.exception.HttpStatus.getStatusText(response.getStatus()), response.getStatusText()),
          response.getStatus(), true);
    }
  }

  private int detectHttpStatus(Integer code, int status) {
    try {
      // A code of 0 falls back to the HTTP status: code 0 with status 500 gives 500, and code 7
      // gives 7. A null code fails on unboxing, and the catch then returns the status.
      return code == 0 ? status : code;
    } catch (Exception e) {
      return status;
    }
  }

  /**
   * Accepts every header.
   */
  protected boolean filterHeader(Map.Entry<String, List<String>> entry) {
    return true;
  }
}
