/*
 * Builds the settings main menu, made of groups of entries that each start one settings scenario,
 * and refreshes their state whenever the mode is shown. onInitUI creates the groups once through
 * makeItemForScenario, which also records each scenario with its entry in scenariosForMenu.
 * showMode then asks every recorded scenario whether it may run now and copies the answer into its
 * entry. It also recomputes network visibility and hands the stored groups to the settings page.
 * Activating the mode separately starts the start-key validator unless one still exists.
 */
package ru.vallera.viki.touch.scenarios.settings;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.LoggerFactory;

import ru.vallera.pos.start.DeviceInfo;
import ru.vallera.viki.core.ForbiddenStateResult;
import ru.vallera.viki.core.ScenarioExecutionManager;
import ru.vallera.viki.core.annotations.Use;
import ru.vallera.viki.core.base.GoodsImportRootScenario;
import ru.vallera.viki.core.base.Scenario;
import ru.vallera.viki.core.scenarios.about.AboutDeviceScenario;
import ru.vallera.viki.core.scenarios.loader.CynelinStartKeyValidatorScenario;
import ru.vallera.viki.core.scenarios.settings.SettingsMode;
import ru.vallera.viki.core.scenarios.settings.alcohol.egais.EgaisSettingsScenario;
import ru.vallera.viki.core.scenarios.settings.alcohol.restrictions.AlcoholRestrictionsScenario;
import ru.vallera.viki.core.scenarios.settings.date.DateTimeSettingsScenario;
import ru.vallera.viki.core.scenarios.settings.edo.EdoSettingsScenario;
import ru.vallera.viki.core.scenarios.settings.edo.MarkedGoodsSettingsScenario;
import ru.vallera.viki.core.scenarios.settings.equipment.CashDrawerSettingsScenario;
import ru.vallera.viki.core.scenarios.settings.equipment.ExchangeSettingsScenario;
import ru.vallera.viki.core.scenarios.settings.equipment.ScannerSettingsScenario;
import ru.vallera.viki.core.scenarios.settings.equipment.bank.BankTerminalSettingsScenario;
import ru.vallera.viki.core.scenarios.settings.equipment.packaging.PackagingSettingsScenario;
import ru.vallera.viki.core.scenarios.settings.equipment.scales.ScalesSettingsScenario;
import ru.vallera.viki.core.scenarios.settings.external_purchases.ExternalPurchasesSettingsScenario;
import ru.vallera.viki.core.scenarios.settings.network.EthernetNetworkSettingsScenario;
import ru.vallera.viki.core.scenarios.settings.ofd.KktSettingsScenario;
import ru.vallera.viki.core.scenarios.settings.prisma.PrismaSettingsScenario;
import ru.vallera.viki.core.scenarios.settings.sale_rules.SaleRulesScenario;
import ru.vallera.viki.core.scenarios.settings.shop.ShopInfoScenario;
import ru.vallera.viki.core.scenarios.settings.update.UpdateSettingsScenario;
import ru.vallera.viki.core.scenarios.settings.users.UserSettingsScenario;
import ru.vallera.viki.core.scenarios.settings.viki_server.KabinetSettingsScenario;
import ru.vallera.viki.core.scenarios.settings.wifi.WiFiSettingsScenario;
import ru.vallera.viki.gwt.core.client.dto.IconSkin;
import ru.vallera.viki.gwt.core.client.dto.SettingsGroupInfo;
import ru.vallera.viki.gwt.core.client.dto.UISkins;
import ru.vallera.viki.gwt.entities.VikiBooleanProperty;
import ru.vallera.viki.gwt.entities.VikiProperty;
import ru.vallera.viki.gwt.entities.settings.BaseSettingsItem;
import ru.vallera.viki.gwt.entities.settings.RunnableSettingsItem;
import ru.vallera.viki.gwt.entities.settings.SettingsGroupItem;
import ru.vallera.viki.gwt.entities.settings.SettingsMainPageEntity;
import ru.vallera.viki.gwt.main.GwtUIManager;
import ru.vallera.viki.gwt.main.UI;
import ru.vallera.viki.gwt.places.settings.SettingsPlaceManager;
import ru.vallera.viki.lang.V;
import ru.cynelin.utils.DebugUtils;

public class SettingsModeImpl implements SettingsMode, GoodsImportRootScenario {

