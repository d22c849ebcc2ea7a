/*
 * User editor type: a UIVoidResultScenario over UserInfo that is also a HeadableScenario.
 */
package ru.vallera.viki.core.scenarios.settings.users;

import ru.vallera.viki.core.base.HeadableScenario;
import ru.vallera.viki.core.base.UIVoidResultScenario;
import ru.vallera.viki.user.UserInfo;

public interface UserEditScenario extends UIVoidResultScenario<UserInfo>, HeadableScenario {
}
