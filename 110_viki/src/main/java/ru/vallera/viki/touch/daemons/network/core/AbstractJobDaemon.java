package ru.vallera.viki.touch.daemons.network.core;

import java.time.Duration;
import java.util.concurrent.locks.ReentrantLock;

import ru.vallera.viki.executors.TimeManager;
import ru.vallera.viki.executors.TimeWorker;
import ru.cynelin.start.server.hub.HubServerException;

/**
 * Runs doJob on a TimeWorker and calls doOnline/doOffline only when the state flips. The interval
 * switches with the outcome.
 */
public abstract class AbstractJobDaemon implements NetworkJobDaemon {

	private TimeWorker worker;
	private ReentrantLock lock = new ReentrantLock();
	/**
	 * Null until the first job result, so the first outcome always fires doOnline or doOffline.
	 */
	private Boolean online;

	@Override
	public void start() {
		initDaemon();
		// The worker starts with the offline interval and is scheduled only by eventOnline.
		worker = new TimeWorker(getOfflineInterval(), getClass(), this::jobWrapper);
	}

	/**
	 * Инициализация демона, подписка на начало событий и пр.
	 */
	protected abstract void initDaemon();

	/**
	 * Выполнение основной работы демона
	 */
	protected abstract void doJob() throws HubServerException;

	/**
	 * Интервал опроса сервера в оффлайн режиме
	 */
	protected abstract Duration getOfflineInterval();

	/**
	 * Интервал опроса сервера в онлайн режиме
	 */
	protected abstract Duration getOnlineInterval();

	/**
	 * Событие остановки демона
	 */
	protected abstract void doStop();

	/**
	 * Реакция демона на переход в статус оффлайн
	 * @param e исключение общения с сервером, которое привело к переходу в оффлайн, либо null, если переход вызван методами демона
	 */
	protected abstract void doOffline(HubServerException e);

	/**
	 * Реакция демона на переход в статус онлайн
	 */
	protected abstract void doOnline();

	/**
	 * Событие перехода в онлайн режим
	 */
	@Override
	public void eventOnline() {
		TimeManager.getBaseManager().addTimeWorker(worker);
	}

	/**
	 * Событие перехода в оффлайн режим
	 */
	@Override
	public void eventOffline() {
		TimeManager.getBaseManager().removeTimeWorker(worker);
		innerStatusChange(false);
	}

	/**
	 * Событие остановки демона
	 */
	@Override
	public void stop() {
		// Unschedules the worker and fires doOffline(null) unless already offline, then runs
		// doStop.
		eventOffline();
		doStop();
	}

	private void setInterval(Duration interval) {
		if (!interval.equals(worker.getInterval())) {
			worker.update(interval);
		}
	}

	private void jobWrapper() {
		// tryLock skips a run that overlaps one in progress, such as executeNow during a job; it
		// is not queued.
		if (lock.tryLock()) {
			try {
				if (!isEnable()) {
					stop();
					return;
				}
				doJob();
				innerStatusChange(true);
				setInterval(getOnlineInterval());
			} catch (HubServerException e) {
				// Only HubServerException switches to offline. Other exceptions propagate after
				// unlocking and leave the state and interval unchanged.
				innerStatusChange(false, e);
				setInterval(getOfflineInterval());
			} finally {
				lock.unlock();
			}
		}
	}

	private void innerStatusChange(boolean online) {
		innerStatusChange(online, null);
	}

	private void innerStatusChange(boolean online, HubServerException e) {
		if (this.online == null || this.online != online) {
			this.online = online;
			if (online) {
				doOnline();
			} else {
				doOffline(e);
			}
		}
	}

	/**
	 * Мгновенное выполнение задания демона
	 */
	public void executeNow() {
		worker.expireNow();
	}
}
