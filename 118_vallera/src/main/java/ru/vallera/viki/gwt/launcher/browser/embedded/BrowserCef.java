/*
 * Hosts the launcher UI in an embedded CEF window pointed at the local server port. setup must run
 * first: it creates the frame, installs the close interceptor and key handler, and sizes the
 * frame. launch, getVersion and stop all use that frame. Window close and Alt+F4 both go through
 * doClose on the core executor, which asks the core manager to shut down once and forces an error
 * exit after repeated attempts. writePID is shared with CustomBrowser to record the splash time
 * and the process id.
 */
package ru.vallera.viki.gwt.launcher.browser.embedded;

import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Toolkit;
import java.awt.event.KeyEvent;
import java.io.File;
import java.lang.management.ManagementFactory;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;
import java.time.LocalDateTime;
import java.util.concurrent.locks.ReentrantLock;

import javax.swing.SwingUtilities;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.time.DurationFormatUtils;
import org.cef.CEFFrame;
import org.cef.browser.CefBrowser;
import org.cef.handler.CefKeyboardHandlerAdapter;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.vallera.pos.ExitStatus;
import ru.vallera.pos.key.Key;
import ru.vallera.pos.settings.SettingsManager;
import ru.vallera.pos.settings.StartSettings;
import ru.vallera.utils.BytesUtils;
import ru.vallera.viki.executors.CoreExecutor;
import ru.vallera.viki.gwt.launcher.LauncherUIInfo;
import ru.vallera.viki.gwt.launcher.RegistratorImpl;
import ru.vallera.viki.gwt.launcher.browser.Browser;
import ru.vallera.viki.gwt.main.keyboard.keys.KeyEventHandler;
import ru.cynelin.start.StartProductInfo;
import ru.cynelin.utils.formatters.Pattern;
import ru.cynelin.utils.time.Now;

public class BrowserCef implements Browser {
	
	protected static final Logger log = LoggerFactory.getLogger(Browser.class);

	/**
	 * Number of close attempts, made while the lock is held, that are tolerated before stop forces
	 * an error exit.
	 */
	private static final int MAX_TRY_COUNT = 2;
	
	private final StartSettings startSettings = SettingsManager.getSettings(StartSettings.class);

	private CEFFrame cefFrame;
	/**
	 * Taken by the first doClose and never released in this class, so later close requests from
	 * other threads fall into the retry-counting branch.
	 */
	private final ReentrantLock closeLocker = new ReentrantLock();
	
	private int tryCount;

	@Override
	public void launch() {
		cefFrame.setVisible(true);
		// toFront is queued on the Swing event thread so it runs after the frame has been shown.
		SwingUtilities.invokeLater(cefFrame::toFront);
		writePID();
	}

	/**
	 * Reads start.flag, which holds the launch time, deletes it, and logs and stores the elapsed
	 * splash time in whole seconds. It then writes the JVM process id to cash.pid. Any failure is
	 * only logged. Because the flag is deleted before parsing, a bad timestamp loses the flag and
	 * cash.pid is not written on that run.
	 */
	static void writePID() {
		try {
			Path f = Paths.get("start.flag");
			if (Files.exists(f)) {
				String s = FileUtils.readFileToString(f.toFile());
				Files.delete(f);
				LocalDateTime start = LocalDateTime.parse(s, Pattern.DDMMYYYY_HHmmss_dots_colon.formatter());
				Duration splashDuration = Duration.between(start, Now.localDateTime());
				log.debug("Browser has started {}", DurationFormatUtils.formatDurationHMS(splashDuration.toMillis()));
				SettingsManager.getSettings(StartSettings.class).setLastSplashDuration(splashDuration.getSeconds());
			}
			// The runtime name is split at '@' and the first part is kept, so "4312@pos1" gives
			// "4312".
			String pid = ManagementFactory.getRuntimeMXBean().getName().split("@")[0];
			FileUtils.writeStringToFile(new File("cash.pid"), pid);
		} catch (Exception e) {
			log.warn("Can't write cash.pid file", e);
		}
	}

