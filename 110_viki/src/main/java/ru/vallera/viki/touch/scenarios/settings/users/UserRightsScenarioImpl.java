/*
 * Lists one checkbox per right returned for the selected user, and ticking or unticking a box adds
 * or removes that right directly in selectedUser.getRights(). Nothing is saved here:
 * UserEditScenarioImpl.editRights compares a snapshot after this scenario returns and saves only
 * when the rights changed.
 */
package ru.vallera.viki.touch.scenarios.settings.users;

import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.vallera.viki.core.scenarios.settings.users.UserRightsScenario;
import ru.vallera.viki.dependencies.VikiBundleManager;
import ru.vallera.viki.gwt.entities.settings.BaseSettingsItem;
import ru.vallera.viki.gwt.entities.settings.CheckboxSettingsItem;
import ru.vallera.viki.gwt.entities.settings.SettingsGroupItem;
import ru.vallera.viki.gwt.entities.settings.SettingsPageEntity;
import ru.vallera.viki.gwt.main.UI;
import ru.vallera.viki.gwt.places.settings.SettingsPlaceManager;
import ru.vallera.viki.lang.V;
import ru.vallera.viki.user.UserInfo;
import ru.vallera.viki.user.VikiRight;
import ru.vallera.viki.user.VikiUserRole;
import ru.vallera.viki.user.VikiUserService;

public class UserRightsScenarioImpl implements UserRightsScenario {

	protected static final Logger log = LoggerFactory.getLogger(UserRightsScenarioImpl.class);

	private VikiUserService users;
	private UserInfo selectedUser;

	@UI
	private SettingsPlaceManager settingsManager;

	@Override
	public void init() {
		VikiBundleManager.getBeanWhenAvailable(VikiUserService.class, vikiUserService -> users = vikiUserService);
	}

	@Override
	public void executeSynced(UserInfo user) {
		selectedUser = user;
		refreshPage();
	}

	@Override
	public String getHeaderTitle() {
		// Falls back to the tab number when the name is blank.
		return V.L("Settings.Users.UserRightsWithName", StringUtils.defaultIfBlank(selectedUser.getName(), selectedUser.getTabNum()));
	}

	private void refreshPage() {
		// A service engineer can toggle every right; other users can toggle only the rights for
		// which checkUserRight returns true.
		boolean isServiceEngineer = users.getCurrentUserInfo().getRole() == VikiUserRole.SERVICE_ENGINEER;
		List<BaseSettingsItem> list = users.getAllRightsForUser(selectedUser).entrySet().stream()
				.map(right -> {
					CheckboxSettingsItem item = new CheckboxSettingsItem(right.getKey().getDescription(), value -> onRightChange(value, right.getKey()),
							right.getValue());
					item.setEnabled(isServiceEngineer || users.checkUserRight(right.getKey()));
					return item;
				})
				.collect(Collectors.toList());

		// All checkboxes go into a single group with an empty title.
		SettingsPageEntity page = new SettingsPageEntity(new SettingsGroupItem("", list));

		settingsManager.showSettingPage(page);
	}

	/**
	 * Mutates the live rights collection of the user object passed to executeSynced, so the caller
	 * sees the change without any return value.
	 */
	private void onRightChange(boolean value, VikiRight right) {
		if (value) {
			selectedUser.getRights().add(right);
		} else {
			selectedUser.getRights().remove(right);
		}
	}
}
