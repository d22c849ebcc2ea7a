/*
 * Wraps one of three cash drawer backends, chosen once from the device info, and adds a connection
 * flag and an optional wait for the drawer to open and then close. A failed start marks the drawer
 * disconnected, after which opening does nothing and the drawer reads as not open. Waiting runs as
 * one background task that polls the backend, guarded by a shared flag that also lets
 * stopWaitingCloseDrawer cancel it. An open fires the tech-process open event, and a close seen in
 * time fires the close event.
 */
package ru.vallera.pos.cashdrawer;

import java.time.Duration;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Function;
import java.util.function.Supplier;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.vallera.bundles.BundleManager;
import ru.vallera.pos.CashException;
import ru.vallera.pos.settings.CashDrawerSettings;
import ru.vallera.pos.settings.SettingsManager;
import ru.vallera.pos.start.DeviceInfo;
import ru.vallera.pos.start.VikiDevice;
import ru.vallera.pos.techprocess.TechProcessEvents;
import ru.vallera.viki.executors.CoreExecutor;
import ru.cynelin.utils.concurrent.ThreadUtils;
import ru.cynelin.utils.time.Timer;

public class CashDrawerImpl implements CashDrawerModule {

	private static final Logger log = LoggerFactory.getLogger(CashDrawerImpl.class);

	private final TechProcessEvents tpe;
	private final CashDrawer provider;

	/**
	 * Serves both as the guard that lets only one wait task run and as the cancel signal that
	 * waitUntil checks on each poll.
	 */
	private final AtomicBoolean isWaitingForClose = new AtomicBoolean(false);
	private final CashDrawerSettings settings;

	private Duration closeTimeOut;
	private Duration openTimeOut;
	/**
	 * Poll interval, so a 5 second timeout gives about five checks.
	 */
	private Duration closeTimeOutBetweenAttempts = Duration.ofMillis(1000);

	/**
	 * Replaceable so tests can control when a wait expires.
	 */
	private Function<Duration, Timer> timerSupplier = Timer::of;

	/**
	 * Only a failed start clears this, and nothing here sets it back.
	 */
	private boolean isConnected = true;

	public CashDrawerImpl(
			CashDrawer viaPrinterProvider,
			CashDrawer internalProvider,
			CashDrawer mini10Provider,
			TechProcessEvents tpe) {
		// A built-in drawer not driven by the printer uses the MINI_10 backend on that device and
		// the internal one elsewhere; any other case goes through the printer.
		if (DeviceInfo.getInfo().hasCashDrawer() && !DeviceInfo.getInfo().hasCashDrawerViaPrinter()) {
			if (DeviceInfo.is(VikiDevice.MINI_10)) {
				this.provider = mini10Provider;
			} else {
				this.provider = internalProvider;
			}
		} else {
			this.provider = viaPrinterProvider;
		}
		this.tpe = tpe;
		this.settings = SettingsManager.getSettings(CashDrawerSettings.class);

		this.closeTimeOut = settings.getCloseTimeout();
		this.openTimeOut = settings.getOpenTimeout();

		BundleManager.add(CashDrawerModule.class, this);
	}

	/**
	 * Open and close timeouts stay null here until the setters are called.
	 */
	CashDrawerImpl(CashDrawer provider, TechProcessEvents tpe, CashDrawerSettings settings) {
		this.tpe = tpe;
		this.provider = provider;
		this.settings = settings;
	}

	@Override
	public void start() {
		try {
			provider.start();
		} catch (CashException e) {
			log.error("Cash drawer not connected", e);
			isConnected = false;
		}
	}

	@Override
	public boolean isOpenDrawer() {
		return isConnected && provider.isOpenDrawer();
	}

	@Override
	public void openDrawer() {
		if (!isConnected) return;
		provider.openDrawer();
		tpe.eventOpenDrawer();
	}

	@Override
	public void startWaitingCloseDrawer() {
		if (notNeedWaitCloseEvent()) return;
		startWaitingCloseDrawer(
				tpe::eventCloseDrawer,
				() -> {},
				() -> log.debug("Cash drawer not closed in {}", closeTimeOut)
		);
	}

	void startWaitingCloseDrawer(Runnable onClosed, Runnable onNotOpened, Runnable onNotClosed) {
		// A call made while a wait task is already running does nothing.
		if (isWaitingForClose.compareAndSet(false, true)) {
			CoreExecutor.runAsync(() -> waitForClose(onClosed, onNotOpened, onNotClosed), CashDrawerImpl.class, "waitingCloseDrawer");
		}
	}

	@Override
	public void stopWaitingCloseDrawer() {
		if (notNeedWaitCloseEvent()) return;
		// Clearing the flag makes the running poll return false on its next check, so a cancelled
		// wait reports as not opened or not closed.
		isWaitingForClose.compareAndSet(true, false);
	}

	private boolean notNeedWaitCloseEvent() {
		return !isConnected || !settings.useCloseEvent();
	}

	private void waitForClose(Runnable onClosed, Runnable onNotOpened, Runnable onNotClosed) {
		try {
			// The drawer must be seen open within openTimeOut before closing is watched, so a
			// drawer that never opened does not count as closed.
			if (waitForOpening()) {
				if (waitForClosing()) {
					onClosed.run();
				} else {
					onNotClosed.run();
				}
			} else {
				onNotOpened.run();
			}
		} catch (Exception e) {
			log.error("", e);
		} finally {
			// Clears the flag so a later start can launch a new task.
			stopWaitingCloseDrawer();
		}
	}

	private boolean waitForClosing() {
		return waitUntil(this::isClosed, closeTimeOut);
	}

	private boolean waitForOpening() {
		return waitUntil(this::isOpenDrawer, openTimeOut);
	}

	private boolean waitUntil(Supplier<Boolean> condition, Duration timeout) {
		long sleep = closeTimeOutBetweenAttempts.toMillis();
		Timer timer = timerSupplier.apply(timeout);

		while (timer.isNotExpired()) {

			if (!isWaitingForClose.get()) {
				return false;
			}
			if (condition.get()) {
				return true;
			}
			// The sleep comes after the check, so the condition is tested at once before the first
			// pause.
			ThreadUtils.sleep(sleep);
		}
		return false;
	}

	private boolean isClosed() {
		// While disconnected, isOpenDrawer is false, so this reports closed.
		return !isOpenDrawer();
	}

	void setCloseTimeOut(Duration closeTimeOut) {
		this.closeTimeOut = closeTimeOut;
	}

	void setOpenTimeOut(Duration openTimeOut) {
		this.openTimeOut = openTimeOut;
	}

	void setCloseTimeOutBetweenAttempts(Duration closeTimeOutBetweenAttempts) {
		this.closeTimeOutBetweenAttempts = closeTimeOutBetweenAttempts;
	}

	public void setTimerSupplier(Function<Duration, Timer> timerSupplier) {
		this.timerSupplier = timerSupplier;
	}

}
