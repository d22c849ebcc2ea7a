/*
 * Base class for responses that add no fields of their own to BaseResponse.
 */
package ru.cynelin.lottery.domain;

public class VoidResponse extends BaseResponse {

}
