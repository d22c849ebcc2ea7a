/*
 * Wraps each Taxcom operation as one call on a shared TaxcomHelper, building URLs from Methods and
 * passing the access token obtained via getToken to later calls.
 */
package ru.cynelin.edo.taxcom;

import org.apache.commons.lang3.tuple.ImmutablePair;

public class TaxcomServer {

    private final TaxcomHelper edoHelper = new TaxcomHelper();

    /**
     * No token exists yet, so login posts the given body without the token header and returns the
     * raw response bytes.
     */
    public byte[] getToken(byte[] body) {
        return edoHelper.rawRequestWithBody(Methods.CERTIFICATE_LOGIN.getUrl(), null, body);
    }

    public String getAllDocuments(String token, String date) {
        // Text responses are decoded with the platform default charset.
        return new String(edoHelper.rawRequest(Methods.GET_MESSAGE_LIST.getUrl(), token,
                ImmutablePair.of("DATE", date)));
    }

    public String getMyAccountInfo(String token) {
        return new String(edoHelper.rawRequest(Methods.GET_MY_ACCOUNT_INFO.getUrl(), token));
    }

    public byte[] getDocument(String id, String token) {
        return edoHelper.rawRequest(Methods.GET_MESSAGE.getUrl() + id, token);
    }

    /**
     * The response body is discarded; failures arrive only as exceptions from the helper, the same
     * as for accept and reject.
     */
    public Void sendDocument(String containerName, String token, byte[] body) {
        edoHelper.rawRequestWithBody(Methods.SEND_MESSAGE.getUrl() + containerName, token, body);
        return null;
    }

    public String getContacts(String token) {
        return new String(edoHelper.rawRequest(Methods.GET_CONTACTS.getUrl(), token));
    }

    public Void acceptContact(String id, String token) {
        edoHelper.rawRequest(Methods.ACCEPT_CONTACT.getUrl(), token, ImmutablePair.of("id", id));
        return null;
    }

    public Void rejectContact(String id, String token) {
        edoHelper.rawRequest(Methods.REJECT_CONTACT.getUrl(), token, ImmutablePair.of("id", id));
        return null;
    }
}
