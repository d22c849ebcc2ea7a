package ru.cynelin.standin;

/**
 * Starts the stand-ins of the outside servers on 127.0.0.1: the cloud hub on 8090, the licence
 * server (always refusing) on 8091, Kontur Market on 8092, the national catalog on 8093 and the
 * local CRPT module on 8094. Point config/viki_server.properties (hubHost=http://127.0.0.1,
 * hubPort=8090), licenses/license.properties (licenseServerURL=http://127.0.0.1:8091),
 * config/kontur_market.properties (servicesHost=http://127.0.0.1:8092),
 * config/national_catalog.properties (url=http://127.0.0.1:8093, apiKey=standin-key) and the local
 * module settings (serverHost=127.0.0.1, port=8094, login and password admin) at them. The lottery
 * partner API runs on 8096 (config/lottery.properties base_url=http://127.0.0.1:8096), the Max age
 * check on 8097 (config/max.properties base_url=http://127.0.0.1:8097) and the Welcome loyalty
 * service on 8098 (config/welcome.properties agent_host=http://127.0.0.1:8098/).
 */
public final class StandIns {

    private StandIns() {
    }

    public static void main(String[] args) throws Exception {
        HubStandIn hub = new HubStandIn(8090);
        LicenseServerStandIn license = new LicenseServerStandIn(8091);
        KonturMarketStandIn konturMarket = new KonturMarketStandIn(8092);
        NationalCatalogStandIn nationalCatalog = new NationalCatalogStandIn(8093);
        LocalCrptModuleStandIn localCrpt = new LocalCrptModuleStandIn(8094);
        LotteryStandIn lottery = new LotteryStandIn(8096);
        MaxStandIn max = new MaxStandIn(8097);
        WelcomeStandIn welcome = new WelcomeStandIn(8098);
        System.out.println("lottery " + lottery.getBaseUrl() + ", Max " + max.getBaseUrl() + ", Welcome " + welcome.getBaseUrl());
        System.out.println("hub " + hub.getBaseUrl() + ", licence server " + license.getBaseUrl()
                + ", Kontur Market " + konturMarket.getBaseUrl() + ", national catalog " + nationalCatalog.getBaseUrl()
                + ", local CRPT module " + localCrpt.getBaseUrl());
        Thread.currentThread().join();
    }
}