	/**
	 * These fields are not assigned in this class. All but cynelinStartKeyValidator are passed to
	 * makeItemForScenario in onInitUI, where binding scenario::run on a null one throws
	 * NullPointerException, so they need to be set before that call.
	 */
	@Use
	private EthernetNetworkSettingsScenario networkSettings;
	@Use
	private WiFiSettingsScenario wifiSettings;
	@Use
	private DateTimeSettingsScenario dateTimeSettings;
	@Use
	private AboutDeviceScenario aboutDevice;
	@Use
	private UpdateSettingsScenario updateSettingsScenario;
	@Use
	private KktSettingsScenario kktSettingsScenario;
	@Use
	private SaleRulesScenario saleRules;
	@Use
	private ShopInfoScenario shopInfo;
	@Use
	private EgaisSettingsScenario egaisSettingsScenario;
	@Use
	private PrismaSettingsScenario prismaSettings;
	@Use
	private ExternalPurchasesSettingsScenario externalPurchasesSettings;
	@Use
	private BankTerminalSettingsScenario bankTerminalSettingsScenario;
	@Use
	private ScalesSettingsScenario scalesSettingsScenario;
	@Use
	private ScannerSettingsScenario scannerSettingsScenario;
	@Use
	private UserSettingsScenario userSettingsScenario;
	@Use
	private AlcoholRestrictionsScenario alcoholRestrictionsSettingsScenario;
	@Use
	private ExchangeSettingsScenario exchangeSettingsScenario;
	@Use
	private KabinetSettingsScenario kabinetSettingsScenario;
	@Use
	private CashDrawerSettingsScenario cashDrawerSettingsScenario;
	@Use
	private EdoSettingsScenario edoSettingsScenario;
	@Use
	private CynelinStartKeyValidatorScenario cynelinStartKeyValidator;
	@Use
	private MarkedGoodsSettingsScenario markedGoodsSettingsScenario;
	@Use
	private PackagingSettingsScenario packagingSettingsScenario;

	@UI
	private SettingsPlaceManager settingsManager;

	/**
	 * Maps each scenario that has a menu entry to that entry; updateMenu walks it to refresh
	 * enabled state and description. Because it is keyed by scenario, adding the same scenario
	 * twice would leave only the later entry here.
	 */
	private final Map<Scenario, RunnableSettingsItem> scenariosForMenu = new HashMap<>();

	/**
	 * Visibility flag bound to both the Ethernet entry and the Network group. It starts false, so
	 * both stay hidden until updateNetworkVisible first runs from showMode.
	 */
	private final VikiProperty<Boolean> ethernetVisible = VikiBooleanProperty.of(false);
	/**
	 * Top-level menu groups, filled in onInitUI and passed unchanged to every showMode call.
	 */
	private final List<BaseSettingsItem> groups = new ArrayList<>();

