/*
 * Runs CRPTConnectorModule against a CrptStandIn on the fixed port 8100, through a subclass whose
 * sign only wraps the data as Base64 between BEGIN and END CMS lines. Its database service uses a
 * database made for this run. Setup points both the API and the CDN base at the same local /api
 * path and clears any saved tokens. The first test signs in and then checks a code, after which
 * the short token and CDN list must be stored; the second test sends unwrapped data and expects
 * the refusal text. The database is dropped after all tests.
 */
package ru.cynelin.start.server.crpt;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;
import java.util.UUID;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import ru.cynelin.edo.cis.Status;
import ru.cynelin.server.exceptions.CRPTException;
import ru.cynelin.standin.CrptStandIn;
import ru.cynelin.start.server.crpt.settings.CRPTSettings;
import ru.cynelin.start.server.hub.domain.CISInfo;
import ru.cynelin.start.services.commandline.CommandLineService;
import ru.cynelin.start.services.db.DBServiceImpl;
import ru.cynelin.start.services.db.DatabaseSettings;
import ru.cynelin.start.services.db.PostgresService;
import ru.cynelin.start.services.db.init.PostgresDBHandler;
import ru.vallera.pos.settings.CashSettings;
import ru.vallera.pos.settings.SettingsManager;
import ru.vallera.pos.start.CRPTProductGroup;

/**
 * A mark code checked through the marking service stand-in (config crpt.properties pointed at
 * 127.0.0.1:8100/api): sign-in for the long token, the short token, the CDN list and the online
 * code check; and the stand-in's refusal of an unsigned sign-in. The
 * module's EGAIS rests store lives in a database of this test's own.
 */
class CRPTConnectorModuleTest {

    /**
     * Serves as the certificate INN, the shop INN and the INN passed to cisInfo, so all three name
     * the same taxpayer.
     */
    private static final String INN = "7707083893";
    private static final String CODE = "0104600000000008215abcdefghijkl";

    private static CrptStandIn crpt;
    private static DatabaseSettings database;
    private static DBServiceImpl db;

    /**
     * The module with the Rutoken signature replaced: the data wrapped as the token's CMS text.
     */
    private static class SignedModule extends CRPTConnectorModule {
        /**
         * When true, sign wraps the data; when false, sign returns it unchanged, so the server
         * sees no signature.
         */
        private final boolean signs;

        SignedModule(boolean signs) {
            // Only the database service is given and every other collaborator is null, so the
            // tests must stay on paths that need none of them.
            super(null, null, null, null, db, null, null);
            this.signs = signs;
        }

        @Override
        protected String getCertificateINN() {
            return INN;
        }

        @Override
        protected String getCertificateORGNIP() {
            return null;
        }

        @Override
        protected byte[] sign(byte[] data, boolean detached) {
            // Example: the bytes of "abc" become "-----BEGIN CMS-----\nYWJj\n-----END CMS-----".
            // The text is pure ASCII, so the platform charset used by getBytes does not change it.
            return signs ? ("-----BEGIN CMS-----\n" + Base64.getEncoder().encodeToString(data) + "\n-----END CMS-----").getBytes() : data;
        }
    }

    @BeforeAll
    static void start() throws Exception {
        Path properties = Files.createTempFile("database", ".properties");
        // A UUID with its dashes removed makes the database name unique to this run.
        Files.writeString(properties, "db_name=test_crpt_" + UUID.randomUUID().toString().replace("-", ""));
        database = new DatabaseSettings(properties);
        db = new DBServiceImpl(new PostgresService(database), new CommandLineService());
        // The port is fixed rather than chosen, so setup fails if 8100 is already in use.
        crpt = new CrptStandIn(8100);
        CRPTSettings settings = SettingsManager.getSettings(CRPTSettings.class);
        // Both the API base and the CDN base resolve to the same local /api root, so CDN requests
        // reach the same server.
        settings.getConfig().setProperty("baseURL", crpt.getBaseUrl() + "/api");
        settings.getConfig().setProperty("cdnBaseURL", crpt.getBaseUrl() + "/api");
        // tokens kept from an earlier run belong to an earlier stand-in
        settings.getConfig().clearProperty("shortToken");
        settings.getConfig().clearProperty("longToken");
        // The shop INN is set to the same value the certificate reports.
        SettingsManager.getSettings(CashSettings.class).setShopINN(INN);
    }

    @AfterAll
    static void stop() {
        // The module's handler is closed before the drop so that its own connection does not keep
        // the database in use.
        crpt.stop();
        db.getHandler().close();
        try (PostgresDBHandler postgres = new PostgresDBHandler(database)) {
            postgres.dropConnections(database.getDBName());
            postgres.dropDatabaseIfExists(database.getDBName());
        }
    }

    @Test
    void signsInAndChecksCode() {
        SignedModule module = new SignedModule(true);
        // Sign-in runs before the check. The short token and CDN list are asserted only after
        // cisInfo, so the check must have stored them in CRPTSettings.
        String longToken = module.getLongToken(true);
        assertNotNull(longToken);

        // The expected GTIN, INTRODUCED status, owner flag and blocked flag are what the
        // CrptStandIn answers for CODE.
        CISInfo info = module.cisInfo(INN, CODE, false, CRPTProductGroup.milk);
        assertEquals("04600000000008", info.getGtin());
        assertEquals(Status.INTRODUCED, info.getStatus());
        assertTrue(info.isOwner());
        assertFalse(info.isBlocked());
        assertNotNull(SettingsManager.getSettings(CRPTSettings.class).getShortToken());
        assertFalse(SettingsManager.getSettings(CRPTSettings.class).getCdnInfoList().isEmpty());
    }

    @Test
    void unsignedSignInIsRefused() {
        // The server's message must reach the caller unchanged as the CRPTException message.
        CRPTException e = assertThrows(CRPTException.class, () -> new SignedModule(false).getLongToken(true));
        assertEquals("Подпись не передана", e.getMessage());
    }
}
