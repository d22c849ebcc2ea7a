/*
 * Drives the main slide menu. init builds a fixed item list, and each scenario-backed item is
 * registered in scenariosForMenu under its scenario class. Each executeSynced highlights the item
 * of the current scenario, or of its parent mode for sub-modes. If that scenario has a menu item,
 * it shows the menu and refreshes visibility, enablement and forbidden texts. forbiddenChecked is
 * cleared at the start of executeSynced and set once updateMenu finishes. Item taps and
 * hide-triggered completion act only after that point.
 */
package ru.vallera.viki.touch.scenarios.common;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.commons.lang3.StringUtils;

import ru.vallera.pos.settings.SettingsManager;
import ru.vallera.pos.settings.edo.EdoSettings;
import ru.vallera.viki.core.ForbiddenStateResult;
import ru.vallera.viki.core.ScenarioExecutionManager;
import ru.vallera.viki.core.base.Scenario;
import ru.vallera.viki.core.base.SubModeScenario;
import ru.vallera.viki.core.events.IdleEventListener;
import ru.vallera.viki.core.events.UserEventListener;
import ru.vallera.viki.core.scenarios.acceptance.edo.EdoMode;
import ru.vallera.viki.core.scenarios.acceptance.egais.EgaisMode;
import ru.vallera.viki.core.scenarios.common.DeveloperToolsMenuScenario;
import ru.vallera.viki.core.scenarios.common.InstructionsScenario;
import ru.vallera.viki.core.scenarios.common.MainMenuScenario;
import ru.vallera.viki.core.scenarios.common.shutdown.ShutdownMenuScenario;
import ru.vallera.viki.core.scenarios.purchase.packaging.PackagingMode;
import ru.vallera.viki.core.scenarios.purchase.refund.RefundMode;
import ru.vallera.viki.core.scenarios.purchase.sale.SaleMode;
import ru.vallera.viki.core.scenarios.settings.SettingsMode;
import ru.vallera.viki.core.scenarios.shifts.ShiftManagementMode;
import ru.vallera.viki.dependencies.VikiBundleManager;
import ru.vallera.viki.gwt.core.client.dto.IconSkin;
import ru.vallera.viki.gwt.core.client.dto.UISkins;
import ru.vallera.viki.gwt.core.client.dto.header.MenuInfo;
import ru.vallera.viki.gwt.entities.slidemenu.MenuServerAction;
import ru.vallera.viki.gwt.main.GwtUIManager;
import ru.vallera.viki.gwt.main.UI;
import ru.vallera.viki.gwt.places.common.MenuManager;
import ru.vallera.viki.lang.V;
import ru.vallera.viki.user.UserInfo;
import ru.vallera.viki.user.VikiUserService;
import ru.cynelin.edo.EdoException;
import ru.cynelin.edo.EdoModule;
import ru.cynelin.utils.DebugUtils;

public class MainMenuScenarioImpl implements MainMenuScenario, UserEventListener, IdleEventListener {
	
	/**
	 * Filled only by makeItemForScenario during init. Separator items are not registered, so
	 * updateMenu and selection never touch them.
	 */
	private final Map<Class<? extends Scenario>, MenuServerAction> scenariosForMenu = new HashMap<>();
	private final AtomicBoolean forbiddenChecked = new AtomicBoolean();
	
	@UI private MenuManager menuManager;
	private List<MenuServerAction> menuItems;
	private VikiUserService users;
	/**
	 * Kept between calls so switchSelected can clear the previous highlight before marking the new
	 * one.
	 */
	private Class currentScenarioInterface;
	/**
	 * Kept so executeSynced can relabel this item each time, depending on develop mode.
	 */
	private MenuServerAction debugTools;
	private EdoSettings edoSettings;
	private EdoModule edoModule;
	
	@Override
	public void init() {
		VikiBundleManager.getBeanWhenAvailable(EdoModule.class, edoBridge -> edoModule = edoBridge);
		// List order is display order, and the bare MenuServerAction entries act as unregistered
		// separators. Egais, EDO and debug tools start hidden, but updateMenu later overrides
		// visibility from isAvailableToDisplay.
		menuItems = Arrays.asList(
				makeItemForScenario(V.L("Menu.Sale"), UISkins.MENU_SALE, SaleMode.class),
				makeItemForScenario(V.L("Menu.Refund"), UISkins.MENU_REFUND, RefundMode.class),
				makeItemForScenario(V.L("Menu.Shifts"), UISkins.MENU_SHIFTS, ShiftManagementMode.class),
				makeItemForScenario(V.L("Menu.Packaging"), UISkins.MENU_PACKAGING, PackagingMode.class),
				makeItemForScenario(V.L("Common.Egais"), UISkins.MENU_EGAIS, EgaisMode.class, false),
				makeItemForScenario(V.L("Settings.MarkedGoods.Acceptance"), UISkins.MENU_EDO, EdoMode.class, false),
				new MenuServerAction(),
				makeItemForScenario(V.L("Common.Settings"), UISkins.MENU_SETTINGS, SettingsMode.class),
				makeItemForScenario(V.L("Menu.Instructions"), UISkins.MENU_HELP, InstructionsScenario.class),
				new MenuServerAction(),
				makeItemForScenario(V.L("Menu.SwitchOffMenu"), UISkins.MENU_POWER, ShutdownMenuScenario.class),
				debugTools = makeItemForScenario(V.L("Menu.DebugTools"), UISkins.MENU_DEBUG, DeveloperToolsMenuScenario.class, false)
				);
		edoSettings = SettingsManager.getSettings(EdoSettings.class);
		VikiBundleManager.getBeanWhenAvailable(VikiUserService.class, vikiUserService -> users = vikiUserService);
	}
	
