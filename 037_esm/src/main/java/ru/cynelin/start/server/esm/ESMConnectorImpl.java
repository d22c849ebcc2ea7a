/*
 * Queries a local service's state to decide whether the module is available, and sends mark-code
 * check requests through ESMServerHelper. Each response becomes a CISInfo, null or a
 * CRPTException, and the helper's report data is attached to each CISInfo or exception built here.
 * isAvailable only returns the flag that getServiceState last set, so start or getServiceState
 * must run first for it to be true. The mark-code check flag is read from and written to
 * ESMSettings.
 */
package ru.cynelin.start.server.esm;

import java.util.UUID;

import org.apache.commons.lang3.SystemUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.vallera.pos.CashException;
import ru.vallera.pos.settings.SettingsManager;
import ru.vallera.pos.start.CRPTProductGroup;
import ru.vallera.pos.start.DeviceInfo;
import ru.cynelin.server.exceptions.CRPTException;
import ru.cynelin.start.ProductInfo;
import ru.cynelin.start.StartProductInfo;
import ru.cynelin.start.server.esm.domain.ClientInfo;
import ru.cynelin.start.server.esm.domain.CodesCheckRequest;
import ru.cynelin.start.server.esm.domain.CodesCheckResponse;
import ru.cynelin.start.server.esm.settings.ESMSettings;
import ru.cynelin.start.server.hub.domain.CISInfo;
import ru.cynelin.start.services.WindowsDaemonUtils;
import ru.cynelin.start.services.commandline.CommandLine;
import ru.cynelin.start.services.comproxy.ServiceState;

public class ESMConnectorImpl implements ESMConnector {

  public static final String ESM_SERVICE_NAME = "esm-cm-%";

  private final Logger log = LoggerFactory.getLogger(getClass());

  private final ESMServerHelper helper;
  private final ESMSettings settings;
  private final CommandLine commandLine;
  /**
   * Stays false until getServiceState sees RUNNING; on Linux it is never set, because that method
   * returns early.
   */
  private boolean available = false;

  private final ProductInfo product = StartProductInfo.getInstance();

  /**
   * The mapper is used only by the helper. The helper loads ESMSettings through the same
   * SettingsManager call as this class.
   */
  public ESMConnectorImpl(CommandLine commandLine) {
    this.commandLine = commandLine;
    ESMServerMapper mapper = new ESMServerMapper();
    helper = new ESMServerHelper(mapper);
    settings = SettingsManager.getSettings(ESMSettings.class);
  }

  @Override
  public void start() throws CashException {
    // Called only for its side effect on the available flag; the returned state is discarded.
    getServiceState();
  }

  @Override
  public ServiceState getServiceState() {
    // No service query is made on Linux, so the state is reported as UNKNOWN and the available
    // flag is left unchanged.
    if (SystemUtils.IS_OS_LINUX) {
      return ServiceState.UNKNOWN;
    }
    // Looks up the service state by name through the command line; any state other than RUNNING
    // marks the module unavailable.
    ServiceState serviceState = WindowsDaemonUtils.getState(commandLine, ESM_SERVICE_NAME).getServiceState();
    available = serviceState == ServiceState.RUNNING;
    return serviceState;
  }

  @Override
  public boolean isAvailable() {
    return available;
  }

  @Override
  public boolean isCheckMarkCodes() {
    return settings.isCheckMarkCodes();
  }

  @Override
  public void setCheckMarkCodes(boolean checkMarkCodes) {
    settings.setCheckMarkCodes(checkMarkCodes);
  }

  @Override
  public CISInfo cisInfo(String cis, CRPTProductGroup type) throws CRPTException {
    // A new random UUID is generated for every request, so no two calls share that identifier.
    ClientInfo clientInfo = new ClientInfo(DeviceInfo.getInfo().getModelName(), product.getShortVersionWithProductName(), UUID.randomUUID().toString(), "YOUR_ESM_CLIENT_KEY");
    // Report data is initialised before the request, so the getReportData calls below can return
    // it.
    helper.initReportData("Запрос информации по коду маркировки");
    CodesCheckResponse cisInfo =
        helper.postRequestForObject(new CodesCheckRequest(cis, clientInfo));
    // Error code 203 yields null with no report data, unlike every other outcome here.
    if (cisInfo.getErrorCode() == 203) {
      return null;
    }
    // The helper's status check lets HTTP 514 through, so the body reaches this point and becomes
    // a CISInfo carrying the message instead of an exception.
    if (cisInfo.getErrorCode() == 514) { // Товар недоступен к продаже
      return new CISInfo(cis, type, "Товар недоступен к продаже").setReportData(helper.getReportData());
    }
    // Any other non-zero code is thrown with the server's own description.
    if (cisInfo.getErrorCode() != 0) {
      throw new CRPTException(cisInfo.getErrorDescription()).setReportData(helper.getReportData());
    }
    if (cisInfo.getCodesResponse().getCodesResponse().isEmpty()) {
      throw new CRPTException("Получен пустой ответ").setReportData(helper.getReportData());
    }
    // Only the first entry of the response list is used; an empty list has already been rejected
    // above.
    CISInfo result = new CISInfo(cisInfo.getCodesResponse().getCodesResponse().get(0), type);
    log.debug("Complete cis info for sale:\n{}", result);
    return result.setReportData(helper.getReportData());
  }
}
