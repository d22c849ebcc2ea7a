/*
 * Starts the application. It picks a Browser from the factory and checks that the web-app deploy
 * directory exists. It then configures a Jetty web app, registers the main UI and the ready
 * listener with RegistratorImpl, and passes product and analytics data to the core manager.
 * Finally it starts Jetty and blocks in join. The browser is launched from Jetty's
 * lifecycle-started callback, so it opens only after the web app has started. The static browser
 * field is shared with stop, which falls back to System.exit when no browser was created.
 */
package ru.vallera.viki.gwt.launcher;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Optional;
import java.util.function.Consumer;

import org.apache.commons.io.FileUtils;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.util.component.AbstractLifeCycle;
import org.eclipse.jetty.util.component.LifeCycle;
import org.eclipse.jetty.webapp.WebAppContext;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.vallera.pos.ExitStatus;
import ru.vallera.pos.settings.BrowserSettings;
import ru.vallera.pos.settings.SettingsManager;
import ru.vallera.viki.gwt.eventbus.UIReadyListener;
import ru.vallera.viki.gwt.launcher.browser.Browser;
import ru.vallera.viki.gwt.launcher.browser.BrowserFactory;
import ru.vallera.viki.gwt.ui.MainUIBuilder;
import ru.cynelin.start.StartProductInfo;
import ru.cynelin.start.services.mission_control.Constants;

public class VikiGwtLauncher {

	private static final Logger log = LoggerFactory.getLogger(VikiGwtLauncher.class);
	/**
	 * This script is optional; if the file is missing, an empty string is passed to the core
	 * manager.
	 */
	private static final Path GOOGLE_ANALYTICS_SCRIPT = Constants.PATH_CONFIG.resolve("GoogleAnalytics.js"); //$NON-NLS-1$
	private static Browser browser;

	public static void launch(LauncherUIInfo settings, UIReadyListener listener, Consumer<Throwable> onError) {
		try {
			innerLaunch(settings, listener, onError);
		} catch (Exception e) {
			// Every exception from innerLaunch, including Jetty start failures and file-read
			// errors, is rethrown wrapped in an unchecked IllegalStateException.
			throw new IllegalStateException(e);
		}
	}

	private static void innerLaunch(
		LauncherUIInfo settings,
		UIReadyListener listener,
		Consumer<Throwable> onError) throws Exception {

		final BrowserSettings browserSettings = SettingsManager.getSettings(BrowserSettings.class);
		// The same port is given to the browser and used for Jetty's listening address.
		final int PORT = browserSettings.getPort();
		browser = BrowserFactory.of(settings, PORT).createBrowser();

		// The system property viki.gwt.deploy.path overrides the default relative directory www,
		// which is resolved against the working directory.
		var webAppDirLocation = Optional.ofNullable(System.getProperty("viki.gwt.deploy.path")).orElse("www");
		var path = Paths.get(webAppDirLocation);
		// Fails before any Jetty object is created.
		if (!Files.isDirectory(path)) {
			var error = webAppDirLocation + " is not directory";
			log.error(error);
			throw new IllegalStateException(error);
		}
		log.info("Launch jetty in '{}'. Entry point: 'http://localhost:{}'", webAppDirLocation, PORT);

		final WebAppContext handler = new WebAppContext();
		handler.setResourceBase(webAppDirLocation);
		handler.setDescriptor(webAppDirLocation + "/WEB-INF/web.xml");
		handler.setContextPath("/");
		// Parent-first class loading: a class found both on the launcher classpath and in the web
		// app is loaded from the launcher.
		handler.setParentLoaderPriority(true);
		handler.addLifeCycleListener(new AbstractLifeCycle.AbstractLifeCycleListener() {
			@Override
			public void lifeCycleStarted(LifeCycle event) {
				log.info("Jetty is launched"); //$NON-NLS-1$
				try {
					browser.launch();
					log.info("Browser is launched");
				} catch (Throwable e) {
					log.error("Browser is not started", e);
					if(browser != null) {
						browser.stop(ExitStatus.ERROR.getCode());
					}
					onError.accept(e);
				}
			}
		});

		var uiManager = MainUIBuilder.getInstance().getMainUI();
		var registrator = RegistratorImpl.getInstance();
		// The UI and the listener are registered before Jetty starts serving.
		registrator.registerUi(uiManager);
		registrator.setUiReadyListener(listener);

		var productInfo = StartProductInfo.getInstance();
		// The UI was registered a few lines above, so the sync getter already has a value to
		// return.
		var coreManager = registrator.getUIManagerSync().getCoreManager();
		coreManager.setStandalone(productInfo.isStandalone(), productInfo.getVersion().toComparableString());
		coreManager.setGoogleAnalyticsScript(Files.exists(GOOGLE_ANALYTICS_SCRIPT)
				? FileUtils.readFileToString(GOOGLE_ANALYTICS_SCRIPT.toFile(), StandardCharsets.UTF_8)
				: "");

		final String host = browserSettings.getHost();
		// With no host configured, the server binds the wildcard address on PORT; otherwise it
		// listens only on the given host.
		final Server server = new Server(host != null ? new InetSocketAddress(host, PORT) : new InetSocketAddress(PORT));
		server.setAttribute("module", "modules/loader/"); //$NON-NLS-1$ //$NON-NLS-2$
		server.setHandler(handler);

		log.debug("server.start() before call");
		server.start();
		log.debug("server.start() has called");
		// join blocks the launching thread until the server stops, so launch does not return while
		// the application runs.
		server.join();
		log.debug("server.join() has called");
	}

	public static void stop(int obtainCodeExit) {
		if (browser != null) {
			browser.stop(obtainCodeExit);
		} else {
			System.exit(obtainCodeExit);
		}
	}
}
