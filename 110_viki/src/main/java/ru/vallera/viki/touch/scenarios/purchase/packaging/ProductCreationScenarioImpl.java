/*
 * Builds and runs a touch-screen card dialog that lets a cashier create a new catalog product from
 * a prefilled ProductMeta, then saves it to the catalog. executeSynced stores the run's inputs and
 * calls showProductDialog, which builds every control, applies the type, marking and measure rules
 * through refresh, and shows the dialog. Change handlers keep dependent fields in step while the
 * dialog is open, and scanned barcodes and articles are added to the sets held by productMeta.
 * onSave validates, rejects barcodes already in the catalog, copies the controls back into
 * productMeta, imports it and completes the scenario with the resulting goods.
 */
package ru.vallera.viki.touch.scenarios.purchase.packaging;

import java.math.BigDecimal;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.lang3.BooleanUtils;
import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.vallera.pos.catalog.CatalogService;
import ru.vallera.pos.catalog.ProductEntity;
import ru.vallera.pos.catalog.handlers.MeasureEntityCache;
import ru.vallera.pos.check.BigDecimalConverter;
import ru.vallera.pos.currency.CurrencyUtil;
import ru.vallera.pos.fiscalprinter.FiscalPrinter;
import ru.vallera.pos.fiscalprinter.TaxMode;
import ru.vallera.pos.kabinet.ProductType;
import ru.vallera.pos.kabinet.TaxMeta;
import ru.vallera.pos.settings.ServerSettings;
import ru.vallera.pos.settings.SettingsManager;
import ru.vallera.pos.start.catalog.StartCatalogService;
import ru.vallera.viki.core.annotations.Use;
import ru.vallera.viki.core.scenarios.purchase.packaging.BarcodesOperationParam;
import ru.vallera.viki.core.scenarios.purchase.packaging.ProductAddBarcodeScenario;
import ru.vallera.viki.core.scenarios.purchase.packaging.ProductCreationParams;
import ru.vallera.viki.core.scenarios.purchase.packaging.ProductCreationScenario;
import ru.vallera.viki.core.scenarios.purchase.packaging.ProductRemoveBarcodeScenario;
import ru.vallera.viki.dependencies.VikiBundleManager;
import ru.vallera.viki.gwt.core.client.dto.CardDialogInfo;
import ru.vallera.viki.gwt.core.client.dto.DialogActionInfo;
import ru.vallera.viki.gwt.core.client.dto.UISkins;
import ru.vallera.viki.gwt.core.client.keyboard.KeyboardLayout;
import ru.vallera.viki.gwt.dialogs.DialogManager;
import ru.vallera.viki.gwt.dialogs.collection.DialogsPurchase;
import ru.vallera.viki.gwt.entities.Entity;
import ru.vallera.viki.gwt.entities.dialog.card.CardButton;
import ru.vallera.viki.gwt.entities.dialog.card.CardDialogEntity;
import ru.vallera.viki.gwt.entities.dialog.card.CardDropdown;
import ru.vallera.viki.gwt.entities.dialog.card.CardDropdownOption;
import ru.vallera.viki.gwt.entities.dialog.card.CardGroup;
import ru.vallera.viki.gwt.entities.dialog.card.CardInput;
import ru.vallera.viki.gwt.entities.dialog.card.CardInputBase;
import ru.vallera.viki.gwt.entities.dialog.card.CardItem;
import ru.vallera.viki.gwt.entities.dialog.card.CardRunnable;
import ru.vallera.viki.gwt.entities.dialog.card.CardToggle;
import ru.vallera.viki.gwt.entities.dialog.card.CardValidator;
import ru.vallera.viki.gwt.entities.dialog.simple.DialogServerAction;
import ru.vallera.viki.gwt.keyboard.KeyboardFactory;
import ru.vallera.viki.gwt.main.UI;
import ru.vallera.viki.lang.V;
import ru.cynelin.edo.ParsedExciseBarcode;
import ru.cynelin.start.catalog.Tax;
import ru.cynelin.start.server.hub.HubServerBridge;
import ru.cynelin.start.server.hub.domain.ProductMeta;
import ru.cynelin.start.server.hub.domain.ProductSpiritsMeta;

public class ProductCreationScenarioImpl implements ProductCreationScenario {

