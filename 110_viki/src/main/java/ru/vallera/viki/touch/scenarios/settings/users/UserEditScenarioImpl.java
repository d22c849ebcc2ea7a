/*
 * Builds and redraws the settings page for one user: card and PIN rows always, plus rights, tab
 * number, name and INN rows depending on the user's flags. Each edit writes into selectedUser,
 * then saveUser sends the user to the user service, replaces selectedUser with the returned object
 * and rebuilds the page and header. On a UserException, an alert is shown whose callback either
 * reloads a created user or runs a caller-supplied rollback. init must run first, because it
 * creates the kebab actions that refreshPage enables, while users and fp arrive asynchronously
 * through bean callbacks.
 */
package ru.vallera.viki.touch.scenarios.settings.users;

import java.util.Arrays;
import java.util.Collections;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;
import java.util.function.Consumer;
import java.util.function.Predicate;
import java.util.function.Supplier;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.vallera.pos.fiscalprinter.FFDVersion;
import ru.vallera.pos.fiscalprinter.FiscalPrinter;
import ru.vallera.pos.user.exception.UserException;
import ru.vallera.viki.core.annotations.Use;
import ru.vallera.viki.core.base.ResumeScenario;
import ru.vallera.viki.core.scenarios.settings.users.UserCardScenario;
import ru.vallera.viki.core.scenarios.settings.users.UserEditScenario;
import ru.vallera.viki.core.scenarios.settings.users.UserRightsScenario;
import ru.vallera.viki.core.utils.UIMapper;
import ru.vallera.viki.dependencies.VikiBundleManager;
import ru.vallera.viki.gwt.core.client.tasks.ShowKeyboardTask;
import ru.vallera.viki.gwt.dialogs.DialogManager;
import ru.vallera.viki.gwt.dialogs.collection.DialogsUsers;
import ru.vallera.viki.gwt.entities.settings.BaseSettingsItem;
import ru.vallera.viki.gwt.entities.settings.EditableSettingsItem;
import ru.vallera.viki.gwt.entities.settings.InnSettingsItem;
import ru.vallera.viki.gwt.entities.settings.PincodeSettingsItem;
import ru.vallera.viki.gwt.entities.settings.RunnableSettingsItem;
import ru.vallera.viki.gwt.entities.settings.SettingsPageEntity;
import ru.vallera.viki.gwt.entities.slidemenu.MenuServerAction;
import ru.vallera.viki.gwt.main.UI;
import ru.vallera.viki.gwt.places.settings.SettingsPlaceManager;
import ru.vallera.viki.lang.V;
import ru.vallera.viki.user.UserInfo;
import ru.vallera.viki.user.VikiRight;
import ru.vallera.viki.user.VikiUserService;

public class UserEditScenarioImpl implements UserEditScenario, ResumeScenario {

	private static final Logger log = LoggerFactory.getLogger(UserEditScenarioImpl.class);

	private static final int PINCODE_LENGTH = 6;
	/**
	 * Integer.MAX_VALUE has 10 digits, so this is 9, and any 9-digit tab number fits in an int.
	 */
	private static final int TAB_NUMBER_LENGTH = String.valueOf(Integer.MAX_VALUE).length() - 1;

	private MenuServerAction actionDuplicate;
	private MenuServerAction actionDelete;

	/**
	 * Replaced by the results of duplicateUser, updateUser and getUserInfo; only getHeaderTitle
	 * allows it to be null, and refreshPage dereferences it.
	 */
	private UserInfo selectedUser;
	private List<MenuServerAction> kebabActions;

	private VikiUserService users;
	private FiscalPrinter fp;

	@Use
	private UserRightsScenario userRightsScenario;
	@Use
	private UserCardScenario userCardScenario;

	@UI
	private DialogManager dialogManager;
	@UI
	private SettingsPlaceManager settingsManager;

	@Override
	public void init() {
		// Both fields stay null until their beans become available, and refreshPage needs both of
		// them.
		VikiBundleManager.getBeanWhenAvailable(VikiUserService.class, vikiUserService -> users = vikiUserService);
		VikiBundleManager.getBeanWhenAvailable(FiscalPrinter.class, it -> fp = it);
		actionDuplicate = UIMapper.createKebabAction(V.L("Users.Edit.Duplicate"), this::onDuplicate);
		actionDelete = UIMapper.createKebabAction(V.L("Users.Edit.Delete"), this::onDelete);
		// Returned as-is by getKebabActions; refreshPage toggles each action's enabled state per
		// user.
		kebabActions = Arrays.asList(actionDuplicate, actionDelete);
	}

	@Override
	public void executeSynced(UserInfo user) {
		selectedUser = user;
		refreshPage();
	}

	@Override
	public String getHeaderTitle() {
		return (selectedUser == null) ? V.L("Settings.Users.NewUser") : selectedUser.getNameForList();
	}

	@Override
	public List<MenuServerAction> getKebabActions() {
		return kebabActions;
	}

	private void onDelete() {
		// The first callback does nothing; the second deletes the user and finishes the scenario,
		// or logs the exception and shows an alert while leaving the page open.
		dialogManager.showDialog(DialogsUsers.warnConfirmDeleteUser(() -> {
		}, () -> {
			try {
				users.deleteUser(selectedUser);
				completeScenarioVoidResult();
			} catch (Exception e) {
				log.error("", e);
				dialogManager.showDialog(DialogsUsers.alertUser(e.getMessage()));
			}
		}));
	}

	private void onDuplicate() {
		try {
			// After this line, later edits apply to the copy; if a UserException is thrown, the
			// selection stays unchanged.
			selectedUser = users.duplicateUser(selectedUser);
			refreshPage();
			updateHead();
		} catch (UserException e) {
			dialogManager.showDialog(DialogsUsers.alertUser(e.getMessage()));
		}
	}

