/*
 * The hub's answer to a product reload; it adds nothing to HubBaseResponse.
 */
package ru.cynelin.start.server.hub.domain.reload_products;

import ru.cynelin.start.server.hub.domain.HubBaseResponse;

public class ReloadProductsResponse extends HubBaseResponse {
}
