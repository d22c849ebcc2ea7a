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
 * service on 8098 (config/welcome.properties agent_host=http://127.0.0.1:8098/). The update and
 * statistics servers on 8095 (config/viki_server.properties host and statisticsHost
 * http://127.0.0.1, port and statisticsPort 8095), the ERP (1C) WebSocket server on 8099
 * (config/erp.properties connectionType=REMOTE, webSocketURL=ws://127.0.0.1:8099) and the robot's
 * register peer (RMI) on 7070. The marking service (CRPT) on 8100 (config/crpt.properties baseURL and
 * cdnBaseURL http://127.0.0.1:8100/api) and the ESM on 51077, the control module port the code
 * uses (config/esm.properties base_url=http://127.0.0.1:51077). The payment systems: Yandex Pay on
 * 8101 (config/yandex-pay-sbp.properties agent_host=http://127.0.0.1:8101), NewPay on 8102
 * (config/newpay-sbp.properties agent_host=http://127.0.0.1:8102) and WebMoney on 8103
 * (config/webmoney.properties url=http://127.0.0.1:8103). The mail server (SMTP) on 8025
 * (config/viki_server.properties mailHost=127.0.0.1, mailPort=8025).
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
        UpdateServerStandIn update = new UpdateServerStandIn(8095);
        ErpStandIn.listen(8099, java.util.UUID.randomUUID());
        new RobotStandIn();
        YandexPayStandIn yandexPay = new YandexPayStandIn(8101);
        NewPayStandIn newPay = new NewPayStandIn(8102);
        WebMoneyStandIn webMoney = new WebMoneyStandIn(8103);
        System.out.println("Yandex Pay " + yandexPay.getBaseUrl() + ", NewPay " + newPay.getBaseUrl() + ", WebMoney " + webMoney.getBaseUrl());
        System.out.println("update and statistics servers " + update.getBaseUrl() + ", ERP ws://127.0.0.1:8099, robot peer rmi://127.0.0.1:7070");
        CrptStandIn crpt = new CrptStandIn(8100);
        EsmStandIn esm = new EsmStandIn(51077);
        System.out.println("CRPT " + crpt.getBaseUrl() + ", ESM " + esm.getBaseUrl());
        new SmtpStandIn(8025);
        System.out.println("SMTP 127.0.0.1:8025");
        Thread.currentThread().join();
    }
}
