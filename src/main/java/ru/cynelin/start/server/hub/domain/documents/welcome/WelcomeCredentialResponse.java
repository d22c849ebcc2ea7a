/*
 * A hub response whose data part is a WelcomeCredentialData holding the login.
 */
package ru.cynelin.start.server.hub.domain.documents.welcome;

import ru.cynelin.start.server.hub.domain.HubResponseWithData;

public class WelcomeCredentialResponse extends HubResponseWithData<WelcomeCredentialData, WelcomeCredentialResponse> {
}
