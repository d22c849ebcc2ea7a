/*
 * Response to a payment-status update, with nothing added to VoidResponse.
 */
package ru.cynelin.lottery.domain;

public class SendStatusWinResponse extends VoidResponse {

}
