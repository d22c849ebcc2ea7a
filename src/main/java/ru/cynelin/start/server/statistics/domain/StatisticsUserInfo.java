package ru.cynelin.start.server.statistics.domain;

import ru.vallera.viki.user.UserInfo;

/**
 * A user of the register as the statistics name it: no pins, only the name, role and rights.
 */
public class StatisticsUserInfo {
    private String name;
    private String role;
    private String rights;

    public static StatisticsUserInfo fromUserInfo(UserInfo user) {
        StatisticsUserInfo result = new StatisticsUserInfo();
        result.name = user.getName();
        result.role = user.getRole() == null ? null : user.getRole().toString();
        result.rights = user.getRights() == null ? null : user.getRights().toString();
        return result;
    }

    public String getName() {
        return name;
    }

    public String getRole() {
        return role;
    }

    public String getRights() {
        return rights;
    }
}
