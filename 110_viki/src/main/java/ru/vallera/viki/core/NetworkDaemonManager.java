/*
 * Creates the configured network daemons once the UI is ready and drives them with a periodic ping
 * to the update server. A successful ping runs pending single-task daemons asynchronously, fires
 * online events on enabled job daemons, and switches the ping period to the online interval. A
 * failed ping fires offline events and switches back to the offline interval. Job daemons are kept
 * in a static map keyed by class, for static lookup, start and stop. getInstance must run before
 * start, because the intervals come from ServerSettings on first creation.
 */
package ru.vallera.viki.core;

import java.time.Duration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.vallera.pos.settings.ServerSettings;
import ru.vallera.pos.settings.SettingsManager;
import ru.vallera.viki.dependencies.VikiBundleManager;
import ru.vallera.viki.executors.CoreExecutor;
import ru.vallera.viki.executors.TimeManager;
import ru.vallera.viki.executors.TimeWorker;
import ru.vallera.viki.gwt.UIManager;
import ru.vallera.viki.touch.daemons.network.core.NetworkDaemon;
import ru.vallera.viki.touch.daemons.network.core.NetworkJobDaemon;
import ru.vallera.viki.touch.daemons.network.core.NetworkTaskDaemon;
import ru.cynelin.start.server.update.UpdateServerBridge;

/**
 * Менеджер демонов сети. Создаются демоны при начальном запуске.
 * Пинг сервера запускается отдельно.
 */
public final class NetworkDaemonManager {

    private static final Logger log = LoggerFactory.getLogger(NetworkDaemonManager.class);

    /**
     * Filled only by createDaemon inside the UI-ready callback. Until then, getDaemon returns
     * empty.
     */
    private static final Map<Class<? extends NetworkDaemon>, NetworkJobDaemon> networkJobInstances = new HashMap<>();
    private List<Class<? extends NetworkDaemon>> networkDaemonsToLoad;

    private static NetworkDaemonManager instance;

    private TimeWorker pingWorker;
    /**
     * Holds task daemons still to be run. After each run it is replaced by the list of those whose
     * doTask returned false.
     */
    private List<NetworkTaskDaemon> singleTaskDaemon = new CopyOnWriteArrayList<>();

    private UpdateServerBridge updateServer;

    private Duration offlineInterval;
    private Duration onlineInterval;
    //  Интервал попыток повторного выполнения задач
    private Duration taskRepeatInterval;


    private NetworkDaemonManager(List<Class<? extends NetworkDaemon>> networkDaemonsToLoad) {
        this.networkDaemonsToLoad = networkDaemonsToLoad;
    }

    public static <T extends NetworkDaemon> Optional<T> getDaemon(Class<T> daemonClass) {
        return Optional.ofNullable(daemonClass.cast(networkJobInstances.get(daemonClass)));
    }

    /**
     * Only the first call builds the instance. Lists passed on later calls are ignored.
     */
    public static synchronized NetworkDaemonManager getInstance(List<Class<? extends NetworkDaemon>> networkDaemonsToLoad) {
        if (null == instance) {
            ServerSettings settings = SettingsManager.getSettings(ServerSettings.class);
            instance = new NetworkDaemonManager(networkDaemonsToLoad);
            instance.offlineInterval = settings.getOfflineInterval();
            instance.onlineInterval = settings.getOnlineInterval();
            instance.taskRepeatInterval = settings.getTaskRepeatInterval();
        }
        return instance;
    }

    public void start() {//NOSONAR
        VikiBundleManager.getBeanWhenAvailable(UpdateServerBridge.class, server -> updateServer = server);
        // The ping starts at the offline interval. The worker is registered with TimeManager only
        // after all daemons have been created and started.
        this.pingWorker = new TimeWorker(offlineInterval, getClass(), this::ping);
        UIManager.onUIReady(manager -> {
            // Daemons are created, given the UI manager and started in list order. A class that
            // fails to instantiate yields null and is skipped.
            this.networkDaemonsToLoad.stream().map(this::createDaemon).forEach(networkDaemon -> {
                if (networkDaemon != null) {
                    manager.injectUIHere(networkDaemon);
                    networkDaemon.start();
                }
            });
            TimeManager.getBaseManager().addTimeWorker(pingWorker);
        });
    }

    private NetworkDaemon createDaemon(Class<? extends NetworkDaemon> aClass) {
        try {
            // Requires an accessible no-argument constructor.
            NetworkDaemon networkDaemon = aClass.newInstance();
            if (networkDaemon instanceof NetworkJobDaemon) {
                networkJobInstances.put(aClass, (NetworkJobDaemon) networkDaemon);
            } else {
                // Anything that is not a NetworkJobDaemon is cast to NetworkTaskDaemon. A class
                // that is neither throws ClassCastException, which is not caught here.
                singleTaskDaemon.add((NetworkTaskDaemon) networkDaemon);
            }
            return networkDaemon;
        } catch (IllegalAccessException | InstantiationException e) {
            log.error("Error on create daemon", e);
            return null;
        }
    }

    private void ping() {
        // The first callback runs on a reachable server, the second when it is unreachable.
        updateServer.checkConnection(this::onlineHandler, this::offlineHandler);
    }

    private void onlineHandler() {
        // Tasks are launched before online events, and the interval switch comes last.
        executeSingleTasks(singleTaskDaemon);
        fireOnline();
        changeInterval(onlineInterval, pingWorker);
    }

    private void offlineHandler() {
        fireOffline();
        changeInterval(offlineInterval, pingWorker);
    }

    private void fireOnline() {
        networkJobInstances.values().stream().filter(NetworkJobDaemon::isEnable).forEach(NetworkJobDaemon::eventOnline);
    }

    private void fireOffline() {
        networkJobInstances.values().stream().filter(NetworkJobDaemon::isEnable).forEach(NetworkJobDaemon::eventOffline);
    }

    private void changeInterval(Duration interval, TimeWorker worker) {
        worker.update(interval);
    }

    private void executeSingleTasks(List<NetworkTaskDaemon> tasks) {
        if (!tasks.isEmpty()) {
            // Запуск задач в отдельном потоке
            CoreExecutor.runAsync(() -> {
                // Reads the field, not the parameter. On retries the field already equals
                // failedTasks, so both hold the same daemons. Example: three tasks, one fails; the
                // field shrinks to that one, the thread sleeps taskRepeatInterval, and only it is
                // retried, until none fail.
                List<NetworkTaskDaemon> failedTasks = singleTaskDaemon.stream()
                        .filter(d -> !d.doTask())
                        .collect(Collectors.toList());
                singleTaskDaemon = failedTasks;
                if (!failedTasks.isEmpty()) {
                    TimeManager.sleep(taskRepeatInterval);
                    executeSingleTasks(failedTasks);
                }
            }, getClass());
        }
    }

    public static void startJobDaemon(Class<? extends NetworkJobDaemon> jobDaemon) {
        // The class must be one that createDaemon registered; otherwise get returns null and the
        // next line throws NullPointerException.
        NetworkJobDaemon daemon = networkJobInstances.get(jobDaemon);
        if (daemon.isEnable()) {
            daemon.eventOnline();
        }
    }

    public static void stopJobDaemon(Class<? extends NetworkJobDaemon> jobDaemon) {
        NetworkJobDaemon daemon = networkJobInstances.get(jobDaemon);
        // Stops the daemon regardless of whether it is enabled.
        daemon.stop();
    }
}
