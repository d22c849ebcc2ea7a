/*
 * Abstract base for purchase screen modes. It handles scanned document numbers and navigation
 * between catalog tile groups. init reads the payment agent and EGAIS settings directly, but it
 * fills the service fields through availability callbacks, so each of those fields stays null
 * until its bean is delivered. A scanned document number is searched for and then turned into a
 * deferral, an error dialog or a detailed receipt copy print. Pressing a group tile moves the
 * shared catalogTileModel into sub-mode and records the parent group in subGroupId, and
 * onFinishEvent uses that record to leave sub-mode.
 */
package ru.vallera.viki.touch.scenarios.purchase;

import java.util.Arrays;

import ru.vallera.pos.check.CheckService;
import ru.vallera.pos.check.DocumentNumber;
import ru.vallera.pos.check.events.PurchaseStateListener;
import ru.vallera.pos.customerdisplay.CustomerDisplay;
import ru.vallera.pos.fiscalprinter.FFDVersion;
import ru.vallera.pos.fiscalprinter.FiscalPrinter;
import ru.vallera.pos.settings.EgaisSettings;
import ru.vallera.pos.settings.PaymentAgentsSettings;
import ru.vallera.pos.settings.SettingsManager;
import ru.vallera.viki.catalog.CatalogTileModel;
import ru.vallera.viki.catalog.VikiCatalogServiceImpl;
import ru.vallera.viki.core.ScenarioExecutionManager;
import ru.vallera.viki.core.base.HeadableScenario;
import ru.vallera.viki.core.base.ModeScenario;
import ru.vallera.viki.core.base.Scenario;
import ru.vallera.viki.core.events.FinishEventListener;
import ru.vallera.viki.core.events.TileEventListener;
import ru.vallera.viki.core.scenarios.common.ShowDialogScenario;
import ru.vallera.viki.core.scenarios.documents.PrintDetailParams;
import ru.vallera.viki.core.scenarios.documents.PrintDetailedReceiptCopyScenario;
import ru.vallera.viki.core.scenarios.documents.SearchDocumentByNumberScenario;
import ru.vallera.viki.core.scenarios.purchase.defer.DeferParams;
import ru.vallera.viki.core.scenarios.purchase.defer.MakeDeferScenario;
import ru.vallera.viki.core.scenarios.purchase.refund.RefundSearchResult;
import ru.vallera.viki.dependencies.VikiBundleManager;
import ru.vallera.viki.gwt.UIManager;
import ru.vallera.viki.gwt.core.client.dto.GroupTile;
import ru.vallera.viki.gwt.core.client.dto.TileGroup;
import ru.vallera.viki.gwt.dialogs.DialogManager;
import ru.vallera.viki.gwt.dialogs.collection.DialogsCommons;
import ru.vallera.viki.gwt.entities.dialog.simple.SimpleDialogEntity;
import ru.vallera.viki.gwt.entities.header.HeaderMenuTools;
import ru.vallera.viki.gwt.places.sale.PurchaseManager;
import ru.vallera.viki.gwt.places.sale.TilesManager;
import ru.vallera.viki.lang.V;
import ru.vallera.viki.touch.scenarios.shifts.PrintDocumentType;
import ru.vallera.viki.user.VikiUserService;
import ru.cynelin.utils.formatters.Pattern;

public abstract class BasePurchaseMode implements CommonPurchaseHandler, ModeScenario, HeadableScenario, FinishEventListener, TileEventListener
{

    protected EgaisSettings egaisSettings;
    protected PaymentAgentsSettings agentSettings;
    protected PurchaseStateListener customerDisplay;
    public CheckService checkService;
    public FiscalPrinter fiscalPrinter;

    protected abstract PurchaseManager getPurchaseManager();

    @Override
    public abstract DialogManager getDialogManager();

    protected CatalogTileModel catalogTileModel;
    private int subGroupId;
    private TilesManager tilesManager;
    protected VikiUserService userService;

    public BasePurchaseMode()
    {
    }

    @Override
    public void init()
    {
        agentSettings = (PaymentAgentsSettings) (Object) SettingsManager.getSettings(PaymentAgentsSettings.class);
        // The customer display bean is kept only as a PurchaseStateListener, so this class can
        // reach it only through purchase-state notifications.
        VikiBundleManager.getBeanWhenAvailable(CustomerDisplay.class, obj -> customerDisplay = (PurchaseStateListener)obj);
        VikiBundleManager.getBeanWhenAvailable(CheckService.class, obj -> checkService = obj);
        VikiBundleManager.getBeanWhenAvailable(FiscalPrinter.class, obj -> fiscalPrinter = obj);
        // Only the catalog tile model is kept from the catalog service. Header and tile navigation
        // below reads it, so those methods need this callback to have run first.
        VikiBundleManager.getBeanWhenAvailable(VikiCatalogServiceImpl.class, it -> catalogTileModel = it.getCatalogTileModel());
        VikiBundleManager.getBeanWhenAvailable(VikiUserService.class, it -> userService = it);
        egaisSettings = (EgaisSettings) (Object) SettingsManager.getSettings(EgaisSettings.class);
    }

