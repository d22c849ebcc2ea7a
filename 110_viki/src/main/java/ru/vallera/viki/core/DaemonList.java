/*
 * Holds the fixed sets of daemon classes that DaemonManager instantiates for each start mode.
 * There is a full set for normal work, a reduced set for factory mode and a single time daemon for
 * first start, plus a separate list of network daemons handed to NetworkDaemonManager. Each getter
 * builds a new mutable list on every call, so callers may change the result without affecting
 * later calls.
 */
package ru.vallera.viki.core;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import ru.vallera.viki.core.daemons.Daemon;
import ru.vallera.viki.touch.daemons.CRPTLocalDaemon;
import ru.vallera.viki.touch.daemons.CRPTLogsDaemon;
import ru.vallera.viki.touch.daemons.CheckEgaisDaemon;
import ru.vallera.viki.touch.daemons.CheckEgaisExpiredDaemon;
import ru.vallera.viki.touch.daemons.GoodsImportDaemon;
import ru.vallera.viki.touch.daemons.LocalUTMDaemon;
import ru.vallera.viki.touch.daemons.MemoryLoggingDaemon;
import ru.vallera.viki.touch.daemons.RestsEgaisDaemon;
import ru.vallera.viki.touch.daemons.StatusDaemon;
import ru.vallera.viki.touch.daemons.TimeDaemon;
import ru.vallera.viki.touch.daemons.USBStorageDaemon;
import ru.vallera.viki.touch.daemons.UTMInstallDaemon;
import ru.vallera.viki.touch.daemons.UpdateDaemon;
import ru.vallera.viki.touch.daemons.UpdateTilesDaemon;
import ru.vallera.viki.touch.daemons.WiFiCheckerDaemon;
import ru.vallera.viki.touch.daemons.network.CheckUpdateDaemon;
import ru.vallera.viki.touch.daemons.network.DaDataCheckerDaemon;
import ru.vallera.viki.touch.daemons.network.HubInvocationDaemon;
import ru.vallera.viki.touch.daemons.network.KonturMarketInvocationDaemon;
import ru.vallera.viki.touch.daemons.network.core.NetworkDaemon;

class DaemonList {

    /**
     * Full set used by DaemonManager.loadDaemons. A class listed twice would make its
     * Collectors.toMap collection throw on the duplicate key. That map does not keep list order,
     * so the order here does not fix the start order.
     */
    static List<Class<? extends Daemon>> getDaemonsToLoad() {
        List<Class<? extends Daemon>> loadList = new ArrayList<>();
        Collections.addAll(loadList,
                TimeDaemon.class,
                StatusDaemon.class,
                USBStorageDaemon.class,
                WiFiCheckerDaemon.class,
                CheckEgaisDaemon.class,
                LocalUTMDaemon.class,
                UTMInstallDaemon.class,
                UpdateDaemon.class,
                GoodsImportDaemon.class,
                RestsEgaisDaemon.class,
                CheckEgaisExpiredDaemon.class,
                MemoryLoggingDaemon.class,
                UpdateTilesDaemon.class,
                CheckUpdateDaemon.class,
                DaDataCheckerDaemon.class,
                CRPTLocalDaemon.class,
                CRPTLogsDaemon.class
        );
        return loadList;
    }

    /**
     * Factory mode keeps only four daemons, TimeDaemon, StatusDaemon, USBStorageDaemon and
     * CheckUpdateDaemon, all of which also appear in the full set.
     */
    static List<Class<? extends Daemon>> getFactoryDaemonsToLoad() {
        List<Class<? extends Daemon>> loadList = new ArrayList<>();
        Collections.addAll(loadList,
                TimeDaemon.class,
                StatusDaemon.class,
                USBStorageDaemon.class,
                CheckUpdateDaemon.class
        );
        return loadList;
    }

    static List<Class<? extends Daemon>> getFirstStartDaemonsToLoad() {
        List<Class<? extends Daemon>> loadList = new ArrayList<>();
        Collections.addAll(loadList,
                TimeDaemon.class
        );
        return loadList;
    }

    /**
     * Typed to NetworkDaemon rather than Daemon because these go to NetworkDaemonManager, not into
     * DaemonManager's own instance map.
     */
    static List<Class<? extends NetworkDaemon>> getNetworkDaemonsToLoad() {
        List<Class<? extends NetworkDaemon>> loadList = new ArrayList<>();
        Collections.addAll(loadList,
                HubInvocationDaemon.class,
                KonturMarketInvocationDaemon.class
        );
        return loadList;
    }
}