    private static final Logger log = LoggerFactory.getLogger(ProductCreationScenarioImpl.class);
    /**
     * Sentinel option appended last to the measure dropdown; choosing it shows the free-text
     * measureManual input, and on save the measure comes from that input instead of the dropdown.
     */
    private static final String MEASURE_MANUAL = "Вручную";
    /**
     * Default measure for non-scalable products and the value every type change first resets the
     * measure dropdown to.
     */
    private static final String MEASURE_COUNTABLE = "шт";
    /**
     * Default measure for SCALABLE products, both on first display when the product has no measure
     * and after switching the type to SCALABLE.
     */
    private static final String MEASURE_SCALABLE = "кг";
    /**
     * Service beans filled in asynchronously by init; they stay null until the bundle manager
     * delivers each bean.
     */
    private FiscalPrinter fiscalPrinter;
    private ServerSettings serverSettings;
    private StartCatalogService startCatalogService;
    private CatalogService catalogService;
    private HubServerBridge hub;

    /**
     * Per-run state set by executeSynced and read by the dialog builders, handlers and onSave;
     * productMeta is both the source of the initial values and the object filled in on save.
     */
    private ProductMeta productMeta;
    private BigDecimal                                  maxRetailPrice;

    /**
     * Dialog controls are rebuilt on each showProductDialog call; the change handlers and onSave
     * read them, so they must exist before any handler runs.
     */
    private CardDialogEntity                      dialog;
    private CardInputBase<?, ?>                   productName;
    private CardDropdown<Tax>                     taxEdit;
    private CardInputBase<?, ?>                   price;
    private CardDropdown<String>                  measureEdit;
    private CardInputBase<?, ?>                   measureManual;
    private CardDropdown<ProductType>             productTypeEdit;
    private CardToggle                            isMarked;

    private CardGroup    alcoFields;
    private CardInputBase<?, ?> alcTypeCode;
    private CardInputBase<?, ?> alcoCapacity;
    private CardInputBase<?, ?> alcContent;
    private CardInputBase<?, ?> alcCode;
    private CardInputBase<?, ?> precision;
    private CardInputBase<?, ?> groupName;
    private CardRunnable barcodesItem;

    private CardInput partialContent;

    @UI
    private DialogManager dialogManager;

    @Use
    private ProductAddBarcodeScenario    addBarcodeScenario;

    @Use
    private ProductRemoveBarcodeScenario removeBarcodeScenario;

    /**
     * When true, a successful save ends with a success dialog offering label printing instead of
     * completing at once.
     */
    private boolean                      fromPackaging;

    @Override
    public void init() {
        // Each bean is assigned in a callback when it becomes available, so a call to
        // showProductDialog or onSave before then sees a null field.
        VikiBundleManager.getBeanWhenAvailable(CatalogService.class, it -> catalogService = it);
        VikiBundleManager.getBeanWhenAvailable(StartCatalogService.class, it -> startCatalogService = it);
        VikiBundleManager.getBeanWhenAvailable(FiscalPrinter.class, it -> fiscalPrinter = it);
        VikiBundleManager.getBeanWhenAvailable(HubServerBridge.class, it -> hub = it);
        serverSettings = SettingsManager.getSettings(ServerSettings.class);
    }

    @Override
    public void executeSynced(ProductCreationParams params) {
        // Copies the run's inputs into fields before building the dialog, because
        // showProductDialog and every handler read them from there rather than from params.
        this.maxRetailPrice = params.getMaxRetailPrice();
        this.productMeta = params.getProductMeta();
        this.fromPackaging = params.isFromPackaging();
        showProductDialog();
    }