	@Override
	public void setup(LauncherUIInfo settings, int port) {
		cefFrame = new CEFFrame("http://localhost:" + port);
		cefFrame.setTitle("Кассовый терминал (" + StartProductInfo.getInstance().getVersion().toComparableString() + ")");
		prepareHandlers();
		prepareFrameSize(settings);
	}
	
	@Override
	public String getVersion() {
		return cefFrame.getVersion();
	}

	private void prepareFrameSize(LauncherUIInfo settings) {
		Dimension size = new Dimension(settings.getWidth(), settings.getHeight());
		Dimension systemScreenSize = Toolkit.getDefaultToolkit().getScreenSize();
		// Example: a 1024x768 request on a 1920x1080 screen sizes only the content pane, so window
		// decorations add to it. On a 1366x768 screen the height test fails, and the whole frame
		// is maximized instead.
		if (systemScreenSize.height > 800 && size.width < systemScreenSize.width) {
			cefFrame.getContentPane().setSize(size);
			cefFrame.getContentPane().setPreferredSize(size);
			cefFrame.getContentPane().setMinimumSize(size);
		} else {
			cefFrame.setSize(size);
			cefFrame.setPreferredSize(size);
			cefFrame.setExtendedState(Frame.MAXIMIZED_BOTH);
		}
		
		if (startSettings.isFullScreenMode()) {
			cefFrame.setExtendedState(Frame.MAXIMIZED_BOTH);
			// This runs in setup, before launch makes the frame visible, because AWT rejects
			// setUndecorated on a displayable frame.
			cefFrame.setUndecorated(true);
			cefFrame.setLocation(0,0);
			cefFrame.pack();
		} else {
			cefFrame.pack();
			// Locks the minimum to the packed size so the window cannot shrink below the requested
			// layout. Passing null centers the window on screen.
			cefFrame.setMinimumSize(cefFrame.getSize());
			cefFrame.setLocationRelativeTo(null);
		}
	}

	private void prepareHandlers() {
		// Closing the window does not exit directly; shutdown runs off the event thread through
		// doClose.
		cefFrame.setCloseEventInterceptor(() -> CoreExecutor.runAsync(this::doClose, BrowserCef.class));
		// The key handler is added only once the UI manager is ready, since it forwards keys to
		// that manager's key handler.
		RegistratorImpl.getManagerInstance().onUIManagerReady(ui -> {
			KeyEventHandler handler = ui.getCoreManager().getKeyEventHandler();
			cefFrame.addKeyboardHandler(new CefKeyboardHandlerAdapter() {
				@Override
				public boolean onKeyEvent(CefBrowser browser, CefKeyEvent event) {
					// Alt+F4
			        if (event.windows_key_code==KeyEvent.VK_F4 && (event.modifiers & 8) != 0){
						CoreExecutor.runAsync(BrowserCef.this::doClose, BrowserCef.class);
			        }
			        // Ctrl+C
			        if (event.windows_key_code==KeyEvent.VK_C && BytesUtils.hasBit(event.modifiers, 2)){
			        	handler.onCopy();
			        }
			        // Ctrl+V
			        if (event.windows_key_code==KeyEvent.VK_V && BytesUtils.hasBit(event.modifiers, 2)){
						handler.onPaste();
					} else {
						handler.onKeyEvent(Key.of(event));
			        }
					// Every key event is reported to CEF as handled.
					return true;
				}
			});
		});
	}

	private void doClose() {
		if (closeLocker.tryLock()) {
			RegistratorImpl.getManagerInstance().getUIManagerSync().getCoreManager().doShutdown();
			// After a successful shutdown request the counter starts from the lowest int, so
			// failed attempts that follow count up from there.
			tryCount = Integer.MIN_VALUE;
		} else {
			if (++tryCount > MAX_TRY_COUNT) {
				stop(ExitStatus.ERROR.getCode());
			}
		}
	}

	@Override
	public void stop(int code) {
		cefFrame.exit(code);
	}
}
