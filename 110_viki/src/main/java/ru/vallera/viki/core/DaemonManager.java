package ru.vallera.viki.core;

import com.google.common.collect.ClassToInstanceMap;
import com.google.common.collect.HashMultimap;
import com.google.common.collect.ImmutableClassToInstanceMap;
import com.google.common.collect.ImmutableMultimap;
import com.google.common.collect.Multimap;

import java.util.Arrays;
import java.util.List;
import java.util.Optional;
import java.util.function.Consumer;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import ru.vallera.viki.core.base.ScenarioException;
import ru.vallera.viki.core.daemons.Daemon;
import ru.vallera.viki.core.events.EventForDaemons;
import ru.vallera.viki.executors.CoreExecutor;
import ru.vallera.viki.executors.VikiLocker;
import ru.vallera.viki.gwt.UIManager;

/**
 * Создает, хранит и запускает демоны приложения
 */
public class DaemonManager {

    private static DaemonManager instance = new DaemonManager();

    //список демонов
    private ClassToInstanceMap<Daemon> daemons;

    //расширения демона по наличию в коде implements EventForDaemons
    private Multimap<Class<?>, Daemon> eventsForDaemons;

    private static VikiLocker locker = new VikiLocker();

    /**
     * Instances are created on a CoreExecutor thread, so the caller returns before any daemon
     * exists. One failing constructor or init aborts the whole map. daemons is assigned before
     * eventsForDaemons, so performEvent stays a no-op until both are set. UI is injected into
     * every daemon before any is started.
     */
    private static void loadDaemons(List<Class<? extends Daemon>> scenarioImplClasses) {
        CoreExecutor.runAsync(() -> {
            instance.daemons = ImmutableClassToInstanceMap.copyOf(scenarioImplClasses.stream()
                    .collect(Collectors.toMap(daemonClass -> daemonClass, instance::createDaemon)));
            instance.eventsForDaemons = instance.getDaemonEventInterfaces(instance.daemons);
            UIManager.onUIReady(manager -> {
                instance.daemons.values().forEach(manager::injectUIHere);
                startDaemons();
            });
        }, DaemonManager.class);
    }

    /**
     * Старт основных демонов
     */
    public static void loadDaemons() {
        loadDaemons(instance.findDaemonsClasses());
        // Runs right away, without waiting for the asynchronous main load.
        NetworkDaemonManager.getInstance(DaemonList.getNetworkDaemonsToLoad()).start();
    }

    /**
     * Старт демонов в режиме фабрики
     */
    public static void loadFactoryDaemons() {
        loadDaemons(DaemonList.getFactoryDaemonsToLoad());
    }

    /**
     * Старт демонов на первом запуске
     */
    public static void loadFirstStartDaemons() {
        loadDaemons(DaemonList.getFirstStartDaemonsToLoad());
    }

    private static void startDaemons() {
        // Daemons start only while the locker count is 1. The countDown that follows releases
        // callers blocked in getWhenAvailable.
        if (locker.getCount() == 1) {
            instance.daemons.values().forEach(Daemon::start);
            locker.countDown();
        }
    }

    /**
     * Передает экземпляр демона в result после запуска всех демонов
     *
     * <p>Результат возвращается в новом отдельном потоке</p>
     *
     * @param clazz класс демона
     * @param result получатель демона (null, если демон не загружен)
     * @param <T> тип демона
     */
    public static <T extends Daemon> void getWhenAvailable(Class<T> clazz, Consumer<T> result) {
        CoreExecutor.runAsync(() -> {
            // Holds this executor task until startDaemons has run.
            locker.await(); //ожидаем запуска всех демонов
            result.accept(getDaemon(clazz).orElse(null));
        }, DaemonManager.class);
    }

    /**
     * Применяет данное действие к демонам, реализующим интерфейс event
     * @param event - интерфейс для получения списка демонов
     * @param action - действие в демоне
     */
    static <T> void performEvent(Class<T> event, Consumer<T> action) {
        // Events raised before creation are dropped, not queued.
        if (instance.eventsForDaemons == null) {
            return; //демоны еще не созданы
        }
        // Each daemon gets the action as its own async task, so daemons get no ordering or
        // completion guarantee.
        instance.eventsForDaemons.get(event).forEach(d->{
            T d2 = event.cast(d);
            CoreExecutor.acceptAsync(action, d2, DaemonManager.class);
        });
    }

    /**
     * Инстанцирует демон из указанного класса-наследника
     */
    private Daemon createDaemon(Class<? extends Daemon> c) {
        try {
            // Requires an accessible no-arg constructor. init runs before the daemon enters the
            // map.
            Daemon inst = c.newInstance();
            inst.init();
            return inst;
        } catch (Exception e) {
            throw ScenarioException.wrap(e);
        }
    }

    /**
     * Возвращает список классов основных демонов
     */
    private List<Class<? extends Daemon>> findDaemonsClasses() {
        return DaemonList.getDaemonsToLoad();
    }

    public DaemonManager getInstance() {
        return instance;
    }

    /**
     * Возвращает загруженный экземпляр демона указанного класса
     *
     * @param clazz класс демона
     * @param <T> тип демона
     * @return демон или пустой Optional, если демоны еще не загружены
     */
    @SuppressWarnings("unchecked")
    public static <T extends Daemon> Optional<T> getDaemon(Class<T> clazz) {
        if (instance == null || instance.daemons == null) {
            return Optional.empty();
        }
        // Returns null for a class that is not in the loaded list, such as a main daemon in
        // factory mode.
        return Optional.ofNullable((T) instance.daemons.get(clazz));
    }

    /**
     * Возвращает мультимап расширений демона по наличию в коде implements EventForDaemons
     * @param daemons - демоны по их классам
     * @return - таблица классов-оповещений и списков демонов, которые их обрабатывают
     */
    private Multimap<Class<?>, Daemon> getDaemonEventInterfaces(ClassToInstanceMap<Daemon> daemons) {
        // Only interfaces the daemon class declares directly are counted, not those of its
        // superclasses. Example: a daemon implementing A and B, both extending EventForDaemons, is
        // stored under A and under B. HashMultimap drops a repeated pair.
        Multimap<Class<?>, Daemon> map = HashMultimap.create();
        Predicate<Class> eventsFilter = (EventForDaemons.class)::isAssignableFrom;
        daemons.keySet().stream()
                .filter(eventsFilter)
                .forEach(daemonClass -> {
                    Arrays.stream(daemonClass.getInterfaces())
                            .filter(eventsFilter)
                            .forEach(event -> map.put(event, daemons.get(daemonClass)));
                });
        return ImmutableMultimap.copyOf(map);
    }
}
