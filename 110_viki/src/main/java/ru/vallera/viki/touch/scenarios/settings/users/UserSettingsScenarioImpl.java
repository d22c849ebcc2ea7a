/*
 * Shows the users settings page: a lock-screen toggle, a user-division toggle, the list of visible
 * users and, when both toggles are on, a button that adds a user. Each toggle writes its setting
 * and then rebuilds the whole page. Visibility bindings hide rows immediately, and the rebuild
 * then updates the add button. Opening a user, either existing or newly created, runs the edit
 * scenario and rebuilds the page afterwards, so the list reflects renames, card changes and
 * deletions.
 */
package ru.vallera.viki.touch.scenarios.settings.users;

import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;

import ru.vallera.pos.settings.SettingsManager;
import ru.vallera.pos.settings.StartSettings;
import ru.vallera.pos.user.exception.UserException;
import ru.vallera.viki.core.annotations.Use;
import ru.vallera.viki.core.scenarios.settings.users.UserEditScenario;
import ru.vallera.viki.core.scenarios.settings.users.UserSettingsScenario;
import ru.vallera.viki.dependencies.VikiBundleManager;
import ru.vallera.viki.gwt.core.client.dto.ButtonSkin;
import ru.vallera.viki.gwt.core.client.dto.DialogActionInfo;
import ru.vallera.viki.gwt.core.client.dto.IconSkin;
import ru.vallera.viki.gwt.core.client.dto.UISkins;
import ru.vallera.viki.gwt.dialogs.DialogManager;
import ru.vallera.viki.gwt.dialogs.collection.DialogsUsers;
import ru.vallera.viki.gwt.entities.dialog.simple.DialogServerAction;
import ru.vallera.viki.gwt.entities.settings.BaseSettingsItem;
import ru.vallera.viki.gwt.entities.settings.SettingsGroupItem;
import ru.vallera.viki.gwt.entities.settings.SettingsPageEntity;
import ru.vallera.viki.gwt.entities.settings.ToggleSettingsItem;
import ru.vallera.viki.gwt.entities.settings.UserSettingsItem;
import ru.vallera.viki.gwt.main.UI;
import ru.vallera.viki.gwt.places.settings.SettingsPlaceManager;
import ru.vallera.viki.lang.V;
import ru.vallera.viki.user.LoginMethod;
import ru.vallera.viki.user.UserInfo;
import ru.vallera.viki.user.VikiUserRole;
import ru.vallera.viki.user.VikiUserService;

public class UserSettingsScenarioImpl implements UserSettingsScenario {

	/**
	 * Loaded in init. Inside refreshPage, a local list with the same name shadows this field from
	 * the users stream onward, so the lock-screen toggle reads the field before that point.
	 */
	private StartSettings settings;

	private VikiUserService users;

	@Use
	private UserEditScenario userEditScenario;

	@UI
	private DialogManager dialogManager;
	@UI
	private SettingsPlaceManager settingsManager;

	@Override
	public String getHeaderTitle() {
		return V.L("Settings.Users");
	}

	@Override
	public void init() {
		VikiBundleManager.getBeanWhenAvailable(VikiUserService.class, vikiUserService -> users = vikiUserService);
		settings = SettingsManager.getSettings(StartSettings.class);
	}

	@Override
	public void executeSynced() {
		refreshPage();
	}

	private void refreshPage() {
		ToggleSettingsItem lockScreenSetting = new ToggleSettingsItem(V.L("Settings.Users.UseLockScreen"), null, this::onUseLockScreen, settings.isUseLockScreen());
		ToggleSettingsItem useDivisionSetting = new ToggleSettingsItem(V.L("Settings.Users.UseUserDivisionMode"), null, this::onUseDivisionMode,
				users.isUserDivisionMode());
		// The division toggle is visible only while the lock screen is on.
		useDivisionSetting.visibleProperty().bind(lockScreenSetting.onChangeProperty());

		List<UserInfo> visibleUsers = users.getVisibleUsers();
		List<BaseSettingsItem> settings = visibleUsers.stream()
				.map(it -> {
					// A card description is shown only for a non-blank card number; otherwise the
					// description is empty.
					String description = StringUtils.isNotBlank(it.getCardNumber()) ? V.L("Settings.Users.UserDescription", it.getCardNumber()) : "";
					return new UserSettingsItem(it.getNameForList(), description, () -> editUser(it),
							it.getLoginMethods().stream()
									.map(this::getUserIconSkin)
									.collect(Collectors.toList()));
				}
		).collect(Collectors.toList());

		SettingsGroupItem usersGroup = new SettingsGroupItem(V.L("Settings.Users"), settings);
		// When the only visible user is a service engineer, the list depends on the lock screen
		// alone; in every other case, both toggles must be on.
		if (visibleUsers.size() == 1 && visibleUsers.get(0).getRole() == VikiUserRole.SERVICE_ENGINEER) {
			usersGroup.visibleProperty().bind(lockScreenSetting.onChangeProperty());
		} else {
			usersGroup.visibleProperty().bind(lockScreenSetting.onChangeProperty().and(useDivisionSetting.onChangeProperty()));
		}

		SettingsPageEntity page = new SettingsPageEntity(lockScreenSetting, useDivisionSetting, usersGroup);
		// Read once when the page is built; because both toggle handlers rebuild the page, the add
		// button follows the toggles.
		if (lockScreenSetting.get() && useDivisionSetting.get()) {
			page.setFabAction(new DialogServerAction(
					new DialogActionInfo().setSkin(ButtonSkin.getAddUserSkin()),
					() -> {
						try {
							// Creates the user from an empty UserInfo before editing it; a
							// UserException shows an alert and opens no editor.
							editUser(users.createUser(new UserInfo()));
						} catch (UserException e) {
							dialogManager.showDialog(DialogsUsers.alertUser(e.getMessage()));
						}
					}
			));
		}

		settingsManager.showSettingPage(page);
	}

	private void onUseLockScreen(boolean value) {
		settings.setUseLockScreen(value);
		refreshPage();
	}

	private IconSkin getUserIconSkin(LoginMethod loginMethod) {
		// Any login method other than PIN or CARD gets the ALERT icon.
		switch (loginMethod) {
			case PIN:
				return UISkins.PIN;
			case CARD:
				return UISkins.CARD;
			default:
				return UISkins.ALERT;
		}
	}

	private void onUseDivisionMode(boolean value) {
		users.setUserDivisionMode(value);
		refreshPage();
	}

	/**
	 * Refreshes the page after the edit scenario returns.
	 */
	private void editUser(UserInfo user) {
		userEditScenario.runWith(user);
		refreshPage();
	}
}
