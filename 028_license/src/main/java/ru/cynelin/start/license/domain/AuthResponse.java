/*
 * Auth reply whose TokenData yields the token stored in LicenseSettings.
 */
package ru.cynelin.start.license.domain;

import ru.cynelin.start.license.domain.data.TokenData;

public class AuthResponse extends BaseResponse<TokenData> {
}
