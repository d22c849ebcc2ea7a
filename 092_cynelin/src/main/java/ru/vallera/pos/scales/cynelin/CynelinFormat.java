package ru.vallera.pos.scales.cynelin;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.vallera.pos.scales.massak.protocol100.MassaKProtocol100;
import ru.vallera.pos.scales.massak.protocol100.commands.request.Request;
import ru.vallera.pos.scales.massak.protocol100.commands.response.SetZeroResponse;
import ru.cynelin.semver.Version;

/**
 * Reuses the Massa-K protocol 100 exchange; only the name, provider id, logger and version differ
 * here.
 */
public class CynelinFormat extends MassaKProtocol100 {

  static private final Logger LOG = LoggerFactory.getLogger(CynelinFormat.class);
  /**
   * Fixed at 1.0.0 and returned by getVersion.
   */
  private final Version VERSION = Version.of(1, 0, 0);

  @Override
  public String getReadableName() {
    return "Дримкас Формат";
  }

  @Override
  public String getProvider() {
    return "cynelin_format";
  }

  @Override
  protected Logger getLog() {
    return LOG;
  }

  @Override
  public Version getVersion() {
    return VERSION;
  }

  public void setZero() {
    // The reply to SET_ZERO is built as a SetZeroResponse.
    sendRequest(Request.SET_ZERO, SetZeroResponse::new);
  }

}
