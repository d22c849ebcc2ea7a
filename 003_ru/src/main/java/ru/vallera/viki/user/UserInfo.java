/*
 * Holds one user's data for the user settings screens and the login status line. It is built from
 * a UserEntity, from a bare PIN and card pair, or as a copy of another UserInfo. The entity
 * constructor derives the login methods from which credentials are present, and sets the edit,
 * clone and delete flags from the role and from whether the user is the current one. The setters
 * trim blank input to null and remove a login method when its credential is cleared. compareTo
 * puts the current user first, then special roles, then named users before unnamed ones, then
 * sorts by display name.
 */
package ru.vallera.viki.user;

import java.util.EnumSet;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;

import ru.vallera.pos.user.UserEntity;
import ru.vallera.viki.lang.V;

public class UserInfo implements Comparable<UserInfo> {

    /**
     * Shown in place of the PIN whenever a hash exists; setPin recognises it coming back unchanged
     * and keeps the stored hash.
     */
    private static final String HIDDEN_PIN_PLACEHOLDER = "\u2022\u2022\u2022\u2022\u2022\u2022";

    private long roleGuid;
    private String tabNum;
    private String name;
    private String cardNumber;
    /**
     * Starts as an empty EnumSet so the copy constructor can addAll into it.
     */
    private Set<VikiRight> rights = EnumSet.noneOf(VikiRight.class);
    private VikiUserRole vikiRole = VikiUserRole.CUSTOM;
    private String hashedPin;
    private String pin;
    private EnumSet<LoginMethod> loginMethods = EnumSet.noneOf(LoginMethod.class);
    private boolean anyCardUser;

    private long guid;
    private boolean isCloneable = true;
    private boolean isDeletable = true;
    private boolean hasEditableRights = true;
    private boolean hasEditableName = true;
    private boolean hasEditableTabNumber = true;
    private boolean hasEditableInn = true;
    private boolean isCurrentUser;

    private UserLoginResult loginResult;

    private String inn;

    /**
     * loginResult is kept even when user is null; in that case every other field keeps its
     * default.
     */
    public UserInfo(UserEntity user, UserLoginResult loginResult, UserEntity userToFind) {
        this.loginResult = loginResult;

        if (user == null) {
            return;
        }

        roleGuid = user.getRole().getGuid();
        vikiRole = VikiUserRole.getRoleByGuid(roleGuid);
        name = user.getName();
        tabNum = user.getTabNum();
        if (anyCardUser && userToFind != null) {
            // Номер карты берётся из set10Card, а если он пуст - вычисляется из сырого штрихкода
            cardNumber = StringUtils.defaultIfBlank(userToFind.getSet10Card(), VikiUserService.getCardNumberFromRawBarcode(userToFind.getBarcode()));
        } else {
            // trimToNull stores a blank card as null, so later null checks treat it as no card.
            cardNumber = StringUtils.trimToNull(user.getSet10Card());
        }
    }

    public UserInfo() {
    }

    public UserInfo(UserEntity user) {
        // A currentUserGuid of 0 marks the user as current only if its own guid is also 0.
        this(user, 0);
    }

    /**
     * guid stays 0 here, so isCreated, isDeletable and isCloneable all return false.
     */
    public UserInfo(String pin, String cardNumber) {
        this.pin = pin;
        this.cardNumber = cardNumber;
    }

    public UserInfo(UserEntity user, long currentUserGuid) {
        guid = user.getGuid();
        // The current user can never be deleted or have their rights edited.
        isCurrentUser = guid == currentUserGuid;
        if (isCurrentUser) {
            isDeletable = false;
            hasEditableRights = false;
        }

        tabNum = user.getTabNum();
        name = user.getName();
        cardNumber = StringUtils.trimToNull(user.getSet10Card());

        // A blank stored hash counts as no PIN.
        hashedPin = StringUtils.trimToNull(user.getPasswordUnique());

        roleGuid = user.getRole().getGuid();
        vikiRole = VikiUserRole.getRoleByGuid(roleGuid);
        inn = user.getInn();

        // Example: card "123" and blank hash give {CARD}; both null give {NONE}, so the set is
        // never empty after this constructor.
        if (cardNumber != null) {
            loginMethods.add(LoginMethod.CARD);
        }
        if (hashedPin != null) {
            loginMethods.add(LoginMethod.PIN);
        }
        if (loginMethods.isEmpty()) {
            loginMethods.add(LoginMethod.NONE);
        }
        // The rights come from the role, not from the user.
        rights = user.getRole().getRights();
        // Special roles lock every flag except hasEditableInn, which is set separately below.
        if (vikiRole.isSpecialRole()) {
            isCloneable = false;
            isDeletable = false;
            hasEditableRights = false;
            hasEditableName = false;
            hasEditableTabNumber = false;
        }
        // This overwrites the default for every role, so only the service engineer has a read-only
        // INN.
        hasEditableInn = !(vikiRole == VikiUserRole.SERVICE_ENGINEER);
    }

    /**
     * Copies only credentials, name, tab number, guid and rights; role, INN, flags and login
     * methods keep their defaults.
     */
    public UserInfo(UserInfo clonedUser) {
        pin = clonedUser.pin;
        hashedPin = clonedUser.hashedPin;
        cardNumber = clonedUser.cardNumber;
        name = clonedUser.name;
        tabNum = clonedUser.tabNum;
        guid = clonedUser.guid;
        rights.addAll(clonedUser.rights);
    }

