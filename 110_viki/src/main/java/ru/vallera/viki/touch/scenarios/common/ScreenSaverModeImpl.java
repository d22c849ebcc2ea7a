/*
 * Screen-saver mode. On activation it picks a logo from license and catalog state, closes any
 * dialog, shows the screen saver and logs the user out. The services it needs arrive
 * asynchronously through init, so they must be delivered before onActivateMode runs. A raw key
 * press or a stop-screen-saver event both lead to the interface's default logout handling. A
 * successful login then switches to the mode selector, while a denied one returns to login mode
 * with an alert status.
 */
package ru.vallera.viki.touch.scenarios.common;

import ru.vallera.pos.catalog.ProductTobaccoEntity;
import ru.vallera.pos.catalog.VikiCatalogService;
import ru.vallera.pos.fiscalprinter.FiscalPrinter;
import ru.vallera.pos.fiscalprinter.LicenseState;
import ru.vallera.pos.key.Key;
import ru.vallera.viki.core.ScenarioExecutionManager;
import ru.vallera.viki.core.events.RawKeyListener;
import ru.vallera.viki.core.events.StopScreenSaverEventListener;
import ru.vallera.viki.core.scenarios.common.LoginMode;
import ru.vallera.viki.core.scenarios.common.ModeSelectorScenario;
import ru.vallera.viki.core.scenarios.common.ScreenSaverMode;
import ru.vallera.viki.dependencies.VikiBundleManager;
import ru.vallera.viki.gwt.dialogs.DialogManager;
import ru.vallera.viki.gwt.main.CoreManager;
import ru.vallera.viki.gwt.main.UI;
import ru.vallera.viki.gwt.places.common.ScreenSaverPlaceManager;
import ru.vallera.viki.gwt.places.common.StatusManager;
import ru.vallera.viki.user.UserInfo;
import ru.vallera.viki.user.VikiUserService;
import ru.cynelin.header.status.AlertStatusItem;
import ru.cynelin.start.StartProductInfo;

public class ScreenSaverModeImpl implements ScreenSaverMode, StopScreenSaverEventListener, RawKeyListener {

    /**
     * Set by the init callbacks once the bundle bean is available; null until then.
     */
    private VikiUserService users;
	private FiscalPrinter fiscalPrinter;
	private VikiCatalogService catalog;

	@UI
	private CoreManager coreManager;

	@UI
	private ScreenSaverPlaceManager screenSaverPlaceManager;

	@UI
	private DialogManager dialogManager;

	@UI
	private StatusManager statusManager;

	@Override
	public void init() {
		// Each field is assigned inside its callback, so it stays null until that service is
		// registered.
		VikiBundleManager.getBeanWhenAvailable(VikiUserService.class, it -> users = it);
		VikiBundleManager.getBeanWhenAvailable(FiscalPrinter.class, it -> fiscalPrinter = it);
		VikiBundleManager.getBeanWhenAvailable(VikiCatalogService.class, cs -> catalog=cs);
	}

	@Override
	public void onActivateMode() {
		boolean standalone = StartProductInfo.getInstance().isStandalone();
		// The default logo depends only on the standalone flag and may be replaced below.
		String image = standalone ? "cynelin_logo" : "viki_logo";

		LicenseState licenseState = fiscalPrinter.getLicenseState(8);
		// The license problem image takes precedence: the tobacco image is chosen only when this
		// license is active and not near expiry, the catalog returns tobacco goods, and the second
		// license state is inactive.
		if (!licenseState.isActive() || licenseState.isExpired() || licenseState.isExpireSoon(14L))
			image = "cynelin_key_screensaver";
		else
			if (!catalog.getGoodsByClass(ProductTobaccoEntity.class, 1).isEmpty() && !fiscalPrinter.getLicenseState(5).isActive())
				image = "tobacco_screensaver";
		coreManager.setLogo(image);
		// The open dialog is closed before the screen saver is shown, and the user is logged out
		// last.
		dialogManager.closeDialog();
        screenSaverPlaceManager.show();
        users.logout();
	}

    @Override
    public void onDeactivateMode() {
        screenSaverPlaceManager.stopScreenSaver();
    }

    @Override
    public void onStopScreenSaver() {
		// Delegates to the interface default, so stopping the screen saver and pressing a key
		// leave the mode the same way.
		ScreenSaverMode.super.onLogout();
    }

    @Override
    public void onLoginSuccess(UserInfo user) {
       // A null user leaves an empty name in the status bar.
       statusManager.setUserName(user!=null?user.getNameForStatus():"");
        ScenarioExecutionManager.switchMode(ModeSelectorScenario.class);
    }

	@Override
	public void onLoginAccessDenied(UserInfo deniedUser) {
		// The name is cleared and a temporary access-denied status is added before returning to
		// login mode.
		statusManager.setUserName("");
		statusManager.addTemporaryStatus(AlertStatusItem.USER_ACCESS_DENIED);
		ScenarioExecutionManager.switchMode(LoginMode.class);
	}

	@Override
	public void onRawKey(Key key){
        // Any key, whatever its value, is treated like a stop-screen-saver event.
        ScreenSaverMode.super.onLogout();
    }
}
