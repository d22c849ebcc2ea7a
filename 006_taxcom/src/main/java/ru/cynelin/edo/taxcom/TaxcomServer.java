/*
 * Exposes the Taxcom operations as plain calls that pair a Methods URL with a TaxcomHelper
 * request. The caller obtains a session token from getToken and passes it to every other call,
 * where it is sent as the Assistant-key header. Text results are decoded with the platform default
 * charset. Methods returning Void discard the response body; failures surface only as exceptions
 * from the helper.
 */
package ru.cynelin.edo.taxcom;

import java.time.LocalDateTime;

import org.apache.commons.lang3.tuple.ImmutablePair;
import org.jetbrains.annotations.NotNull;

import ru.cynelin.utils.formatters.Pattern;

public class TaxcomServer {
    private final TaxcomHelper edoHelper = new TaxcomHelper();

    public byte[] getToken(byte[] certificate) {
        // A null token is passed because this call is what yields the token.
        return edoHelper.rawRequestWithBody(Methods.CERTIFICATE_LOGIN.getUrl(), null, certificate);
    }

    /**
     * The cutoff is sent as the DATE query parameter, formatted with the
     * YYYYMMDD_HHmmss_dash_colon_T pattern.
     */
    public String getAllDocuments(String token, @NotNull LocalDateTime lastRecordDateTime) {
        return new String(
                edoHelper.rawRequest(
                        Methods.GET_MESSAGE_LIST.getUrl(),
                        token,
                        ImmutablePair.of("DATE", lastRecordDateTime.format(Pattern.YYYYMMDD_HHmmss_dash_colon_T.formatter()))
                )
        );
    }

    public String getMyAccountInfo(String token) {
        return new String(
                edoHelper.rawRequest(Methods.GET_MY_ACCOUNT_INFO.getUrl(), token)
        );
    }

    public byte[] getDocument(String id, String token) {
        // The id is appended to the path, which already ends in a slash.
        return edoHelper.rawRequest(Methods.GET_MESSAGE.getUrl() + id, token);
    }

    public Void sendDocument(String containerName, String token, byte[] body) {
        edoHelper.rawRequestWithBody(Methods.SEND_MESSAGE.getUrl() + containerName, token, body);
        return null;
    }

    public String getContacts(String token){
        return new String(
                edoHelper.rawRequest(Methods.GET_CONTACTS.getUrl(),token));
    }

    public Void acceptContact(String accountId, String token){
        // The contact's account id goes in the id query parameter of a GET request.
        edoHelper.rawRequest(Methods.ACCEPT_CONTACT.getUrl(), token, ImmutablePair.of("id", accountId));
        return null;
    }

    public Void rejectContact(String accountId, String token){
        edoHelper.rawRequest(Methods.REJECT_CONTACT.getUrl(), token, ImmutablePair.of("id", accountId));
        return null;
    }

}
