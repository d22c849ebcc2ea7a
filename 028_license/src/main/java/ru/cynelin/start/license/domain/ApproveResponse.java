/*
 * Reply to an approval, with its data payload typed as Void.
 */
package ru.cynelin.start.license.domain;

public class ApproveResponse extends BaseResponse<Void> {
}
