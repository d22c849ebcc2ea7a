/*
 * Maps each Taxcom API operation to its path suffix and builds its full URL by prefixing the
 * server host.
 */
package ru.cynelin.edo.taxcom;

import org.apache.commons.lang3.StringUtils;

import ru.vallera.pos.settings.SettingsManager;
import ru.vallera.pos.settings.edo.EdoProvider;
import ru.vallera.pos.settings.edo.EdoSettings;

public enum Methods {
    CERTIFICATE_LOGIN("CertificateLogin"),
    /**
     * The trailing slash lets callers append a message id or container name straight to the URL.
     */
    GET_MESSAGE("GetMessage/"),
    GET_MESSAGE_LIST("GetMessageList"),
    GET_MY_ACCOUNT_INFO("GetMyAccountInfo"),
    SEND_MESSAGE("SendMessage/"),
    GET_CONTACTS("GetContactListUpdates"),
    ACCEPT_CONTACT("AcceptContact"),
    REJECT_CONTACT("RejectContact"),
    ;

    private final String address;
    private final EdoSettings edoSettings = SettingsManager.getSettings(EdoSettings.class);

    Methods(String address) {
        this.address = address;
    }

    public String getUrl() {
        // A blank configured URL falls back to the Taxcom host for the configured contour; the
        // path is then appended as is, so the host value must end where the path can follow.
        String serverHost = StringUtils.defaultIfBlank(edoSettings.getUrl(), EdoProvider.TAXCOM.getHostByContour(edoSettings.getContourType()));
        return serverHost + address;
    }
}
