package ru.vallera.pos.user.events;

import ru.vallera.pos.user.UserEntity;

/**
 * A user logged in or out, or was refused.
 */
public interface UserLoginListener {

	void eventAccessDenied();

	void eventUserLogin(UserEntity loggedUser);

	void eventUserLogout(UserEntity loggedUser);
}