	@Override
	public void onInitUI(GwtUIManager manager) {
		menuManager.setMainMenuItems(menuItems);
		menuManager.setOnHidden(this::completeIfForbiddenChecked);
	}
	
	private void completeIfForbiddenChecked() {
		if (forbiddenChecked.get()) {
			completeScenario();
		}
	}
	
	@Override
	public void completeScenarioVoidResult() {
		// Completes with a null result first, then hides the menu.
		completeScenario(null);
		menuManager.hideMenu();
	}
	
	@Override
	public void executeSynced(Scenario currentScenario) {
		debugTools.setName(V.L(DebugUtils.isDevelopMode() ? "Menu.DeveloperTools" : "Menu.DebugTools"))
				.setIconSkin(DebugUtils.isDevelopMode() ? UISkins.MENU_DEVELOP : UISkins.MENU_DEBUG);
		// Reset before refreshing, so taps arriving while updateMenu runs are ignored by
		// menuActionSelected.
		forbiddenChecked.set(false);
		currentScenarioInterface = switchSelected(currentScenario, currentScenarioInterface);
		if (scenariosForMenu.containsKey(currentScenarioInterface)) {
			// A missing current user shows an empty name. The name is uppercased for the menu
			// header.
			menuManager.setUserName(Optional.ofNullable(users.getCurrentUserInfo())
					.map(UserInfo::getNameForStatus)
					.orElse("")
					.toUpperCase());
			menuManager.showMenu();
			updateMenu();
		} else {
			completeIfForbiddenChecked();
		}
	}
	
	private Class switchSelected(final Scenario newScenario, Class oldScenario) {
		// A sub-mode resolves to its parent mode's class, so sub-screens highlight the parent's
		// item. If old and new are the same class, the item is cleared and then set again, so it
		// stays selected.
		final Class current = ((newScenario instanceof SubModeScenario) ? ((SubModeScenario) newScenario).getParentModeScenario() : newScenario.getScenarioInterface());
		if (oldScenario != null) {
			Optional.ofNullable(scenariosForMenu.get(oldScenario)).ifPresent(a -> a.getSelected().set(false));
		}
		Optional.ofNullable(scenariosForMenu.get(current)).ifPresent(a -> a.getSelected().set(true));
		return current;
	}
	
	private void updateMenu() {
		// Visibility is set for every registered item, but enablement and forbidden text are
		// updated only for visible ones.
		scenariosForMenu.forEach((scenario, menuItem) -> {
			final boolean isAvailableToDisplay = ScenarioExecutionManager.isAvailableToDisplay(scenario);
			menuItem.setVisible(isAvailableToDisplay);
			if (isAvailableToDisplay) {
				final ForbiddenStateResult forbiddenState = ScenarioExecutionManager.isAvailable(scenario);
				menuItem.enabledProperty().set(forbiddenState.isAvailable());
				// The EDO item is recognized by its localized name. Its text is the provider name
				// followed by ": " and the Taxcom type description when available. When
				// unavailable, the suffix is ": " plus the reason, or nothing if the reason is
				// blank.
				if (V.L("Settings.MarkedGoods.Acceptance").equals(menuItem.getInfo().getName())) {
					menuItem.getForbiddenText().set(
							getEdoProviderName() + (forbiddenState.isAvailable()
									? ": " + edoSettings.getTaxcomType().getDescription() 
									: StringUtils.isNoneBlank(forbiddenState.getDescription()) ? ": " + forbiddenState.getDescription() : ""));
				} else {
					menuItem.getForbiddenText().set(forbiddenState.getDescription());
				}
			}
		});
		forbiddenChecked.set(true);
	}
	
	/**
	 * Returns an empty string while the EDO module has not been delivered or has no plugin. If the
	 * plugin lookup throws EdoException, its message is shown in place of the provider name.
	 */
	private String getEdoProviderName() {
		try {
			if (edoModule == null || edoModule.getPlugin() == null) {
				return "";
			} else {
				return edoModule.getPlugin().getReadableName();
			}
		} catch (EdoException e) {
			return e.getMessage();
		}
	}
	
	private MenuServerAction makeItemForScenario(String itemName, IconSkin skin, Class<? extends Scenario> menuScenario) {
		return makeItemForScenario(itemName, skin, menuScenario, true);
	}
	
	/**
	 * The tap action captures the scenario class. Registering the same class twice would replace
	 * the earlier map entry.
	 */
	private MenuServerAction makeItemForScenario(String itemName, IconSkin skin, Class<? extends Scenario> menuScenario, boolean visible) {
		final MenuServerAction result =
				new MenuServerAction(
				new MenuInfo()
				.setName(itemName)
				.setIconSkin(skin)
				.setVisible(visible),
				() -> menuActionSelected(menuScenario), false);
		scenariosForMenu.put(menuScenario, result);
		return result;
	}
	
	private void menuActionSelected(Class<? extends Scenario> scenarioClass) {
		// Tapping the item of the scenario already running closes the menu with a void result
		// instead of restarting it.
		if (currentScenarioInterface == scenarioClass) {
			completeScenarioVoidResult();
		} else if (forbiddenChecked.get() && ScenarioExecutionManager.isAvailable(scenarioClass).isAvailable()) {
			menuManager.hideMenu();
			ScenarioExecutionManager.callFromMenu(scenarioClass);
		}
	}
	
}