	private void refreshPage() {
		SettingsPageEntity page = new SettingsPageEntity();

		// A null card number is shown as an empty string, and tapping the row runs editCard with
		// the current value.
		RunnableSettingsItem card = new RunnableSettingsItem(V.L("Settings.Users.Card"), StringUtils.trimToEmpty(selectedUser.getCardNumber()),
				() -> editCard(selectedUser.getCardNumber()));
		PincodeSettingsItem pinCode = new PincodeSettingsItem(V.L("Settings.Users.Pincode"), selectedUser.getVisiblePin(),
				x -> onChangeProperty(selectedUser::setPin, selectedUser::isCreated, x), PINCODE_LENGTH);
		page.addItem(card, pinCode);

		if (selectedUser.isHasEditableRights()) {
			RunnableSettingsItem rights = new RunnableSettingsItem(V.L("Settings.Users.Rights"), this::editRights);
			page.addItem(rights);
		}

		if (selectedUser.isHasEditableTabNumber()) {
			EditableSettingsItem tabNumber = new EditableSettingsItem(V.L("Settings.Users.TabNumber"), StringUtils.trimToEmpty(selectedUser.getTabNum()),
					x -> onChangeProperty(selectedUser::setTabNum, selectedUser::isCreated, x),
					(Predicate<String>) x -> x != null && x.length() > 0 && x.length() <= TAB_NUMBER_LENGTH);
			tabNumber.setMaxLength(TAB_NUMBER_LENGTH);
			tabNumber.setKeyboardTask(ShowKeyboardTask.integerTask());
			tabNumber.setEnabled(!selectedUser.isCreated());
			page.addItem(tabNumber);
		}

		if (selectedUser.isHasEditableName()) {
			EditableSettingsItem userName = new EditableSettingsItem(V.L("Settings.Users.Name"), StringUtils.trimToEmpty(selectedUser.getName()),
					x -> onChangeProperty(selectedUser::setName, selectedUser::isCreated, x), StringUtils::isNotBlank);
			page.addItem(userName);
		}

		// fp must already be set here. The INN row appears only when the printer's FFD version
		// supports 1.05.
		boolean newFfdSupported = this.fp.getInfo().getFfdVersion().isSupported(FFDVersion.FFD_v1_05);

		if (selectedUser.isHasEditableInn() && newFfdSupported) {
			// Blank INN input is stored as null through trimToNull, while onChangeProperty's null
			// check sees the raw input.
			EditableSettingsItem userInn = new InnSettingsItem(V.L("Common.Inn"), selectedUser.getInn(), x ->
					this.onChangeProperty(s -> this.selectedUser.setInn(StringUtils.trimToNull(s)), selectedUser::isCreated, x))
							.individualOrEmpty();
			page.addItem(userInn);
		}

		actionDuplicate.enabledProperty().set(selectedUser.isCloneable());
		actionDelete.enabledProperty().set(selectedUser.isDeletable());

		settingsManager.showSettingPage(page);
	}

	private void editCard(String cardNumber) {
		// Only a present result updates the card and saves it; for a user that is not yet created,
		// a failed save clears the card number.
		userCardScenario.runWith(cardNumber).ifPresent(newCardNumber -> {
			selectedUser.setCardNumber(newCardNumber);
			saveUser(e -> e.setCardNumber(null));
		});
	}

	private void editRights() {
		// EnumSet.copyOf throws on an empty non-EnumSet collection, hence the emptySet branch. The
		// snapshot is needed because the rights scenario edits getRights() in place.
		Set<VikiRight> oldRights = selectedUser.getRights().isEmpty() ? Collections.emptySet() : EnumSet.copyOf(selectedUser.getRights());
		userRightsScenario.runWith(selectedUser);
		// Saves only when the rights actually changed; if the save fails for a user that is not
		// yet created, the rollback restores the snapshot.
		if (!oldRights.equals(selectedUser.getRights())) {
			saveUser(e -> selectedUser.setRights(oldRights));
		}
	}

	@Override
	public void onResume() {
		refreshPage();
		updateHead();
	}

	/**
	 * The setter always runs first. A save follows only when the user is created or the value is
	 * non-null, so an uncreated user can take a null value without saving. A failed save throws
	 * IllegalArgumentException to the settings item that called this.
	 */
	private void onChangeProperty(Consumer<String> prop, Supplier<Boolean> isCreate, String newValue) {
		prop.accept(newValue);
		if (isCreate.get() || newValue != null) {
			if (!saveUser()) {
				throw new IllegalArgumentException();
			}
		}
	}

	private boolean saveUser() {
		return saveUser(e -> {
		});
	}

	/**
	 * Returns true only after updateUser succeeds; every UserException path returns false. The
	 * default cashier rights are passed along with the user.
	 */
	private boolean saveUser(Consumer<UserInfo> onRollback) {
		try {
			dialogManager.showSpinner("Сохранение пользователя");
			selectedUser = users.updateUser(selectedUser, VikiRight.getDefaultCashiersRights());
			refreshPage();
			updateHead();
			
			dialogManager.hideSpinner();
			return true;
		} catch (UserException e) {
			dialogManager.showDialog(DialogsUsers.alertUser(e.getMessage(), () -> {
				// A created user is reloaded from the service, which discards local edits;
				// otherwise onRollback repairs the local object. Either way, the page and header
				// are redrawn.
				if (selectedUser.isCreated()) {
					selectedUser = users.getUserInfo(selectedUser);
				} else {
					onRollback.accept(selectedUser);
				}
				refreshPage();
				updateHead();
			}));
		}
		return false;
	}

}
