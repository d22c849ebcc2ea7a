package ru.cynelin.start.server.hub.domain.who_am_i;

/**
 * The cabinet owner the register is bound to; null when it is bound to none.
 */
public class WhoAmIResponseData {
    private String owner;

    public String getOwner() {
        return owner;
    }
}
