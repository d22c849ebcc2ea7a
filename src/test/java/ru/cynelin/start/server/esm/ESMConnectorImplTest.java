/*
 * Starts an EsmStandIn on the fixed port 51077 with CODE marked blocked and enables ESM in the
 * settings. It also publishes a Spring context whose only bean is a FiscalPrinter proxy reporting
 * EsmStandIn.KKT_SERIAL as the factory number. The test checks the code before setup and expects
 * an error message with report data. It then runs init, collecting each InitState, and checks the
 * code again.
 */
package ru.cynelin.start.server.esm;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.context.support.GenericApplicationContext;

import ru.cynelin.standin.EsmStandIn;
import ru.cynelin.start.server.esm.domain.EsmInitState;
import ru.cynelin.start.server.esm.domain.InitState;
import ru.cynelin.start.server.esm.domain.Step;
import ru.cynelin.start.server.esm.settings.ESMSettings;
import ru.cynelin.start.server.hub.domain.CISInfo;
import ru.cynelin.start.services.commandline.CommandLine;
import ru.vallera.pos.fiscalprinter.FiscalPrinter;
import ru.vallera.pos.fiscalprinter.FiscalPrinterInfo;
import ru.vallera.pos.settings.SettingsManager;
import ru.vallera.pos.start.CRPTProductGroup;
import ru.vallera.viki.dependencies.ApplicationBaseContextProvider;

/**
 * Mark codes checked through the ESM stand-in (control module API on 127.0.0.1:51077, the port the
 * code uses): before the TS PIoT service is set up the ESM answers 514 and the code comes back
 * with the message; the initialisation then runs every step and a code checks as found.
 */
class ESMConnectorImplTest {

    private static final String CODE = "0104600000000008215abcdefghijkl";

    private static EsmStandIn esm;

    @BeforeAll
    static void start() throws Exception {
        esm = new EsmStandIn(51077);
        // Blocked before any check, so the final result must report isBlocked.
        esm.block(CODE);
        ESMSettings settings = SettingsManager.getSettings(ESMSettings.class);
        settings.getConfig().setProperty("base_url", esm.getBaseUrl());
        settings.getConfig().setProperty("use", true);
        // Both JDK dynamic proxies answer one method each, getFactoryNumber with the expected
        // serial and getInfo with that info object; every other call returns null.
        FiscalPrinterInfo info = (FiscalPrinterInfo) Proxy.newProxyInstance(FiscalPrinterInfo.class.getClassLoader(),
                new Class<?>[]{FiscalPrinterInfo.class}, (p, m, a) -> "getFactoryNumber".equals(m.getName()) ? EsmStandIn.KKT_SERIAL : null);
        FiscalPrinter printer = (FiscalPrinter) Proxy.newProxyInstance(FiscalPrinter.class.getClassLoader(),
                new Class<?>[]{FiscalPrinter.class}, (p, m, a) -> "getInfo".equals(m.getName()) ? info : null);
        // The context must be refreshed and handed to ApplicationBaseContextProvider before the
        // connector is built.
        GenericApplicationContext context = new GenericApplicationContext();
        context.registerBean(FiscalPrinter.class, () -> printer);
        context.refresh();
        new ApplicationBaseContextProvider().setApplicationContext(context);
    }

    @AfterAll
    static void stop() {
        esm.stop();
    }

    @Test
    void initialisesAndChecksCode() {
        // the control module binary shows as running in ps
        CommandLine cmd = (CommandLine) Proxy.newProxyInstance(CommandLine.class.getClassLoader(), new Class<?>[]{CommandLine.class},
                (p, m, a) -> "execCommand".equals(m.getName()) && "ps aux".equals(a[0])
                        ? Collections.singletonList("root 1 0.0 /opt/esp/esm/bin/controlmodule") : Collections.emptyList());
        // Only execCommand with "ps aux" gets a line back; every other command gets an empty list.
        ESMConnectorImpl connector = new ESMConnectorImpl(cmd);

        // Before setup cisInfo does not throw; the failure comes back inside the CISInfo as an
        // error message and report data.
        CISInfo notSetUp = connector.cisInfo(CODE, CRPTProductGroup.milk);
        assertEquals("Проверьте настройки ТС ПИоТ и Локального модуля Честный знак", notSetUp.getErrorMessage());
        assertNotNull(notSetUp.getReportData());

        List<InitState> states = new ArrayList<>();
        // states::add collects each progress report in order, and the list's text becomes the
        // failure message if init returns false.
        assertTrue(connector.init(states::add), states.toString());
        // Only the last report is checked: it must be the CHECK_INITIALIZED step in the COMPLETE
        // state.
        InitState last = states.get(states.size() - 1);
        assertEquals(Step.CHECK_INITIALIZED, last.getStep());
        assertEquals(EsmInitState.COMPLETE, last.getState());
        assertTrue(connector.isAvailable());

        // After init the same code is found: blocked as set up, owned, not sold, and with a
        // request id.
        CISInfo info = connector.cisInfo(CODE, CRPTProductGroup.milk);
        assertEquals("04600000000008", info.getGtin());
        assertTrue(info.isBlocked());
        assertTrue(info.isOwner());
        assertFalse(info.isSold());
        assertNotNull(info.getReqId());
    }
}
