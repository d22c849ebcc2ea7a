/*
 * Package-private response type for cash info that adds nothing to HubBaseResponse.
 */
package ru.cynelin.start.server.hub.domain.cash_info;

import ru.cynelin.start.server.hub.domain.HubBaseResponse;

class CashInfoResponse extends HubBaseResponse {
}
