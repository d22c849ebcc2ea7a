/*
 * Checks a mark code against LocalCrptModuleStandIn through CRPTLocalModuleImpl, which takes its
 * connection from the shared CRPTLocalModuleSettings object that start() fills in. start() runs
 * once before the test and points those settings at the module's reported port, with the module's
 * own login and password, while stop() shuts the module down after all tests. The test first
 * expects a successful lookup, then breaks the password in the same settings object. It restores
 * the password in a finally block, so the shared settings end the run as they began.
 */
package ru.cynelin.localcrpt;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import ru.cynelin.server.exceptions.CRPTException;
import ru.cynelin.standin.LocalCrptModuleStandIn;
import ru.cynelin.start.server.crpt.settings.CRPTLocalModuleSettings;
import ru.cynelin.start.server.hub.domain.CISInfo;
import ru.vallera.pos.settings.SettingsManager;
import ru.vallera.pos.start.CRPTProductGroup;

/**
 * A mark code is checked in the local CRPT module stand-in through CRPTLocalModuleImpl: the module
 * speaks only API v2, so the connector switches from v1 on its 404; with wrong credentials the
 * module is not ready and the caller's exception is thrown.
 */
class CRPTLocalModuleImplTest {

    /**
     * The expected GTIN 04600000000008 is the 14 digits that follow the leading 01 of this code.
     */
    private static final String CODE = "0104600000000008215abcdefghijkl";

    private static LocalCrptModuleStandIn module;
    private static CRPTLocalModuleSettings settings;

    @BeforeAll
    static void start() throws Exception {
        module = new LocalCrptModuleStandIn(0);
        // Blocking the code beforehand is what the isBlocked assertion later reads back.
        module.block(CODE);
        settings = SettingsManager.getSettings(CRPTLocalModuleSettings.class);
        settings.getConfig().setProperty("useLocalCRPTModule", true);
        settings.getConfig().setProperty("serverHost", "127.0.0.1");
        settings.getConfig().setProperty("port", module.getPort());
        settings.getConfig().setProperty("login", LocalCrptModuleStandIn.LOGIN);
        settings.getConfig().setProperty("password", LocalCrptModuleStandIn.PASSWORD);
        // Starting from v1 forces the version switch, and the later apiVersion assertion shows
        // that the switched value is written back into these same settings.
        settings.getConfig().setProperty("apiVersion", "v1");
    }

    @AfterAll
    static void stop() {
        module.stop();
    }

    @Test
    void checkCodeAndNotReady() {
        CRPTLocalModuleImpl localModule = new CRPTLocalModuleImpl(null);
        CISInfo info = localModule.checkCisInLocalCRPTDatabase(CODE, CRPTProductGroup.milk, new CRPTException("CRPT is unavailable"));
        assertEquals("04600000000008", info.getGtin());
        assertTrue(info.isBlocked());
        assertEquals(LocalCrptModuleStandIn.API_VERSION, settings.getApiVersion());

        settings.getConfig().setProperty("password", "wrong");
        try {
            CRPTException unavailable = new CRPTException("CRPT is unavailable");
            // assertSame requires the exact exception object handed in to come back out, not a
            // wrapped or newly built one.
            assertSame(unavailable, assertThrows(CRPTException.class,
                    () -> new CRPTLocalModuleImpl(null).checkCisInLocalCRPTDatabase(CODE, CRPTProductGroup.milk, unavailable)));
            assertFalse(new CRPTLocalModuleImpl(null).checkAccessLocalCRPTModuleDatabase());
        } finally {
            settings.getConfig().setProperty("password", LocalCrptModuleStandIn.PASSWORD);
        }
    }
}