    private void showProductDialog() {
        dialogManager.showSpinner(V.L("Common.Spinners.Wait"));
        productName = new CardInput(V.L("Purchase.EditPosition.Name"),
                KeyboardFactory.stringKeyboard(KeyboardLayout.RU))
                .required(V.L("Purchase.EditPosition.Name.Required"))
                .init(productMeta.getName());

        // The price keyboard is capped at the maximum retail price when one is given, otherwise at
        // Integer.MAX_VALUE, with two decimal places in both cases.
        price = new CardInput(V.L("Purchase.EditPosition.JustPrice"), KeyboardFactory.doubleKeyboard(maxRetailPrice != null?maxRetailPrice.doubleValue():Integer.MAX_VALUE, 2))
                .required(V.L("Purchase.EditPosition.Price.Required"))
                .setSuffix(" " + V.L("Currency.Sign"))
                .setFocusNext(false);
        // Only a known maximum retail price prefills the price, formatted with two decimals;
        // otherwise the required field starts empty.
        if(maxRetailPrice != null) {
            price.init(BigDecimalConverter.toString(maxRetailPrice, 2));
        }

        partialContent = new CardInput(
            V.L("Purchase.EditPosition.PartialContent"),
            KeyboardFactory.integerKeyboard(4));

        taxEdit = new CardDropdown<Tax>(V.L("Purchase.EditPosition.Tax"), getTaxes())
                .required(V.L("Purchase.EditPosition.Tax.Required"));
        // Tax default: the server's default tax when printer license state 8 is active and
        // settings ask for it; else NDS_NO_TAX when the printer lists no DEFAULT tax mode; else no
        // preset and the cashier must choose.
        if (fiscalPrinter.getLicenseState(8).isActive() && serverSettings.isUseDefaultTax()) {
            taxEdit.init(serverSettings.getDefaultTax());
        } else if (fiscalPrinter.getInfo().getTaxModes().stream().noneMatch(t -> t == TaxMode.DEFAULT)) {
            taxEdit.init(Tax.NDS_NO_TAX);
        }

        measureManual = new CardInput(V.L("Purchase.EditPosition.Measure.New"), KeyboardFactory.stringKeyboard(KeyboardLayout.RU))
                .required(V.L("Purchase.EditPosition.Measure.Required"))
                .setOnChangeValue(this::onMeasureManualEdit);

        measureEdit = new CardDropdown<>(V.L("Purchase.EditPosition.Measure"), getMeasures())
                .setOnChangeValue(this::onMeasureDropdownEdit);
        // Measure selection: a blank measure picks kg for SCALABLE and pieces otherwise; a measure
        // found in the cache is selected as is; any other value selects the manual option and puts
        // the text into the now visible manual input.
        if (StringUtils.isBlank(productMeta.getMeasure())) {
            measureEdit.init(productMeta.getType() == ProductType.SCALABLE ? MEASURE_SCALABLE : MEASURE_COUNTABLE);
        } else if (MeasureEntityCache.getStringValues().contains(productMeta.getMeasure())) {
            measureEdit.init(productMeta.getMeasure());
        } else {
            measureEdit.init(MEASURE_MANUAL);
            measureManual.init(productMeta.getMeasure()).setVisible(true);
        }

        // A product with no type is shown as COUNTABLE, so onChangeProductType always receives a
        // non-null type from refresh.
        productTypeEdit = new CardDropdown<ProductType>(V.L("Purchase.EditPosition.ProductType"),
                getProductTypes())
                .init(ObjectUtils.defaultIfNull(productMeta.getType(), ProductType.COUNTABLE))
                .required(V.L("Purchase.EditPosition.ProductType.Required"))
                .setOnChangeValue(this::onChangeProductType);

        isMarked = new CardToggle(V.L("Purchase.EditPosition.IsMarked"))
                .init(productMeta != null && BooleanUtils.toBoolean(productMeta.isMarked()))
                .setOnChangeValue(this::onMarked);

        // Group of alcohol-only fields; its visibility is switched by onChangeProductType, and
        // onSave reads these inputs only when the type is ALCOHOL.
        alcoFields = new CardGroup(V.L("Purchase.EditPosition.AlcoGroup"), CardGroup.Type.FLOW);

        // Each alcohol input is prefilled from the product's alcohol meta when present, otherwise
        // left empty.
        alcTypeCode = new CardInput(V.L("Purchase.EditPosition.AlcTypeCode"), KeyboardFactory.integerKeyboard(3))
                .required(V.L("Purchase.EditPosition.AlcTypeCode.Required"))
                .init(productMeta.getAlcoholMeta() != null ? productMeta.getAlcoholMeta().getAlcTypeCode() : null);

        alcoCapacity = new CardInput(V.L("Purchase.EditPosition.Capacity"), KeyboardFactory.doubleKeyboard())
                .setSuffix("\u00a0л") //NO-NLS
                .required(V.L("Purchase.EditPosition.Capacity.Required"))
                .init(productMeta.getAlcoholMeta() != null ? BigDecimalConverter.toString(productMeta.getAlcoholMeta().getCapacity()) : null);

        alcContent = new CardInput(V.L("Purchase.EditPosition.AlcoContent"), KeyboardFactory.doubleKeyboard(100, 2))
                .setSuffix("\u00a0%") //NO-NLS
                .required(V.L("Purchase.EditPosition.AlcoContent.Required"))
                .init(productMeta.getAlcoholMeta() != null ? BigDecimalConverter.toString(productMeta.getAlcoholMeta().getAlcContent()) : null);

        alcCode = new CardInput(V.L("Purchase.EditPosition.AlcCode"), KeyboardFactory.unlimitedIntegerKeyboard())
                .required(V.L("Purchase.EditPosition.AlcCode.Required"))
                .init(productMeta.getAlcoholMeta() != null ? productMeta.getAlcoholMeta().getAlcCode() : null);

        alcoFields.addItems(alcCode, alcTypeCode, alcoCapacity, alcContent);

        // Precision keyboard allows up to 1000 with three decimals; its value and validators are
        // set later by onChangeProductType and after refresh.
        precision = new CardInput(V.L("Purchase.EditPosition.Precision"), KeyboardFactory.doubleKeyboard(1000, 3));

        // Existing barcodes are shown one per line; the same newline join is used each time the
        // set changes.
        barcodesItem = new CardRunnable(V.L("Purchase.EditPosition.Barcodes"))
            .init(String.join("\n", productMeta.getBarcodes()));

        // The add and clear buttons pass productMeta's own barcode set, so the sub-scenarios and
        // this display work on the same collection.
        CardGroup barcodesGroup = new CardGroup(CardGroup.Type.FLOW);
        barcodesGroup.setItems(
            barcodesItem,
            new CardGroup(CardGroup.Type.FLOW)
                .setAdditionalStyle("-small")
                .setItems(
                    new CardButton(new DialogServerAction(
                        new DialogActionInfo()
                            .setSkin(UISkins.ADD_BUTTON_WHITE),
                        () -> addBarcode(V.L("Acceptance.BarcodeUnitName"), barcodesItem, productMeta.getBarcodes(), BarcodesOperationParam.Type.BARCODE)
                    )),
                    new CardButton(new DialogServerAction(
                        new DialogActionInfo()
                            .setSkin(UISkins.BUTTON_CARD_CLEAR),
                        () -> removeBarcode(V.L("Purchase.EditPosition.Barcodes.MarkToDelete"), barcodesItem, productMeta.getBarcodes(), BarcodesOperationParam.Type.BARCODE)
                    ))
                )
        );

        // Articles may be null in productMeta, so an empty set is shown instead; the add and clear
        // buttons still pass productMeta.getArticles() itself.
        CardRunnable articlesItem = new CardRunnable(V.L("Purchase.EditPosition.Articles"))
            .init(String.join("\n", ObjectUtils.defaultIfNull(productMeta.getArticles(), Collections.emptySet())));

        CardGroup articlesGroup = new CardGroup(CardGroup.Type.FLOW);
        articlesGroup.setItems(
            articlesItem,
            new CardGroup(CardGroup.Type.FLOW)
                .setAdditionalStyle("-small")
                .setItems(
                    new CardButton(new DialogServerAction(
                        new DialogActionInfo()
                            .setSkin(UISkins.ADD_BUTTON_WHITE),
                        () -> addBarcode(V.L("Acceptance.ArticleName"), articlesItem, productMeta.getArticles(), BarcodesOperationParam.Type.ARTICLE)
                    )),
                    new CardButton(new DialogServerAction(
                        new DialogActionInfo()
                            .setSkin(UISkins.BUTTON_CARD_CLEAR),
                        () -> removeBarcode(V.L("Purchase.EditPosition.Articles.MarkToDelete"), articlesItem, productMeta.getArticles(), BarcodesOperationParam.Type.ARTICLE)
                    ))
                )
        );

        groupName = new CardInput(V.L("Purchase.EditPosition.GroupName"),
            KeyboardFactory.stringKeyboard(KeyboardLayout.RU))
            .init(productMeta.getGroupName());

        CardDialogInfo info = new CardDialogInfo().setAdditionalStyle("-product_creation").setHeader(V.L("Purchase.EditPosition.Creation"));
        // Cancel completes the scenario with no result; Save runs onSave, which may return early
        // and leave the dialog open.
        dialog = new CardDialogEntity(info)
                .setLeftAction(new DialogServerAction(
                        new DialogActionInfo(V.L("Common.Buttons.Cancel")).setSkin(UISkins.BUTTON_WHITE),
                        this::completeScenarioVoidResult))
                .setRightAction(new DialogServerAction(
                        new DialogActionInfo(V.L("Common.Buttons.Save")).setSkin(UISkins.BUTTON_BLUE),
                        this::onSave, false));

        dialog.addItems(
            productName,
            new CardGroup(CardGroup.Type.FLOW)
                .setItems(productTypeEdit, isMarked),
            new CardGroup(CardGroup.Type.FLOW)
                .setItems(taxEdit, precision),
            new CardGroup(CardGroup.Type.FLOW)
                .setItems(price, partialContent),
            new CardGroup(CardGroup.Type.FLOW)
                .setItems(measureEdit, measureManual),
            alcoFields,
            groupName,
            barcodesGroup,
            articlesGroup
        );

        // Applies the type, marking and measure rules once so the first view matches the initial
        // control values.
        refresh();

        // Runs after refresh because onChangeProductType overwrites precision with 1 or 0,001;
        // this restores the product's stored precision, or 1 when it has none.
        precision.setInputValue(productMeta.getPrecision() == null ? "1" : String.valueOf(productMeta.getPrecision()));

        dialogManager.showDialog(dialog);
    }

