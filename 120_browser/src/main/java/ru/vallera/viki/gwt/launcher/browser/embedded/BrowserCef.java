/*
 * Shows the local web UI in an embedded CEF frame and ties window closing and key presses to the
 * application core. setup must run before launch: it creates the frame, titles it, wires the close
 * and keyboard handlers, and sizes it. launch then shows the frame, records start timings and the
 * process id, and maximizes it in full-screen mode. Close requests from the window and from Alt+F4
 * all go through doClose, which asks the core to shut down once and forces the frame to exit if
 * more requests keep coming.
 */
package ru.vallera.viki.gwt.launcher.browser.embedded;

import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Image;
import java.awt.Toolkit;
import java.io.File;
import java.lang.management.ManagementFactory;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;
import java.time.LocalDateTime;
import java.util.Optional;
import java.util.concurrent.locks.ReentrantLock;

import javax.imageio.ImageIO;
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
import ru.cynelin.start.BrandType;
import ru.cynelin.start.StartProductInfo;
import ru.cynelin.utils.ScreenUtils;
import ru.cynelin.utils.concurrent.ThreadUtils;
import ru.cynelin.utils.formatters.Pattern;
import ru.cynelin.utils.time.Now;

public class BrowserCef implements Browser {

	protected static final Logger log = LoggerFactory.getLogger(Browser.class);

	/**
	 * Extra close requests tolerated while the first shutdown holds the lock; the third extra one
	 * forces exit.
	 */
	private static final int MAX_TRY_COUNT = 2;

	private final StartSettings startSettings = SettingsManager.getSettings(StartSettings.class);

	private CEFFrame cefFrame;
	private final ReentrantLock closeLocker = new ReentrantLock(); // лочим нажатия
	private int tryCount;

	@Override
	public void launch() {
		cefFrame.setVisible(true);
		SwingUtilities.invokeLater(() -> {
			cefFrame.toFront();
			cefFrame.revalidate();
			cefFrame.repaint();
		});
		writePID();
		if (startSettings.isFullScreenMode()) {
			CoreExecutor.runAsync(() -> {
				ThreadUtils.sleep(Duration.ofSeconds(1));
				maximize();
			}, this.getClass());
		}
	}

	/**
	 * Measures and stores how long startup took, then records this JVM's process id. start.flag
	 * holds a start timestamp and is deleted before parsing, so even an unparsable file is removed
	 * and counted at most once. Any failure is only logged, so launching goes on.
	 */
	static void writePID() {
		try {
			Path f = Paths.get("start.flag");
			if (Files.exists(f)) {
				String s = FileUtils.readFileToString(f.toFile(), Charset.defaultCharset());
				Files.delete(f);
				LocalDateTime start = LocalDateTime.parse(s, Pattern.DDMMYYYY_HHmmss_dots_colon.formatter());
				Duration splashDuration = Duration.between(start, Now.localDateTime());
				log.debug("Browser has started {}", DurationFormatUtils.formatDurationHMS(splashDuration.toMillis()));
				SettingsManager.getSettings(StartSettings.class).setLastSplashDuration(splashDuration.getSeconds());
			}

			// On common JVMs the runtime bean name has the form pid@host, so the part before @ is
			// taken.
			String pid = ManagementFactory.getRuntimeMXBean().getName().split("@")[0];
			FileUtils.writeStringToFile(new File("cash.pid"), pid, Charset.defaultCharset());
		} catch (Exception e) {
			log.warn("Can't write cash.pid file", e);
		}
	}

