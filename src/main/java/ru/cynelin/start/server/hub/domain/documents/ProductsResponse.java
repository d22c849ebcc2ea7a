/*
 * A hub response about products that adds no fields to HubBaseResponse.
 */
package ru.cynelin.start.server.hub.domain.documents;

import ru.cynelin.start.server.hub.domain.HubBaseResponse;

public class ProductsResponse extends HubBaseResponse {
}
