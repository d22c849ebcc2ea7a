/*
 * Maps each Taxcom API operation to a path suffix; getUrl prefixes it with the host of the
 * configured Taxcom type.
 */
package ru.cynelin.edo.taxcom;

import ru.vallera.pos.settings.SettingsManager;
import ru.vallera.pos.settings.edo.EdoSettings;

public enum Methods {

    CERTIFICATE_LOGIN("CertificateLogin"),
    /**
     * Trailing slash lets callers append a message id or container name, e.g. id 42 gives host +
     * GetMessage/42.
     */
    GET_MESSAGE("GetMessage/"),
    GET_MESSAGE_LIST("GetMessageList"),
    GET_MY_ACCOUNT_INFO("GetMyAccountInfo"),
    SEND_MESSAGE("SendMessage/"),
    GET_CONTACTS("GetContactListUpdates"),
    ACCEPT_CONTACT("AcceptContact"),
    REJECT_CONTACT("RejectContact");

    private final String address;
    private final EdoSettings edoSettings = SettingsManager.getSettings(EdoSettings.class);

    Methods(String address) {
        this.address = address;
    }

    public String getUrl() {
        return edoSettings.getTaxcomType().getHost() + address;
    }
}