    /**
     * Runs the add sub-scenario with the shared set, then redraws the item from that same set
     * after runWith returns and reshows this dialog scrolled to the item.
     */
    private void addBarcode(String caption, CardRunnable item, Set<String> values, BarcodesOperationParam.Type type) {
        addBarcodeScenario.runWith(new BarcodesOperationParam(caption, values, type));
        dialogManager.showSpinner(V.L("Common.Spinners.Saving"));
        item.setDisplayString(String.join("\n", values));
        dialog.blur();
        dialogManager.showDialog(dialog);
        item.scrollTo();
    }

    /**
     * An empty set has nothing to remove, so the remove sub-scenario is not started and the dialog
     * stays as it is.
     */
    private void removeBarcode(String caption, CardRunnable item, Set<String> values, BarcodesOperationParam.Type type) {
        if (values.isEmpty()) {
            return;
        }

        removeBarcodeScenario.runWith(new BarcodesOperationParam(caption, values, type));
        dialogManager.showSpinner(V.L("Common.Spinners.Saving"));
        item.setDisplayString(String.join("\n", values));
        dialog.blur();
        dialogManager.showDialog(dialog);
        item.scrollTo();
    }

    /**
     * Order matters: the type handler resets the measure dropdown, so the measure handler runs
     * last to set manual-input visibility and the price label from the final dropdown value.
     */
    private void refresh() {
        onMarked(isMarked.getResult());
        onChangeProductType(productTypeEdit.getResult());
        onMeasureDropdownEdit(measureEdit.getResult());
    }

