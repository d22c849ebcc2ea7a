/*
 * Server reply whose data is an Activation; activate reads its long key.
 */
package ru.cynelin.start.license.domain;

import ru.cynelin.start.license.domain.data.Activation;

public class ActivationResponse extends BaseResponse<Activation> {
}
