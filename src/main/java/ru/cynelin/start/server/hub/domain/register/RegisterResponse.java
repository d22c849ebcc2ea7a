/*
 * The hub's response to a register request; its data part is a RegisterResponseData.
 */
package ru.cynelin.start.server.hub.domain.register;

import ru.cynelin.start.server.hub.domain.HubResponseWithData;

public class RegisterResponse extends HubResponseWithData<RegisterResponseData, RegisterResponse> {
}
