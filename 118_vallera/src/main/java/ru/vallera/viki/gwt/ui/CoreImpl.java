/*
 * Core bridge between the UI client and the application: setters store handlers and settings in
 * named VikiValueAwaiter slots, and getters and fire methods read those slots with waitFor and
 * then return or run the value. The hardware button executor is a plain field, and exit stops the
 * launcher before deciding whether to end the JVM.
 */
package ru.vallera.viki.gwt.ui;

import java.time.Duration;

import ru.vallera.pos.settings.BrowserSettings;
import ru.vallera.pos.settings.SettingsManager;
import ru.vallera.viki.executors.VikiValueAwaiter;
import ru.vallera.viki.gwt.launcher.VikiGwtLauncher;
import ru.vallera.viki.gwt.core.client.eventsources.CoreEventSource;
import ru.vallera.viki.gwt.main.Core;
import ru.vallera.viki.gwt.main.HasEventSourceClientImpl;
import ru.vallera.viki.gwt.main.keyboard.LongPressExecutor;
import ru.vallera.viki.gwt.main.keyboard.keys.KeyEventHandler;
import ru.cynelin.start.StartProductInfo;

class CoreImpl extends HasEventSourceClientImpl<CoreEventSource> implements Core{

  /**
   * Plain field rather than an awaiter, so setHardwareButtonExecutor must run before either
   * hardware button fire method is called.
   */
  private LongPressExecutor hardwareButtonExecutor;

  private VikiValueAwaiter<Runnable> onShowScreensaver = new VikiValueAwaiter<>("onShowScreensaver");
  private VikiValueAwaiter<Runnable> onHideScreensaver = new VikiValueAwaiter<>("onHideScreensaver");
  private VikiValueAwaiter<Integer> timeoutAwaiter = new VikiValueAwaiter<>("timeoutAwaiter");
  private VikiValueAwaiter<Boolean> standaloneAwaiter = new VikiValueAwaiter<>("standaloneAwaiter");
  private VikiValueAwaiter<String> versionAwaiter = new VikiValueAwaiter<>("versionAwaiter");
  /**
   * The only awaiter given a second constructor argument.
   */
  private VikiValueAwaiter<String> logoAwaiter = new VikiValueAwaiter<>("logoAwaiter", "viki_logo");
  private VikiValueAwaiter<String> googleAnalyticsScriptAwaiter = new VikiValueAwaiter<>("googleAnalyticsScriptAwaiter");
  private VikiValueAwaiter<Runnable> shutdownHandler = new VikiValueAwaiter<>("shutdownHandler");
  private VikiValueAwaiter<KeyEventHandler> keyEventHandler = new VikiValueAwaiter<>("keyEventHandler");

  public int getIdleTimeout() {
    return timeoutAwaiter.waitFor();
  }
  
  public Boolean isStandalone() {
    return standaloneAwaiter.waitFor();
  }
  
  public String getVersion() {
    return versionAwaiter.waitFor();
  }
  
  public String getLogo() {
    return logoAwaiter.waitFor();
  }
  
  public String getGoogleAnalyticsScript() {
    return googleAnalyticsScriptAwaiter.waitFor();
  }

  public void fireShowScreensaver() {
    // Runs the handler supplied through setScreensaverHandlers; fireHideScreensaver does the same
    // for the hide handler.
    onShowScreensaver.waitFor().run();
  }

  public void fireHideScreensaver() {
    onHideScreensaver.waitFor().run();
  }

  public void fireHardwareButtonReleased() {
    hardwareButtonExecutor.onReleased();
  }

  public void fireHardwareButtonPressed() {
    hardwareButtonExecutor.onPressed();
  }
  
  public void fireKeySequence(String keySequence) {
    keyEventHandler.waitFor().onKeySequence(keySequence);
  }
  
  @Override
  public void setScreensaverHandlers(Duration timeout, Runnable onShowScreenSaver, Runnable onHideScreenSaver) {
    onShowScreensaver.set(onShowScreenSaver);
    onHideScreensaver.set(onHideScreenSaver);
    // The Duration is narrowed to int milliseconds, e.g. a 5 minute timeout gives 300000; values
    // above Integer.MAX_VALUE milliseconds do not fit an int.
    timeoutAwaiter.set((int) timeout.toMillis());
  }

  @Override
  public void setHardwareButtonExecutor(LongPressExecutor hardwareButtonExecutor) {
    this.hardwareButtonExecutor = hardwareButtonExecutor;
  }

  @Override
  public void exit(int exitCode){
    VikiGwtLauncher.stop(exitCode);
    // After the launcher stops, the process is exited with the same code only in embedded mode or
    // with a custom browser; otherwise the method simply returns.
    if (StartProductInfo.getInstance().isEmbedded() || SettingsManager.getSettings(BrowserSettings.class).isCustomBrowser()) {
      System.exit(exitCode);
    }
  }

  @Override
  public void setShutdownHandler(Runnable shutdownHandler) {
    this.shutdownHandler.set(shutdownHandler);
  }

  @Override
  public void setKeyEventHandler(KeyEventHandler kivKeyEventHandler) {
	this.keyEventHandler.set(kivKeyEventHandler);
  }

  @Override
  public void doShutdown() {
    // Runs the handler stored by setShutdownHandler.
    shutdownHandler.waitFor().run();
  }

  @Override
  public void setStandalone(boolean standalone, String version) {
    // The standalone flag and the version are set together, so isStandalone and getVersion are
    // both served by one call.
    standaloneAwaiter.set(standalone);
    versionAwaiter.set(version);
  }

  @Override
  public void setLogo(String logo) {
    logoAwaiter.set(logo);
  }

  @Override
  public void setGoogleAnalyticsScript(String javaScript) {
    googleAnalyticsScriptAwaiter.set(javaScript);
  }

  @Override
  public KeyEventHandler getKeyEventHandler() {
    // Returns the same handler that fireKeySequence forwards key sequences to.
    return this.keyEventHandler.waitFor();
  }
}