    /**
     * Partial content is editable only for marked products, and every toggle clears whatever was
     * entered.
     */
    private void onMarked(Boolean marked) {
        partialContent.setReadOnly(!marked).setInputValue(null);
    }

    /**
     * Shows the manual input only for the manual option and revalidates it, then labels the price
     * with the measure; for example choosing kg yields the price label formatted with kg.
     */
    private void onMeasureDropdownEdit(String measure) {
        boolean manual = MEASURE_MANUAL.equals(measure);
        measureManual.setVisible(manual);
        measureManual.validate();
        // With the manual option selected, the label uses the typed manual measure instead of the
        // sentinel text.
        price.setDescription(String.format(V.L("Purchase.EditPosition.Price"), manual ? measureManual.getResult() : measure));
    }

    /**
     * Keeps the price label in step while the cashier types a custom measure.
     */
    private void onMeasureManualEdit(String measure) {
        price.setDescription(String.format(V.L("Purchase.EditPosition.Price"), measure));
    }

    /**
     * Resets the dependent fields to countable defaults, then applies the per-type changes in the
     * switch; a switch with no matching case keeps those defaults.
     */
    private void onChangeProductType(ProductType type) {
        alcoFields.setVisible(type.equals(ProductType.ALCOHOL));

        // Default precision rules: non-blank and above zero, and a whole number, with a comma read
        // as a decimal point; for example 0,5 passes the first check but fails the second because
        // 0.5 % 1 is 0.5.
        precision.setInputValue("1").setReadOnly(true).getValidator().clear()
            .and(s -> StringUtils.isNotBlank(s) && Double.parseDouble(s.replace(",", ".")) > 0, V.L("Purchase.EditPosition.Precision.Zero"))
            .and(s -> Double.parseDouble(s.replace(",", ".")) % 1 == 0, V.L("Purchase.EditPosition.Precision.One"));
        // Partial content is hidden on every type change and no case here makes it visible again.
        partialContent.setVisible(false);
        measureEdit.setInputValue(MEASURE_COUNTABLE);

        // Marking: forced on and locked for TOBACCO, forced off and locked for ALCOHOL and
        // SERVICE, and reset to off but editable for COUNTABLE, SCALABLE, SHOES and CLOTHES.
        switch (type) {
            case COUNTABLE:
                isMarked.init(false).setReadOnly(false);
                precision.setReadOnly(false);
                break;
            case SCALABLE:
                isMarked.init(false).setReadOnly(false);
                measureEdit.setInputValue(MEASURE_SCALABLE);
                // Weighed goods start at precision 0,001 and keep only the above-zero rule, so
                // fractional steps such as 0,005 are accepted.
                precision.setInputValue("0,001").setReadOnly(false);
                precision.getValidator().clear()
                        .and(s -> StringUtils.isNotBlank(s) && Double.parseDouble(s.replace(",", ".")) > 0, V.L("Purchase.EditPosition.Precision.Zero"));
                break;
            case ALCOHOL:
                isMarked.init(false).setReadOnly(true);
                break;
            case TOBACCO:
                isMarked.init(true).setReadOnly(true);
                break;
            case SERVICE:
                isMarked.init(false).setReadOnly(true);
                // Services keep precision fixed at 1 and locked.
                precision.setInputValue("1").setReadOnly(true);
                break;
            case SHOES:
            case CLOTHES:
                isMarked.init(false).setReadOnly(false);
                break;
            default:
                break;
        }

    }

