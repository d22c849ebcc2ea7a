/*
 * Drives license activation against a license server. It gets a bearer token, keeps it in
 * LicenseSettings, builds activation and approval requests, and sends them through
 * LicenseServerHelper. The stored token is shared state: getToken fills it on first use and
 * refreshToken overwrites it. Every request goes through withRefreshToken, which reacts to a
 * RefreshTokenException by authenticating once more and repeating the call. Activation also needs
 * fiscal printer data, so it may block while the printer becomes available.
 */
package ru.cynelin.start.license;

import java.time.Duration;
import java.util.concurrent.Callable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.vallera.pos.CashException;
import ru.vallera.pos.fiscalprinter.FiscalPrinter;
import ru.vallera.pos.fiscalprinter.FiscalPrinterInfo;
import ru.vallera.pos.settings.LicenseSettings;
import ru.vallera.pos.settings.SettingsManager;
import ru.vallera.viki.lang.V;
import ru.cynelin.rutoken.RutokenException;
import ru.cynelin.server.exceptions.CRPTException;
import ru.cynelin.server.exceptions.RefreshTokenException;
import ru.cynelin.start.license.domain.ActivationRequest;
import ru.cynelin.start.license.domain.ActivationResponse;
import ru.cynelin.start.license.domain.ApproveRequest;
import ru.cynelin.start.license.domain.ApproveResponse;
import ru.cynelin.start.license.domain.AuthRequest;
import ru.cynelin.start.license.domain.AuthResponse;
import ru.cynelin.utils.concurrent.ThreadUtils;

public class LicenseModuleImpl implements LicenseModule {

    private final Logger log = LoggerFactory.getLogger(getClass());

    private final LicenseServerHelper helper;
    private final LicenseSettings settings;
    private final FiscalPrinter fiscalPrinter;

    public LicenseModuleImpl(FiscalPrinter fiscalPrinter) {
        this.fiscalPrinter = fiscalPrinter;
        helper = new LicenseServerHelper();
        settings = SettingsManager.getSettings(LicenseSettings.class);
    }

    public void start() throws CashException {
        try {
            // Fetches a token in advance only when none is stored and isUse() holds. Any failure
            // is logged and swallowed, so startup goes on without a token.
            if (settings.getToken() == null && isUse()) {
                refreshToken();
            }
        } catch (Exception e) {
            log.error("Can't get authorization token. {}.Message is '{}'", e.getClass().getSimpleName(), e.getMessage());
        }
    }

    public String activate(String shortKey) {
        // The request is built inside the lambda. A retry after a token refresh therefore calls
        // getToken again, sends the new token and reads the printer info again.
        ActivationResponse response = withRefreshToken(() -> helper.postRequestForObject(new ActivationRequest(getToken(), settings.getUUID(), shortKey, getFiscalPrinterInfo())), this::refreshToken);
        return response.getData().getLongKey();
    }

    public void approve(String shortKey, String longKey) {
        withRefreshToken(() -> helper.postRequestForObject(new ApproveRequest(getToken(), settings.getUUID(), shortKey, longKey)), this::refreshToken);
    }

    private FiscalPrinterInfo getFiscalPrinterInfo() {
        try {
            // Printer availability is checked through ThreadUtils with a 100 ms step and a
            // one-minute limit. Any exception from that wait or from getInfo ends as the
            // CashException below.
            ThreadUtils.waitWhileAndThrow(() -> fiscalPrinter != null && fiscalPrinter.isAvailable(), Duration.ofMillis(100), Duration.ofMinutes(1));
            return fiscalPrinter.getInfo();
        } catch (Exception e) {
            throw new CashException("Невозможно получить данные принтера\n" + V.L("Forbidden.PrinterIsNotAvailable"));
        }
    }

    private void refreshToken() {
        // Authenticates with the username and password from settings and overwrites the stored
        // token. A failed call leaves the old token in place.
        String token = helper.postRequestForObject(new AuthRequest(settings.getLicenseServerUsername(), settings.getLicenseServerPassword())).getData().getToken();
        settings.setToken(token);
    }

    private String getToken() {
        if (settings.getToken() == null) {
            refreshToken();
        }
        return settings.getToken();
    }

    private <T> T withRefreshToken(Callable<T> callable, Runnable refreshToken) throws CRPTException {
        try {
            return callable.call();
        } catch (RefreshTokenException e) {
            // The retry happens only once. A failure of the second call is rethrown if it is a
            // CRPTException and otherwise wrapped in one with its message. An exception thrown by
            // the refresh itself leaves the method unchanged, because the sibling catch clauses do
            // not handle it.
            refreshToken.run();
            try {
                return callable.call();
            } catch (CRPTException ce) {
                throw ce;
            } catch (Exception ee) {
                throw new CRPTException(ee.getMessage());
            }
        } catch (CRPTException | RutokenException e) {
            throw e;
        } catch (Exception e) {
            throw new CRPTException(e.getMessage());
        }
    }
}