	@Override
	public void onInitUI(GwtUIManager manager) {
		// Read once here: on Windows the date/time and Wi-Fi entries are never created, unlike the
		// Ethernet entry, which is created on every system and only hidden.
		boolean isWindows = DeviceInfo.getInfo().isWindows();
		List<BaseSettingsItem> items;

		{
			items = new ArrayList<>();
			items.add(makeItemForScenario(saleRules, V.L("Settings.SaleRules"), UISkins.SETTINGS_RULES));
			items.add(makeItemForScenario(shopInfo, V.L("Settings.ShopInfo"), UISkins.SETTINGS_SHOP));
			items.add(makeItemForScenario(userSettingsScenario, V.L("Settings.Users"), UISkins.SETTINGS_USERS));

			if (!isWindows) {
				items.add(makeItemForScenario(dateTimeSettings, V.L("Settings.DateAndTime"), UISkins.SETTINGS_DATETIME));
			}

			items.add(makeItemForScenario(aboutDevice, V.L("Settings.AboutDevice"), UISkins.SETTINGS_ABOUT));
			items.add(makeItemForScenario(updateSettingsScenario, V.L("Settings.RemoteUpdate"), UISkins.SETTINGS_UPDATE));

			RunnableSettingsItem kkm = makeItemForScenario(kktSettingsScenario, V.L("Settings.KKT"), UISkins.SETTINGS_KKM);
			items.add(kkm);

			items.add(makeItemForScenario(kabinetSettingsScenario, V.L("Settings.Kabinet"), UISkins.SETTINGS_KABINET));
		}

		// Groups are appended in display order: Common, Alcohol, Marked goods, Network, Equipment.
		groups.add(new SettingsGroupItem(new SettingsGroupInfo().setCaption(V.L("Settings.Common")), items));
		{
			items = new ArrayList<>();
			items.add(makeItemForScenario(egaisSettingsScenario, V.L("Common.Egais"), UISkins.SETTINGS_EGAIS));
			items.add(makeItemForScenario(alcoholRestrictionsSettingsScenario, V.L("Settings.SaleRestrictions"), UISkins.SETTINGS_SALERESTRICTIONS));
		}

		groups.add(new SettingsGroupItem(new SettingsGroupInfo().setCaption(V.L("Settings.Alcohol")), items));

		{
			items = new ArrayList<>();
			items.add(makeItemForScenario(markedGoodsSettingsScenario, V.L("Settings.MarkedGoods.Sale"), UISkins.SETTINGS_MARKED_GOODS));
			items.add(makeItemForScenario(edoSettingsScenario, V.L("Settings.MarkedGoods.Acceptance"), UISkins.SETTINGS_EDO));
		}

		SettingsGroupItem tobaccoAndEdoGroup = new SettingsGroupItem(new SettingsGroupInfo().setCaption(V.L("Settings.MarkedGoods")), items);
		groups.add(tobaccoAndEdoGroup);

		{
			items = new ArrayList<>();
			RunnableSettingsItem ethernetItem = makeItemForScenario(networkSettings, V.L("Settings.Ethernet"), UISkins.SETTINGS_ETHERNET);
			ethernetItem.visibleProperty().bind(ethernetVisible);
			items.add(ethernetItem);

			if (!isWindows) {
				items.add(makeItemForScenario(wifiSettings, V.L("Settings.WiFi"), UISkins.SETTINGS_WIFI));
			}
		}

		SettingsGroupItem group = new SettingsGroupItem(new SettingsGroupInfo().setCaption(V.L("Settings.Network")), items);
		// Example: on Windows without the debug flag the flag is false and the whole group is
		// hidden; on any other system it is true and the group shows Ethernet plus Wi-Fi.
		group.visibleProperty().bind(ethernetVisible);
		groups.add(group);

		{
			items = new ArrayList<>();
			items.add(makeItemForScenario(bankTerminalSettingsScenario, V.L("Settings.BankTerminal"), UISkins.SETTINGS_BANKS));
			items.add(makeItemForScenario(packagingSettingsScenario, V.L("Settings.Packaging"), UISkins.SETTINGS_PACKAGING));
			items.add(makeItemForScenario(scalesSettingsScenario, V.L("Settings.Scales"), UISkins.SETTINGS_SCALES));
			items.add(makeItemForScenario(scannerSettingsScenario, V.L("Settings.Scanner"), UISkins.SETTINGS_SCANNER));
			items.add(makeItemForScenario(cashDrawerSettingsScenario, V.L("Settings.CashDrawer"), UISkins.SETTINGS_CASH_DRAWER));
			items.add(makeItemForScenario(exchangeSettingsScenario, V.L("Settings.1CImportExport"), UISkins.SETTINGS_1C));
			items.add(makeItemForScenario(prismaSettings, V.L("Settings.Prisma"), UISkins.SETTINGS_PRISMA));
			items.add(makeItemForScenario(externalPurchasesSettings, V.L("Settings.ExternalPurchases"), UISkins.SETTINGS_EXTERNAL_PURCHASES));
		}

		groups.add(new SettingsGroupItem(new SettingsGroupInfo().setCaption(V.L("Settings.Equipment")), items));
	}

	/**
	 * Re-evaluates every registered scenario right before the page is shown, so entries reflect
	 * current availability rather than the state at init time. The map order is arbitrary, which
	 * is harmless because each entry is updated on its own.
	 */
	private void updateMenu() {
		scenariosForMenu.forEach((key, value) -> {
			// One availability check per scenario supplies both the description and the enabled
			// flag, so both come from the same answer.
			ForbiddenStateResult availableNow = key.isAvailableNow();
			value.getDescription().setInner(availableNow.getDescription());
			value.getEnabled().setInner(availableNow.isAvailable());
		});
		updateNetworkVisible();
	}

	private void updateNetworkVisible() {
		// Network settings show on every non-Windows device, and on Windows only when the debug
		// flag is set.
		ethernetVisible.set(!DeviceInfo.getInfo().isWindows() || DebugUtils.hasDebugFlag());
	}

	private RunnableSettingsItem makeItemForScenario(Scenario scenario, String name, IconSkin skin) {
		RunnableSettingsItem item = new RunnableSettingsItem(name, null, scenario::run);
		item.setSkin(skin);
		// Registration is what makes the entry take part in updateMenu; an item built any other
		// way would keep its initial state.
		scenariosForMenu.put(scenario, item);
		return item;
	}

	@Override
	public String getHeaderTitle() {
		return V.L("Common.Settings");
	}

	/**
	 * Builds no new menu: the same groups list is passed each time, after updateMenu has refreshed
	 * the objects inside it.
	 */
	@Override
	public void showMode() {
		updateMenu();
		settingsManager.showMainPage(new SettingsMainPageEntity(groups));
	}

	/**
	 * Starts the start-key validator each time the mode is activated, but never while another one
	 * still exists.
	 */
	@Override
	public void onActivateMode() {

		// If a validator scenario still exists in the execution manager, activation only logs a
		// warning and returns instead of starting another.
		if (ScenarioExecutionManager.isScenarioExists(CynelinStartKeyValidatorScenario.class)) {

			LoggerFactory.getLogger(getClass()).warn("CynelinStartKeyValidatorScenario not completed now. Returning");

			return;
		}

		cynelinStartKeyValidator.run();
	}

}
