/*
 * Carries a cashier's identity and rights inside a request or task: tabNumber, name, INN,
 * password, card and a set of VikiRight permissions. CashierMetaFactory fills it, putting the
 * user's hashed PIN into password and keeping tabNumber only when it is a digit string.
 */
package ru.cynelin.start.server.hub.domain;

import java.util.EnumSet;
import java.util.Set;

import ru.vallera.viki.user.VikiRight;
import ru.cynelin.domain.BaseRequestData;
import ru.cynelin.start.server.hub.task.BaseTaskData;

public class CashierMeta implements BaseRequestData, BaseTaskData {

    private static final long serialVersionUID = 5420830263734075310L;

    private String tabNumber;
    private String name;
    private String inn;
    private String password;
    private String card;
    /**
     * Starts as an empty EnumSet, so getPermissions is non-null until setPermissions stores
     * something else, which may be null.
     */
    private Set<VikiRight> permissions = EnumSet.noneOf(VikiRight.class);

    public String getName() {
        return name;
    }

    public String getInn() {
        return inn;
    }

    public String getTabNumber() {
        return tabNumber;
    }

    public String getPassword() {
        return password;
    }

    public String getCard() {
        return card;
    }

    public Set<VikiRight> getPermissions() {
        return permissions;
    }

    /**
     * Every setter returns this so the factory can chain them in one expression.
     */
    public CashierMeta setTabNumber(String tabNumber) {
        this.tabNumber = tabNumber;
        return this;
    }

    public CashierMeta setName(String name) {
        this.name = name;
        return this;
    }

    public CashierMeta setInn(String inn) {
        this.inn = inn;
        return this;
    }

    public CashierMeta setPassword(String password) {
        this.password = password;
        return this;
    }

    public CashierMeta setCard(String card) {
        this.card = card;
        return this;
    }

    public CashierMeta setPermissions(Set<VikiRight> permissions) {
        this.permissions = permissions;
        return this;
    }
}