    private void onSave() {
        // Any invalid control keeps the dialog open with no save attempt.
        if (!CardValidator.valid(dialog.getItems())) {
            return;
        }
        dialogManager.showSpinner(V.L("Product.SaveSpinner"));
        {
            // Any scanned barcode that the catalog already resolves to a product blocks the save;
            // the alert lists them one per line and returns to this dialog.
            List<String> existenceBarcodes = this.getExistenceBarcodes();
            if (!existenceBarcodes.isEmpty()) {
                dialogManager.showDialog(
                    DialogsPurchase.alertOnProductCreation(
                        V.L("Purchase.EditPosition.Barcodes.Same", String.join("\n", existenceBarcodes)),
                        () -> dialogManager.showDialog(dialog)
                    ));
                return;
            }
        }

        productMeta.setName(productName.getResult());
        // Price text is parsed to BigDecimal and passed through CurrencyUtil.convertMoney before
        // being stored.
        productMeta.setPrice(CurrencyUtil.convertMoney(BigDecimalConverter.fromString(price.getResult())));
        productMeta.setTax(TaxMeta.of(taxEdit.getResult()));
        // Precision text is parsed with BigDecimalConverter and stored as a double, for example
        // 0,001 becomes 0.001.
        productMeta.setPrecision(BigDecimalConverter.fromString(precision.getResult()).doubleValue());
        productMeta.setType(productTypeEdit.getResult());
        // A custom measure is stored from the manual input and catalogService.updateMeasures is
        // called; a listed measure is stored directly.
        if (MEASURE_MANUAL.equals(measureEdit.getResult())) {
            productMeta.setMeasure(measureManual.getResult());
            catalogService.updateMeasures();
        } else {
            productMeta.setMeasure(measureEdit.getResult());
        }
        productMeta.setMarked(isMarked.getResult());
        // Alcohol meta is rebuilt from the four inputs only for ALCOHOL products; for other types
        // productMeta keeps whatever alcohol meta it had.
        if (ProductType.ALCOHOL.equals(productTypeEdit.getResult())) {
            productMeta.setAlcoholMeta(new ProductSpiritsMeta()
                .setAlcCode(alcCode.getResult())
                .setAlcContent(BigDecimalConverter.fromString(alcContent.getResult()).doubleValue())
                .setCapacity(BigDecimalConverter.fromString(alcoCapacity.getResult()).doubleValue())
                .setAlcTypeCode(alcTypeCode.getResult()));
        }
        // Marks the product as created by hand and clears remId and image before import.
        productMeta.setCreatedManual(true);
        productMeta.setGroupName(groupName.getResult());
        productMeta.setRemId(null);
        productMeta.setImage(null);
        String partialContentResult = partialContent.getResult();
        // Blank partial content is stored as null; otherwise it is parsed as an integer, which the
        // four-digit integer keyboard keeps in int range.
        productMeta.setPartialContent(StringUtils.isBlank(partialContentResult)?null:Integer.parseInt(partialContentResult));

        try {
            // Imports the filled meta into the catalog and stores the returned item on
            // productMeta; later lookups of the goods use that item.
            productMeta.setItem(startCatalogService.importKabinetSearchProduct(productMeta));
        } catch (Exception e) {
            log.error("Error on goods saving", e);
            dialogManager.showDialog(DialogsPurchase.alertSaveProductFromKabinet(this::completeScenarioVoidResult));
        }
        hub.sendProducts();

        // From packaging, the success dialog always offers to finish without a result, and offers
        // label printing, completing with the goods, only when the product has at least one
        // barcode or article.
        if (fromPackaging) {
            dialogManager.showDialog(DialogsPurchase.successProductCreation(
                V.L("Purchase.EditPosition.Success", productMeta.getName()),
                V.L("Common.Buttons.PrintLabel"),
                this::completeScenarioVoidResult,
                productMeta.getBarcodes().isEmpty() && productMeta.getArticles().isEmpty() ? null : () ->
                    this.completeScenario(startCatalogService.getGoodsByItem(productMeta.getItem()))
            ));
        } else {
            // Outside packaging, the scenario completes at once with the goods looked up by the
            // imported item.
            this.completeScenario(startCatalogService.getGoodsByItem(productMeta.getItem()));
        }
    }

