/*
 * Handles a product that could not be found during a purchase: it shows one of several dialogs and
 * completes the scenario either with a product from a follow-up scenario or with a void result.
 * `init` reads the server settings and registers callbacks that fill the service fields once their
 * beans become available. `executeSynced` uses those fields without null checks, so it expects
 * `init` to have run and the beans to have been delivered. With a barcode, it reports the event
 * and then offers either a remote search or an optional create action. Without a barcode, it only
 * shows an error dialog.
 */
package ru.vallera.viki.touch.scenarios.purchase.products.errors;

import ru.vallera.pos.fiscalprinter.FiscalPrinter;
import ru.vallera.pos.settings.ServerSettings;
import ru.vallera.pos.settings.SettingsManager;
import ru.vallera.pos.techprocess.TechProcessEvents;
import ru.vallera.viki.core.ScenarioExecutionManager;
import ru.vallera.viki.core.annotations.Use;
import ru.vallera.viki.core.scenarios.purchase.packaging.PackagingMode;
import ru.vallera.viki.core.scenarios.purchase.packaging.ProductCreationParams;
import ru.vallera.viki.core.scenarios.purchase.packaging.ProductCreationScenario;
import ru.vallera.viki.core.scenarios.purchase.products.SearchProductInKabinetParams;
import ru.vallera.viki.core.scenarios.purchase.products.SearchProductInKabinetScenario;
import ru.vallera.viki.core.scenarios.purchase.products.errors.NotFoundProductParams;
import ru.vallera.viki.core.scenarios.purchase.products.errors.NotFoundProductScenario;
import ru.vallera.viki.dependencies.VikiBundleManager;
import ru.vallera.viki.gwt.dialogs.DialogManager;
import ru.vallera.viki.gwt.dialogs.collection.DialogsPurchase;
import ru.vallera.viki.gwt.entities.Entity;
import ru.vallera.viki.gwt.main.UI;
import ru.vallera.viki.lang.V;
import ru.vallera.viki.user.VikiRight;
import ru.vallera.viki.user.VikiUserService;
import ru.cynelin.start.server.hub.HubServerBridge;

public class NotFoundProductScenarioImpl implements NotFoundProductScenario {

    private TechProcessEvents techProcessEvents;

    private HubServerBridge hubServerBridge;

    private FiscalPrinter fp;

    private VikiUserService users;

    private ServerSettings serverSettings;

    @UI
    private DialogManager dialogManager;

    @Use
    private SearchProductInKabinetScenario searchProductInKabinet;
    @Use
    private ProductCreationScenario createProduct;

    @Override
    public void init() {
        serverSettings = SettingsManager.getSettings(ServerSettings.class);
        // Each callback assigns its field only when the bean becomes available; until then the
        // field stays null.
        VikiBundleManager.getBeanWhenAvailable(TechProcessEvents.class, it -> techProcessEvents = it);
        VikiBundleManager.getBeanWhenAvailable(HubServerBridge.class, it -> hubServerBridge = it);
        VikiBundleManager.getBeanWhenAvailable(FiscalPrinter.class, it -> fp = it);
        VikiBundleManager.getBeanWhenAvailable(VikiUserService.class, it -> users = it);
    }

    @Override
    public void executeSynced(NotFoundProductParams notFoundParams) {
        String barcode = notFoundParams.getBarcode();
        // Records whether a PackagingMode scenario is currently running, so the remote search
        // knows it was started from packaging.
        boolean fromPackagingMode = ScenarioExecutionManager.isScenarioExists(PackagingMode.class);
        if (barcode != null) {
            // Reports the missing barcode before any dialog is shown.
            techProcessEvents.eventNotFoundBarcode(barcode);

            // The search offer appears only when the hub is registered and the search setting is
            // enabled. Its confirm action completes with the found product or null; its other
            // action completes with a void result.
            if (hubServerBridge.isRegistered() && serverSettings.isKabinetSearchEnabled()) {
                dialogManager.showDialog(DialogsPurchase
                        .alertProductNotFoundByBarcode(
                                barcode,
                                () -> completeScenario(searchProductInKabinet
                                        .runWith(new SearchProductInKabinetParams(barcode, notFoundParams.getProductType())
                                                .setMaxRetailPrice(notFoundParams.getMaxRetailPrice())
                                                .setFromPackaging(fromPackagingMode))
                                        .orElse(null)),
                                this::completeScenarioVoidResult));
            } else {
                // The create button gets a null action, leaving nothing to run, unless license
                // state 8 is active and the user holds CREATE_PRODUCTS. When the action is
                // present, it completes with whatever the creation scenario returns, or null.
                dialogManager.showDialog(DialogsPurchase
                        .alertProductNotFoundByBarcode(
                                barcode,
                                V.L("Common.Buttons.Create"),
                                fp.getLicenseState(8).isActive() && users.checkUserRight(VikiRight.CREATE_PRODUCTS)
                                        ? () -> completeScenario(
                                                createProduct.runWith(ProductCreationParams.of(barcode).setFromPackaging(true)).orElse(null))
                                        : null,
                                this::completeScenarioVoidResult));
            }
        } else {
            // The casts give both branches of the conditional one common type. With an item the
            // dialog names it; otherwise a generic add-error dialog is shown with an empty
            // message.
            dialogManager.showDialog(
                    notFoundParams.getItem() != null
                            ? (Entity) DialogsPurchase.alertProductNotFoundByItem(notFoundParams.getItem(), this::completeScenarioVoidResult)
                            : (Entity) DialogsPurchase.alertErrorOnAddProduct("", this::completeScenarioVoidResult));
        }
    }
}
