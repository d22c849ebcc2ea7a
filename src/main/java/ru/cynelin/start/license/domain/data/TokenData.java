/*
 * Carries one token value, readable only through its getter.
 */
package ru.cynelin.start.license.domain.data;

public class TokenData {
    private String token;

    public String getToken() {
        return token;
    }
}