    private void showDialogScenario(SimpleDialogEntity dialogEntity)
    {
        Scenario.execute(ShowDialogScenario.class, dialogEntity);
    }

    /**
     * The search result is optional, and nothing happens when no document is found. For a deferred
     * purchase with no refund purchases attached, a deferral is made from it. If refunds exist, an
     * error dialog says the deferral was paid or deleted, chosen by deferPaid(), and shows the
     * number and the creation time as day.month.year hours:minutes. Closing that dialog completes
     * the current scenario. A purchase that is not deferred goes to the detailed copy print, which
     * offers the purchase copy, receipt and refund document types.
     */
    public void onDocumentNumberBarcode(ModeScenario modeScenario, DocumentNumber documentNumber)
    {
        wrapScenario(() -> Scenario.execute(SearchDocumentByNumberScenario.class, new RefundSearchResult(documentNumber))
            .ifPresent(p -> {
                if (p.isDeferred()) {
                    if (p.getRefundPurchases().isEmpty()) {
                        Scenario.execute(MakeDeferScenario.class, new DeferParams(modeScenario, p));
                    } else {
                        showDialogScenario(DialogsCommons.getErrorGotItBad(V.L("Purchase.Defer.SearchError"), V.L(p.deferPaid() ? "Purchase.Defer.Paid" : "Purchase.Defer.Deleted", p.getNumber(), Pattern.DDMMYYYY_HHmm_dots_colon.formatter().format(p.getLocalDateTimeCreate())), ScenarioExecutionManager::completeCurrentScenario));
                    }
                } else {
                    Scenario.execute(PrintDetailedReceiptCopyScenario.class, new PrintDetailParams(modeScenario, p, documentNumber, Arrays.asList(PrintDocumentType.PURCHASE_COPY, PrintDocumentType.RECEIPT, PrintDocumentType.REFUND)));
                }
            }));
    }

    @Override
    public boolean isNewFFDSupported()
    {
        // This dereferences fiscalPrinter, which is set only by the init callback. It returns true
        // when the printer's FFD version reports support for FFD 1.0.
        return fiscalPrinter.getInfo().getFfdVersion().isSupported(FFDVersion.FFD_v1_0);
    }

    @Override
    public FiscalPrinter getFiscalPrinter()
    {
        return fiscalPrinter;
    }

    @Override
    public void onActivateMode()
    {
        // The purchase manager setters return the manager, so the clear-button caption, its
        // confirmation caption and its visibility are set in one chain each time the mode is
        // activated.
        getPurchaseManager().setClearPurchaseCaption(V.L("Purchase.DoubtingButton.ClearCheck")).setConfirmClearPurchaseCaption(V.L("Purchase.DoubtingButton.ConfirmClearCheck")).setClearButtonVisible(true);
        getPurchaseManager().getSummarizeEntity().initSelectedTaxMode();
    }

    @Override
    public HeaderMenuTools getHeaderMenuButton()
    {
        // While a sub group is open, the header shows a backward button instead of the menu
        // button.
        return catalogTileModel.isSubMode() ? HeaderMenuTools.BACKWARD : HeaderMenuTools.MENU;
    }

    @Override
    public String getHeaderTitle()
    {
        return catalogTileModel.getHeaderTitle();
    }

    @Override
    public void groupTilePressed(GroupTile groupTile)
    {
        // The tile's own group is remembered so onFinishEvent can return to it. Only the most
        // recent press is stored, so opening nested groups overwrites the earlier value.
        subGroupId = groupTile.getGroup();
        // The group to open comes from the tile data, not from getGroup(). The tiles are replaced
        // first, then sub-mode, title and group id are set. updateHead runs last so that it sees
        // the new model state.
        Integer groupId = ((TileGroup) (Object) groupTile.getTileData()).getGroupId();
        getTilesManager().updateTilesGroup(groupId, catalogTileModel.getTiles(groupId));
        catalogTileModel.setSubMode(true);
        catalogTileModel.setHeaderTitle(((TileGroup) (Object) groupTile.getTileData()).getName());
        catalogTileModel.setGroupId(groupId);
        updateHead();
    }

    @Override
    public void onFinishEvent()
    {
        // Leaving a group clears sub-mode and the title, which makes getHeaderMenuButton return
        // MENU again. It then reloads the tiles of the group remembered in subGroupId.
        catalogTileModel.setSubMode(false);
        catalogTileModel.setHeaderTitle(null);
        getTilesManager().updateTilesGroup(subGroupId, catalogTileModel.getTiles(subGroupId));
        updateHead();
    }

    /**
     * The tiles manager is fetched from the UI once, on first use, and cached in the field.
     */
    private TilesManager getTilesManager()
    {
        if (tilesManager == null) {
            tilesManager = UIManager.getUISync().getTilesManager();
        }
        return tilesManager;
    }
}