    public Set<VikiRight> getRights() {
        return rights;
    }

    public UserInfo setRights(Set<VikiRight> rights) {
        this.rights = rights;
        return this;
    }

    public EnumSet<LoginMethod> getLoginMethods() {
        // Returns a copy, so callers cannot change the internal set.
        return EnumSet.copyOf(loginMethods);
    }

    public String getTabNum() {
        return tabNum;
    }

    /**
     * For a non-special user with a blank name and tab number "17", the result is the localized
     * unnamed label followed by " 17".
     */
    public String getNameForList() {
        if (vikiRole.isSpecialRole()) {
            return vikiRole.getName();
        }
        return StringUtils.defaultIfBlank(name, V.L("Settings.Users.UnnamedUser") + ' ' + tabNum);
    }

    /**
     * Users created by setAnyCardUser are shown by card number, or by the unnamed label when no
     * card is set.
     */
    public String getNameForStatus() {
        if (!anyCardUser) {
            return getNameForList();
        }
        if (cardNumber == null) {
            return V.L("Settings.Users.UnnamedUser") + ' ' + tabNum;
        }
        return V.L("Settings.Users.Card") + ' ' + cardNumber;
    }

    public String getName() {
        return name;
    }

    public String getVisiblePin() {
        // The hash itself is never exposed to the UI.
        return hashedPin == null ? null : HIDDEN_PIN_PLACEHOLDER;
    }

    public String getCardNumber() {
        return cardNumber;
    }

    public UserInfo setAnyCardUser(String barcode) {
        this.cardNumber = barcode;
        this.anyCardUser = true;
        return this;
    }

    public long getGuid() {
        return guid;
    }

    public boolean isHasEditableName() {
        return hasEditableName;
    }

    public boolean isHasEditableRights() {
        return hasEditableRights;
    }

    public boolean isDeletable() {
        // A user that is not yet created (guid 0) can never be deleted or cloned, whatever the
        // flag says.
        return isDeletable && isCreated();
    }

    public boolean isCloneable() {
        return isCloneable && isCreated();
    }

    public boolean isHasEditableTabNumber() {
        return hasEditableTabNumber;
    }

    public String getPin() {
        return pin;
    }

    public UserInfo setTabNum(String tabNum) {
        this.tabNum = StringUtils.trimToNull(tabNum);
        return this;
    }

    public UserInfo setName(String name) {
        this.name = StringUtils.trimToNull(name);
        return this;
    }

    /**
     * Clearing the card removes CARD, but setting a card does not add it back.
     */
    public UserInfo setCardNumber(String cardNumber) {
        String newCardNumber = StringUtils.trimToNull(cardNumber);
        if (newCardNumber == null) {
            loginMethods.remove(LoginMethod.CARD);
        }
        this.cardNumber = newCardNumber;
        return this;
    }

    /**
     * Blank input clears both the PIN and the hash and removes PIN; the placeholder leaves pin
     * null and keeps the hash; any other value becomes the new plain PIN.
     */
    public UserInfo setPin(String pin) {
        String newPin = StringUtils.trimToNull(pin);
        // Reset before the branches, so the placeholder case ends with no new PIN.
        this.pin = null;
        if (newPin == null) {
            hashedPin = null;
            loginMethods.remove(LoginMethod.PIN);
        } else if (!pin.equals(HIDDEN_PIN_PLACEHOLDER)) {
            this.pin = newPin;
        }

        return this;
    }

    public void setHashedPin(String hashedPin) {
        this.hashedPin = hashedPin;
    }

    public long getRoleGuid() {
        return roleGuid;
    }

    public String getHashedPin() {
        return hashedPin;
    }

    @Override
    public int compareTo(UserInfo o) {
        // The current user sorts first, checked before anything else.
        if (isCurrentUser) {
            return -1;
        }
        if (o.isCurrentUser) {
            return 1;
        }
        if (vikiRole.isSpecialRole() && !o.vikiRole.isSpecialRole()) {
            return -1;
        }
        if (!vikiRole.isSpecialRole() && o.vikiRole.isSpecialRole()) {
            return 1;
        }
        // When both are special or both are not, named users come before unnamed ones.
        if (getName() == null && o.getName() != null) {
            return 1;
        }
        if (getName() != null && o.getName() == null) {
            return -1;
        }
        // The final tie-break compares display names without regard to case.
        return getNameForList().compareToIgnoreCase(o.getNameForList());
    }

    public UserLoginResult getLoginResult() {
        return loginResult;
    }

    public boolean isCreated() {
        // Users not built from an entity keep guid 0 and count as not created.
        return guid != 0;
    }

    public boolean isHasEditableInn() {
        return hasEditableInn;
    }

    public String getInn() {
        return inn;
    }

    public void setInn(String inn) {
        this.inn = inn;
    }

    public VikiUserRole getRole() {
        return vikiRole;
    }

    public boolean hasDefaultPin() {
        // A role with no default PIN always gives false; otherwise the stored hash must equal it
        // exactly.
        return vikiRole.getDefaultPin() != null && vikiRole.getDefaultPin().equals(hashedPin);
    }
}