    /**
     * Keeps each barcode for which catalogService.processBarcode returns non-null, in the set's
     * iteration order.
     */
    private List<String> getExistenceBarcodes() {
        return productMeta.getBarcodes().stream().filter(item -> catalogService.processBarcode(item) != null).collect(Collectors.toList());
    }

    /**
     * Lists all tax values in their natural enum order, each labelled with its description.
     */
    private List<CardDropdownOption<Tax>> getTaxes() {
        return Stream.of(Tax.values())
                .sorted()
                .map(t -> new CardDropdownOption<>(t.getDescription(), t))
                .collect(Collectors.toList());
    }

    /**
     * Lists all product types in natural enum order, labelled with their descriptions.
     */
    private List<CardDropdownOption<ProductType>> getProductTypes() {
        return Stream.of(ProductType.values())
                .sorted()
                .map(type -> new CardDropdownOption<>(type.getDescription(), type))
                .collect(Collectors.toList());
    }

    /**
     * Cached measure strings in cache order, followed by the manual option as the last entry; each
     * option's label and value are the same string.
     */
    private List<CardDropdownOption<String>> getMeasures() {
        return Stream.concat(MeasureEntityCache.getStringValues().stream(), Stream.of(MEASURE_MANUAL))
                .map(m -> new CardDropdownOption<>(m, m))
                .collect(Collectors.toList());
    }

    /**
     * A scan that matched no product goes into productMeta's barcode set, so a repeated scan adds
     * nothing new.
     */
    @Override
    public void onUnhandledBarcode(String barcode) {
        // Codes shorter than 13 characters are kept as scanned; longer ones are parsed with
        // ParsedExciseBarcode and only its barcode part is stored.
        productMeta.getBarcodes().add(StringUtils.length(barcode) < 13 ? barcode : ParsedExciseBarcode.of(barcode).getBarcode());
        barcodesItem.setDisplayString(String.join("\n", productMeta.getBarcodes()));
        barcodesItem.scrollTo();
    }

    @Override
    public void onProductFoundByBarcode(ProductEntity product) {
        dialogManager.showDialog(
            DialogsPurchase.alertOnProductCreation(
                V.L("Purchase.EditPosition.Barcodes.Error", product.getName()),
                () -> dialogManager.showDialog(dialog)));
    }
}
