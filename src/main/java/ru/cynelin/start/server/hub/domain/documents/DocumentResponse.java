package ru.cynelin.start.server.hub.domain.documents;

import ru.cynelin.start.server.hub.domain.HubBaseResponse;

/**
 * The hub's answer to a batch of documents (purchases, moneys, shifts, registrations).
 */
public class DocumentResponse extends HubBaseResponse {
}
