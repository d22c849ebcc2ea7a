/*
 * Points LicenseSettings at a LicenseServerStandIn built with port 0 and clears the stored token
 * before the test. activate must then throw a CRPTException whose message is
 * LicenseServerStandIn.REFUSAL, and the token must still be null afterwards.
 */
package ru.cynelin.start.license;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.lang.reflect.Field;

import org.apache.commons.configuration.PropertiesConfiguration;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import ru.cynelin.server.exceptions.CRPTException;
import ru.cynelin.standin.LicenseServerStandIn;
import ru.vallera.pos.settings.LicenseSettings;
import ru.vallera.pos.settings.SettingsManager;

/**
 * Activation of a key against the licence server stand-in, which always refuses: the program
 * reports the server's own message and keeps no token.
 */
class LicenseModuleImplTest {

    private static LicenseServerStandIn server;

    @BeforeAll
    static void start() throws Exception {
        server = new LicenseServerStandIn(0);
        LicenseSettings settings = SettingsManager.getSettings(LicenseSettings.class);
        // The private licenseProperties field is read by reflection so that the URL and token are
        // set on the same settings instance SettingsManager returns to the module.
        Field field = LicenseSettings.class.getDeclaredField("licenseProperties");
        field.setAccessible(true);
        PropertiesConfiguration properties = (PropertiesConfiguration) field.get(settings);
        properties.setProperty("licenseServerURL", server.getBaseUrl());
        // Clearing the token first means the final assertNull proves the refused activation stored
        // nothing, not just that nothing was there before.
        properties.setProperty("licenseServerToken", null);
    }

    @AfterAll
    static void stop() {
        server.stop();
    }

    @Test
    void activationIsRefused() {
        LicenseModuleImpl module = new LicenseModuleImpl(null);
        CRPTException e = assertThrows(CRPTException.class, () -> module.activate("SHORT-KEY"));
        assertEquals(LicenseServerStandIn.REFUSAL, e.getMessage());
        assertNull(SettingsManager.getSettings(LicenseSettings.class).getToken());
    }
}
