/*
 * Sends typed requests to the hub by HTTP POST with basic auth and maps each response result
 * either to a return value or to a HubServerException. requestWrapper is the entry point. It makes
 * sure a handshake has succeeded (except for unregister), posts through requestForObject and, on
 * NEED_HANDSHAKE, handshakes again and retries. On NEED_UPDATE it runs onNeedUpdate, and on
 * NEED_REGISTERED it runs onDisconnect before throwing. The handshaked flag is shared between
 * calls and changed only inside the synchronized checkAndDoHandshake.
 */
package ru.cynelin.start.server.hub;

import com.mashape.unirest.http.Unirest;
import com.mashape.unirest.request.HttpRequest;
import com.mashape.unirest.request.HttpRequestWithBody;

import java.util.Locale;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.vallera.pos.settings.ServerSettings;
import ru.vallera.pos.settings.SettingsManager;
import ru.cynelin.domain.BaseRequest;
import ru.cynelin.start.server.AbstractServerHelper;
import ru.cynelin.start.server.KabinetMapper;
import ru.cynelin.server.exceptions.BaseServerException;
import ru.cynelin.start.server.MediaType;
import ru.cynelin.start.server.hub.domain.HubBaseResponse;
import ru.cynelin.start.server.hub.domain.HubResponseResult;
import ru.cynelin.start.server.hub.domain.handshake.HandshakeRequest;
import ru.cynelin.start.server.hub.domain.handshake.HandshakeResponse;
import ru.cynelin.start.server.hub.domain.unregister.UnregisterRequest;

public class HubServerHelper extends AbstractServerHelper {

    private static final Logger log = LoggerFactory.getLogger(HubServerHelper.class);

    /**
     * Used as the basic-auth user name for both POST and GET; the password comes from the server
     * settings.
     */
    private static final String USERNAME = "viki";

    private final Runnable onDisconnect;
    private final Runnable onNeedUpdate;

    private final UUID uuid;
    private final ServerSettings serverSettings;
    /**
     * Becomes true only after an OK handshake reply and is cleared before each new handshake reply
     * is checked.
     */
    private boolean handshaked;

    //region init

    HubServerHelper(final UUID uuid, final Runnable onDisconnect, final Runnable onNeedUpdate) {
        super(KabinetMapper.INSTANCE);
        this.uuid = uuid;
        serverSettings = SettingsManager.getSettings(ServerSettings.class);

        this.onDisconnect = onDisconnect;
        this.onNeedUpdate = onNeedUpdate;
    }

    //endregion

    //region request

    final <T extends HubBaseResponse, R extends BaseRequest<T>> T requestWrapper(R request) throws HubServerException {
        // Every failure leaves as HubServerException: ones raised inside pass through unchanged,
        // and any other exception is logged and wrapped as UNKNOWN.
        try {
            if (!(request instanceof UnregisterRequest)) {
                // UnregisterRequest можно послать без handshake
                checkAndDoHandshake(false);
            }

            T response = requestForObject(request);

            switch (response.getResult()) {
                case USER_FAILURE:
                    throw new HubServerException(HubResponseResult.USER_FAILURE, response.getMessage());
                case NEED_UPDATE:
                    throw needUpdateException();
                case NEED_HANDSHAKE:
                    if (request instanceof HandshakeRequest) {
                        throw invalidNeedHandshakeException();
                    }

                    // Forces a new handshake even when the flag is set, then retries the whole
                    // request recursively. A handshake request answered with NEED_HANDSHAKE is
                    // rejected just above, so the handshake never triggers itself.
                    checkAndDoHandshake(true);

                    return requestWrapper(request);
                case NEED_REGISTERED:
                    log.warn("Cash was unregister");

                    // Tells the owner that the cash is no longer registered before the caller sees
                    // the exception.
                    onDisconnect.run();

                    throw new HubServerException(HubResponseResult.NEED_REGISTERED);
                case REQUEST_FAILURE:
                    throw new HubServerException(HubResponseResult.REQUEST_FAILURE, response.getMessage());
                case OK:
                    return response;
                default:
                    throw defaultFailureActionException(response);
            }
        } catch (HubServerException e) {
            throw e;
        } catch (Exception e) {
            // log - ошибка, но пробрасываем исключение с кодом UNKNOWN тому, кто запроил
            log.error("Unhandled error on send", e);

            throw new HubServerException(HubResponseResult.UNKNOWN, e);
        }
    }