	@Override
	public void setup(LauncherUIInfo settings, int port) {
		BrandType brand = StartProductInfo.getInstance().getBrandType();
		Image iconImage = Optional.ofNullable(getClass().getResource(brand.getIconFileName())).map(icon -> {
			try {
				return ImageIO.read(icon);
			} catch (Exception e) {
				log.warn("Can't load icon", e);
				return null;
			}
		}).orElse(null);
		cefFrame = new CEFFrame("http://localhost:" + port, iconImage);
		String header = brand == BrandType.EMPTY ? "Дримкас Старт" : brand.getTitle();
		cefFrame.setTitle(String.format("%s (%s)", header, StartProductInfo.getInstance().getVersion().toComparableString()));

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
		// On a screen taller than 800 pixels and wider than the requested width, only the content
		// area gets the requested size, e.g. 1024x768 on a 1920x1080 screen; on a 1366x768 screen
		// the frame itself takes that size and is maximized.
		if (systemScreenSize.height > 800 && size.width < systemScreenSize.width) {
			cefFrame.getContentPane().setSize(size);
			cefFrame.getContentPane().setPreferredSize(size);
			cefFrame.getContentPane().setMinimumSize(size);
		} else {
			cefFrame.setSize(size);
			cefFrame.setPreferredSize(size);
			cefFrame.setExtendedState(Frame.MAXIMIZED_BOTH);
		}

		// setUndecorated is only allowed while the frame is not displayable, so it comes before
		// pack, which makes it displayable.
		if (startSettings.isFullScreenMode()) {
				cefFrame.setExtendedState(Frame.MAXIMIZED_BOTH);
				cefFrame.setUndecorated(true);
				cefFrame.setLocation(0, 0);
				cefFrame.pack();
				if (startSettings.isDecreaseResolution()) {
					ScreenUtils.decreaseResolution(cefFrame);
				}
		} else {
			cefFrame.pack();
			// The packed size becomes the minimum so the window cannot shrink below it, and
			// passing null centers it on screen.
			cefFrame.setMinimumSize(cefFrame.getSize());
			cefFrame.setLocationRelativeTo(null);
		}
	}

	private void prepareHandlers() {

		cefFrame.setCloseEventInterceptor(() -> CoreExecutor.runAsync(this::doClose, BrowserCef.class));

		// Key handling is attached only once the UI manager is ready, since it needs that
		// manager's key event handler.
		RegistratorImpl.getManagerInstance().onUIManagerReady(ui -> {
			KeyEventHandler handler = ui.getCoreManager().getKeyEventHandler();
			cefFrame.addKeyboardHandler(new CefKeyboardHandlerAdapter() {
				// Returns true for every key, so each one counts as handled here. For Insert the
				// Ctrl check comes before the Shift check, so an event with both modifier bits set
				// copies.
				@Override
				public boolean onKeyEvent(CefBrowser browser, CefKeyEvent event) {
					// modifier 8 is the Alt flag
					if (event.windows_key_code == 115 && (event.modifiers & 8) != 0) {
						// Alt+F4
						CoreExecutor.runAsync(() -> {
							doClose();
						}, BrowserCef.class);
					} else if (event.windows_key_code == 67 && BytesUtils.hasBit(event.modifiers, 2)) {
						// CTRL + C
						handler.onCopy();
					} else if (event.windows_key_code == 86 && BytesUtils.hasBit(event.modifiers, 2)) {
						// CTRL + V
						handler.onPaste();
					} else if (event.windows_key_code == 155 && BytesUtils.hasBit(event.modifiers, 2)) {
						// CTRL + INSERT
						handler.onCopy();
					} else if (event.windows_key_code == 155 && BytesUtils.hasBit(event.modifiers, 1)) {
						// SHIFT + INSERT
						handler.onPaste();
					} else {
						handler.onKeyEvent(Key.of(event));
					}
					return true;
				}
			});
		});

	}

	/**
	 * Only the first caller gets the lock and asks the core to shut down; the lock is not released
	 * in this class. tryCount is reset only after doShutdown returns, so requests arriving during
	 * shutdown are counted: with a limit of 2 the extras reach 1, 2, then 3, and the third exits
	 * with the error code. After the reset to Integer.MIN_VALUE, later requests practically never
	 * reach the limit.
	 */
	private void doClose() {
		if (closeLocker.tryLock()) { // защита от многократного нажатия
			RegistratorImpl.getManagerInstance().getUIManagerSync().getCoreManager().doShutdown();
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

	public void maximize() {
		cefFrame.setExtendedState(Frame.MAXIMIZED_BOTH);
	}
}
