/*
 * A UIScenario typed with String twice that also listens for user card events.
 */
package ru.vallera.viki.core.scenarios.settings.users;

import ru.vallera.viki.core.base.UIScenario;
import ru.vallera.viki.core.events.UserCardEventListener;

public interface UserCardScenario extends UIScenario<String, String>, UserCardEventListener {
}