    private HubServerException needUpdateException() {
        // Runs the update callback as a side effect, so a NEED_UPDATE reply to either a request or
        // a handshake notifies the owner before the exception is thrown.
        onNeedUpdate.run();

        return new HubServerException(HubResponseResult.NEED_UPDATE);
    }

    private <T extends HubBaseResponse> HubServerException defaultFailureActionException(T response) {
        log.error("Server sent bad response: result = {}, message = '{}'", response.getResult(), response.getMessage());

        return new HubServerException(response.getResult(), response.getMessage());
    }

    //endregion

    //region helper

    @Override
    protected final String getUrlToHost() {
        // Built from the settings when called; host "h" and port 8080 give "h:8080/viki/v1".
        return String.format("%s:%s/%s", serverSettings.getHubHost(), serverSettings.getHubPort(), "viki/v1");
    }

    //endregion

    //region handshake

    private synchronized void checkAndDoHandshake(boolean force) throws HubServerException {
        // Because this is synchronized, concurrent callers run one handshake at a time. A caller
        // that was blocked finds the flag set afterwards and returns without a second handshake,
        // unless forced.
        if (handshaked && !force) {
            return;
        }

        HandshakeResponse response = requestForObject(new HandshakeRequest(uuid));

        // Cleared before the result is checked, so any non-OK reply, even to a forced handshake,
        // leaves the helper unhandshaked and the next request tries again. A transport failure
        // thrown above leaves the flag unchanged.
        handshaked = false;

        switch (response.getResult()) {
            case NEED_UPDATE:
                throw needUpdateException();
            case NEED_HANDSHAKE:
                throw invalidNeedHandshakeException();
            case REQUEST_FAILURE:
                throw new HubServerException(HubResponseResult.REQUEST_FAILURE);
            case OK:
                handshaked = true;

                return;
            default:
                throw defaultFailureActionException(response);
        }
    }

    /**
     * Turns any transport BaseServerException into CONNECTION_FAILURE, so callers can tell network
     * errors from results sent by the server.
     */
    private <T, R extends BaseRequest<T>> T requestForObject(R request) throws HubServerException {
        try {
            return postRequestForObject(request);
        } catch (BaseServerException e) {
            log.error("", e);
            throw new HubServerException(HubResponseResult.CONNECTION_FAILURE, e);
        }
    }

    //endregion

    private HubServerException invalidNeedHandshakeException() {
        // Logged as an error and reported to the caller as REQUEST_FAILURE.
        log.error("{} get for {}", HubResponseResult.NEED_HANDSHAKE, HandshakeRequest.class);

        return new HubServerException(HubResponseResult.REQUEST_FAILURE);
    }

    //region unirest

    @Override
    protected final HttpRequestWithBody httpPostRequest(String url) {

        // POST sends JSON with the default locale's language and basic-auth credentials on every
        // request.
        return Unirest.post(url)
                .header("Content-Type", MediaType.JSON_UTF_8.toString())
                .header("Accept-Language", Locale.getDefault().getLanguage())
                .basicAuth(USERNAME, serverSettings.getHubPassword()); // устанавливаем заголовок с авторизационными данными
    }

    @Override
    protected HttpRequest httpGetRequest(String url) {
        // GET uses the same language and auth headers as POST but sets no content type.
        return Unirest.get(url)
                .header("Accept-Language", Locale.getDefault().getLanguage())
                .basicAuth(USERNAME, serverSettings.getHubPassword()); // устанавливаем заголовок с авторизационными данными
    }

    //endregion
}
