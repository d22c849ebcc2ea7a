/*
 * Turns a looked-up product into a purchase or packaging line. executeWith picks one branch (open
 * tare, excise alcohol, marked goods, weight goods, scanned barcode, given quantity or default),
 * each branch settles a price and a quantity, and each successful branch ends in
 * addProductToPurchase. The handler and the chosen price are kept in instance fields that each
 * call overwrites, so executeWith must set productHandler before any helper runs. The
 * isAlcoholProduct and isMarkedProduct checks also set the handler's collapsible and
 * quantity-editable flags, which addProductToPurchase later copies into the line parameters.
 */
package ru.vallera.viki.touch.scenarios.purchase.products;

import static java.math.BigDecimal.valueOf;
import static java.util.Optional.empty;
import static java.util.Optional.ofNullable;
import static org.apache.commons.lang3.ObjectUtils.defaultIfNull;
import static ru.vallera.pos.currency.CurrencyUtil.convertMoney;
import static ru.vallera.pos.weight.WeightUtils.getBaseWeight;
import static ru.vallera.pos.weight.WeightUtils.isWeight;
import static ru.vallera.viki.dependencies.VikiBundleManager.getBeanWhenAvailable;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.vallera.pos.catalog.BarcodeEntity;
import ru.vallera.pos.catalog.PriceEntity;
import ru.vallera.pos.catalog.ProductEntity;
import ru.vallera.pos.catalog.ProductMarkedEntity;
import ru.vallera.pos.catalog.ProductShoesEntity;
import ru.vallera.pos.catalog.ProductSpiritsAlcoholTypeEntity;
import ru.vallera.pos.catalog.ProductSpiritsEntity;
import ru.vallera.pos.catalog.ProductTobaccoEntity;
import ru.vallera.pos.catalog.ProductWeightEntity;
import ru.vallera.pos.check.InsertType;
import ru.vallera.pos.check.PurchaseExciseBottleEntity;
import ru.vallera.pos.egais.EgaisBridge;
import ru.vallera.pos.fiscalprinter.FiscalPrinter;
import ru.vallera.pos.scales.Scales;
import ru.vallera.pos.scales.WeightInfo;
import ru.vallera.pos.scales.exception.ScalesConnectionException;
import ru.vallera.pos.scales.exception.ScalesException;
import ru.vallera.pos.settings.EgaisSettings;
import ru.vallera.pos.settings.SettingsManager;
import ru.vallera.pos.settings.edo.EdoSettings;
import ru.vallera.pos.start.catalog.StartCatalogService;
import ru.vallera.viki.core.annotations.Use;
import ru.vallera.viki.core.base.ScenarioException;
import ru.vallera.viki.core.scenarios.purchase.packaging.ErrorOnPackagingScenario;
import ru.vallera.viki.core.scenarios.purchase.packaging.PackagingScenario;
import ru.vallera.viki.core.scenarios.purchase.products.AddProductScenario;
import ru.vallera.viki.core.scenarios.purchase.products.EnterPriceScenario;
import ru.vallera.viki.core.scenarios.purchase.products.EnterTareVolumeScenario;
import ru.vallera.viki.core.scenarios.purchase.products.EnterWeightScenario;
import ru.vallera.viki.core.scenarios.purchase.products.InputWeightParams;
import ru.vallera.viki.core.scenarios.purchase.products.ProductToPurchaseParams;
import ru.vallera.viki.core.scenarios.purchase.products.SaveProductToPurchaseScenario;
import ru.vallera.viki.core.scenarios.purchase.products.ScalesWeightScenario;
import ru.vallera.viki.core.scenarios.purchase.products.WeightResult;
import ru.vallera.viki.core.scenarios.purchase.products.egais.ScanExciseBarcodeScenario;
import ru.vallera.viki.core.scenarios.purchase.products.errors.ErrorOnAddProductScenario;
import ru.vallera.viki.core.scenarios.purchase.products.marked.ScanMarkedBarcodeScenario;
import ru.vallera.viki.gwt.dialogs.DialogManager;
import ru.vallera.viki.gwt.main.UI;
import ru.vallera.viki.lang.V;
import ru.vallera.viki.product.ProductHandler;
import ru.cynelin.start.server.hub.HubServerBridge;
import ru.cynelin.start.server.hub.HubServerException;

public class AddProductScenarioImpl implements AddProductScenario {

    private static final Logger log = LoggerFactory.getLogger(AddProductScenarioImpl.class);

    /**
     * кол-во, по умолчанию устанавливаемое для наименования товара
     */
    private static final long DEFAULT_GOODS_QUANTITY = 1_000L;

    @UI
    private DialogManager dialogManager;

    @Use
    private SaveProductToPurchaseScenario saveProductToPurchaseScenario;
    @Use
    private PackagingScenario packagingScenario;
    @Use
    private ScalesWeightScenario scalesWeightScenario;
    @Use
    private EnterWeightScenario enterWeightScenario;
    @Use
    private EnterPriceScenario enterPriceScenario;
    @Use
    private EnterTareVolumeScenario enterTareVolume;
    @Use
    private ErrorOnAddProductScenario errorOnAddProductScenario;
    @Use
    private ErrorOnPackagingScenario errorOnPackagingScenario;
    @Use
    private ScanExciseBarcodeScenario scanExciseBarcodeScenario;
    @Use
    private ScanMarkedBarcodeScenario scanMarkedBarcodeScenario;

    private EgaisBridge egaisBridge;
    private HubServerBridge hubBridge;

    /**
     * Handler of the product being added. It is set at the start of executeWith, then read and
     * updated by the helpers.
     */
    private ProductHandler productHandler;
    /**
     * Price settled by the current branch. addProductToPurchase reads it from here instead of
     * taking it as an argument, and a null (price entry gave no value) stops the branch before
     * anything is added.
     */
    private Long productPrice;

    private Scales scales;
    private EdoSettings edoSettings;
    private EgaisSettings egaisSettings;
    private FiscalPrinter fp;
    private StartCatalogService catalogService;

    @Override
    public void init() {
        // Bridges, scales, printer and catalog service are assigned through callbacks, while the
        // two settings objects are read once here.
        getBeanWhenAvailable(EgaisBridge.class, it -> egaisBridge = it);
        getBeanWhenAvailable(HubServerBridge.class, it -> hubBridge = it);
        getBeanWhenAvailable(Scales.class, it -> scales = it);
        getBeanWhenAvailable(FiscalPrinter.class, it -> fp = it);
        getBeanWhenAvailable(StartCatalogService.class, it -> catalogService = it);
        edoSettings = SettingsManager.getSettings(EdoSettings.class);
        egaisSettings = SettingsManager.getSettings(EgaisSettings.class);
    }

    @Override
    public void executeWith(ProductHandler productHandler) {

        // Checks run in a fixed order: open tare first, then isAlcoholProduct, then
        // isMarkedProduct. The last two set handler flags as a side effect, so any product that
        // reaches isMarkedProduct has already passed through isAlcoholProduct.
        this.productHandler = productHandler;
        ProductEntity product = productHandler.getProduct();

        // 1. Если открывается тара - запрашиваем цену открытой тары, ее установка на объем бутылки
        if (productHandler.isTareOpen()) {
            addTareOpenToPurchase();
        } else if (isAlcoholProduct(product)) { // 2. Если это алкогольный товар, то отдельно обрабатываем
            addAlcoholProduct(productHandler);
        } else if (isMarkedProduct(product)) { // если это товар с маркировкой
            addMarkedProduct(productHandler);
        } else {
            // The price is resolved before weight or quantity, so a cancelled price entry stops
            // here, and the weight dialog can then show the price.
            productPrice = getPriceFromProductOrInput(product, false); // 3-4. Ввод цены
            if (productPrice == null) {
                return;
            }
            if (product instanceof ProductWeightEntity) { // 5. если это весовой товар
                addWeightProduct((ProductWeightEntity) product);
            } else if (productHandler.getInsertType() == InsertType.Scanner && product.isFoundByBarcode()) { // 6. если был ввод со сканера
                // For a scanned product, a nonzero count in the barcode wins. Otherwise the
                // barcode ratio is used, which falls back to 1000 when the barcode gives none.
                Optional<Long> barcodeAmount = getQuantityFromBarcode(product);
                // если найден товар по ШК, то пробуем взять кол-во из ШК
                if (barcodeAmount.isPresent()) { // если кол-ва указано в ШК -> устанавливаем его
                    addProductToPurchase(barcodeAmount.get());
                } else { // иначе пробуем взять ratio из ШК
                    addProductToPurchase(getRatioFromBarcode(product));
                }
            } else if (productHandler.getQuantity() != null) { // 7. устанавливаем кол-во
                addProductToPurchase(productHandler.getQuantity());
            } else { // 8. значение по умолчанию
                addProductToPurchase(getBaseWeight(product.getPrecision()));
            }
        }
    }

    /**
     * The open-tare path casts the product to spirits, and excise alcohol under sale registration
     * goes through the excise scan instead. A keg gets price 0 and a quantity of entered volume
     * times 1000, truncated: 1.25 gives 1250. Entering 0 or cancelling (both yield 0.0) adds
     * nothing. Other tare uses the looked-up price and the base weight for its precision.
     */
    private void addTareOpenToPurchase() {
        ProductSpiritsEntity product = (ProductSpiritsEntity) productHandler.getProduct();
        if (isAlcoholProduct(product)) { // 1. Если это алкогольный товар, то отдельно обрабатываем
            addAlcoholProduct(productHandler);
        } else {
            productPrice = product.isKeg() ? Long.valueOf(0L) : getPriceFromProductOrInput(product, false); // 2. Запрашиваем цену открытой тары
            if (productPrice == null) {
                return;
            }
            long quant;
            if (product.isKeg()) {
                double volume = enterTareVolume.runWith(product.getName()).orElse(0.0);
                if (volume == 0) {
                    return;
                }
                quant = (long) (volume * 1000);
            } else {
                quant = getBaseWeight(product.getPrecision());
            }
            addProductToPurchase(quant);
        }
    }

    /**
     * Returns true only when the product is marked, the printer firmware supports marking, license
     * 4 is active and the registration setting for its category is on. Each early false leaves the
     * line collapsible and editable. For tobacco and other goods, a product with partial content
     * stays collapsible and editable even when registration is on. Shoes get no such exception,
     * and spirits always return false here.
     */
    private boolean isMarkedProduct(ProductEntity product) {
        if (!product.isMarked()) {
            productHandler.setCollapsible(true);
            productHandler.setCanChangeQuantity(true);
            return false;
        }
        if (!fp.getInfo().getFirmware().isMarkedSupported()) {
            productHandler.setCollapsible(true);
            productHandler.setCanChangeQuantity(true);
            return false;
        }
        boolean saleMarkedActive = fp.getLicenseState(4).isActive();  // лицензия на продажу с маркировкой
        if (!saleMarkedActive) {
            productHandler.setCollapsible(true);
            productHandler.setCanChangeQuantity(true);
            return false;
        }
        if (product instanceof ProductTobaccoEntity) {
            boolean result = edoSettings.isUseTobaccoRegistration();
            productHandler.setCollapsible(!result || product.getPartialContent() != null);  // показывать ли обычную форму (потребуется если нужно будет ввести код маркировки вручную)
            productHandler.setCanChangeQuantity(!result || product.getPartialContent() != null);
            return result;
        } else if (product instanceof ProductShoesEntity) {
            boolean result = edoSettings.isUseShoesRegistration();
            productHandler.setCollapsible(!result);
            productHandler.setCanChangeQuantity(!result);
            return result;
        } else if (product instanceof ProductSpiritsEntity) {
            return false;
        } else {
            boolean result = edoSettings.isUseOtherRegistration();
            productHandler.setCollapsible(!result || product.getPartialContent() != null);  // whether to show the simple form (may be needed if DataMatrix manual enter is needed)
            productHandler.setCanChangeQuantity(!result || product.getPartialContent() != null);
            return result;
        }
    }

    /**
     * The marking scan may replace the product in the handler, and an empty result adds nothing. A
     * ProductMarkedEntity is priced from its maximum retail price, other products through the
     * normal lookup. The quantity is the handler's quantity or, if null, the base weight for the
     * precision.
     */
    private void addMarkedProduct(ProductHandler productHandler) {
        scanMarkedBarcodeScenario.runWith(productHandler).ifPresent(p -> {
            productHandler.setProduct(p);
            if (p instanceof ProductMarkedEntity) {
                productPrice = getMaxRetailPriceFromProductOrInput(p, ((ProductMarkedEntity) p).getMaxRetailPrice()); // 3-4. Ввод цены
            } else {
                productPrice = getPriceFromProductOrInput(p, false); // 3-4. Ввод цены
            }
            if (productPrice != null) {
                addProductToPurchase(defaultIfNull(productHandler.getQuantity(), getBaseWeight(p.getPrecision())));  // 5. значение по умолчанию
            }
        });
    }

    /**
     * True only for excise spirits when the EGAIS bridge reports sale registration, and such lines
     * are locked: not collapsible, quantity fixed. Other spirits are unlocked, and non-spirits
     * keep whatever flags they already had.
     */
    private boolean isAlcoholProduct(ProductEntity product) {
        if (product instanceof ProductSpiritsEntity) {
            ProductSpiritsEntity spiritProduct = (ProductSpiritsEntity) product;
            if (spiritProduct.isExcise() && egaisBridge.isUseSaleRegistration()) {
                productHandler.setCollapsible(false);
                productHandler.setCanChangeQuantity(false);
                return true;
            } else {
                productHandler.setCollapsible(true);
                productHandler.setCanChangeQuantity(true);
            }
        }
        return false;
    }

    /**
     * The bottle is built right after the excise scan, so its price is the product price from
     * before any minimum-price update below. When a minimum is fetched from the hub, it is stored
     * on the product if it differs, and the product is upserted to the catalog even when the value
     * is unchanged. A hub failure is only logged and the sale goes on. Price entry is forced, so a
     * missing, zero or below-minimum price prompts the user instead of falling back to the
     * minimum. The quantity is DEFAULT_GOODS_QUANTITY with this one bottle.
     */
    private void addAlcoholProduct(ProductHandler productHandler) {
        ProductSpiritsEntity product = (ProductSpiritsEntity) productHandler.getProduct();
        scanExciseBarcodeScenario.runWith(productHandler).ifPresent(excise -> {
            PurchaseExciseBottleEntity bottle = makeBottle(product, excise);

            // if ECR version supports MRP request and license for it is active
            if (egaisSettings.isRequestMRP() && fp.getLicenseState(9).isActive()) {
                ProductSpiritsAlcoholTypeEntity alcTypeCode = product.getAlcTypeCode();
                // if item is excise, get min price from VIKI-HUB server
                if (alcTypeCode != null && alcTypeCode.isExcise()) {
                    try {
                        if (dialogManager != null) {
                            dialogManager.showSpinner(V.L("Settings.Egais.RequestingMRP"));
                        }
                        // get MRP from VIKI-HUB
                        BigDecimal minPrice = hubBridge.getMinRetailPrice(alcTypeCode, product.getAlcoholicContent(), product.getVolume());
                        // if MRP is not null and differs from alcohol product item, replace it in db
                        if (minPrice != null && !minPrice.equals(product.getMinRetailPrice())) {
                            product.setMinPricePrice(minPrice);
                        }
                        catalogService.upsertProductMinRetailPrice(product);
                    } catch (HubServerException e) {
                        log.warn("Can't get min retail price from server by \"{}\" (vCode: {}, alcContent: {}, alcVolume: {}). Exception: {} (result: {})",
                                product.getName(), alcTypeCode.getAlcTypeCode(), product.getAlcoholicContent(), product.getVolume(), e.getMessage(), e.getResult());
                    } finally {
                        if (dialogManager != null) {
                            // Hidden in finally so the spinner also closes after a hub error or
                            // any other exception from the request.
                            dialogManager.hideSpinner();
                        }
                    }
                }
            }

            productPrice = getPriceFromProductOrInput(product, true); // 3-4. Ввод цены
            if (productPrice != null) {
                addProductToPurchase(DEFAULT_GOODS_QUANTITY, bottle);
            }
        });
    }

    /**
     * Copies item, barcode (only when the product has one), volume and current price onto a new
     * bottle that carries the scanned excise code.
     */
    private PurchaseExciseBottleEntity makeBottle(ProductSpiritsEntity product, String excise) {
        PurchaseExciseBottleEntity bottle = new PurchaseExciseBottleEntity();
        bottle.setItem(product.getItem());
        if (product.getBarCode() != null) bottle.setBarcode(product.getBarCode().getBarCode());
        bottle.setExciseBarcode(excise);
        bottle.setVolume(product.getVolume());
        bottle.setPrice(product.getPrice().getPrice());
        return bottle;
    }

    /**
     * Gives the barcode count only for a product that was scanned and found by barcode. A zero
     * count is treated as absent, so the caller falls back to the ratio.
     */
    private Optional<Long> getQuantityFromBarcode(ProductEntity product) {
        if ((productHandler.getInsertType() == InsertType.Scanner && product.isFoundByBarcode())) {
            return ofNullable(product.getBarCode())
                    .map(BarcodeEntity::getCount)
                    .filter(count -> count != 0);
        }
        return empty();
    }

    /**
     * Same scan condition, else 1000. A zero ratio is ignored, and for weight products so is a
     * ratio equal to getBaseWeight for the precision. So 1000 doubles as the "no ratio" value that
     * addWeightProduct tests for, and a real ratio of 1000 looks the same as none.
     */
    private long getRatioFromBarcode(ProductEntity product) {
        if ((productHandler.getInsertType() == InsertType.Scanner && product.isFoundByBarcode())) {
            return ofNullable(product.getBarCode())
                    .map(BarcodeEntity::getRatio)
                    .filter(ratio -> ratio != 0 && !(product instanceof ProductWeightEntity && getBaseWeight(product.getPrecision()) == ratio))
                    .orElse(1000L);
        } else {
            return 1000L;
        }
    }

    /**
     * The stored price is used only if it exists, is nonzero and is at least the minimum retail
     * price (0 when there is none). Otherwise the minimum is used when present and entry is not
     * forced, else the user is asked, and a null comes back when entry gives no value. Example:
     * price 5000 with minimum 6000 gives 6000 unforced, or a prompt when forced.
     */
    private Long getPriceFromProductOrInput(ProductEntity product, boolean forceRequest) {
        return ofNullable(product.getPrice())
                .map(PriceEntity::getPrice)
                .filter(price -> price != 0 && price >= defaultIfNull(product.getMinRetailPriceLong(), 0L))
                .orElseGet(() -> {
                    Long minPrice = product.getMinRetailPriceLong();
                    return minPrice != null && !forceRequest ? minPrice : enterPriceScenario.runWith(product).orElse(null);
                });
    }

    /**
     * With a maximum retail price and the setting on, the price starts at that maximum. When the
     * configured value is positive, it is lowered by a percentage or an amount, then raised back
     * to the product's minimum retail price if it fell below it. Example: maximum 150.00 with 10
     * percent gives 150.00 minus 1.50 times 10, which is 135.00, and amount 20 gives 130.00.
     * Otherwise the normal lookup applies.
     */
    private Long getMaxRetailPriceFromProductOrInput(ProductEntity product, BigDecimal maxRetailPrice) {
        if (maxRetailPrice != null && edoSettings.isUseMaxRetailPrice()) {
            BigDecimal price = maxRetailPrice;
            if (edoSettings.getMinRetailPriceValue().compareTo(BigDecimal.ZERO) > 0) {
                switch (edoSettings.getMinRetailPriceType()) {
                    case PERCENT:
                        // The one-percent share is rounded to two decimals before it is
                        // multiplied, and the result is set to scale 2.
                        price = maxRetailPrice.subtract(maxRetailPrice.divide(valueOf(100), 2, RoundingMode.HALF_UP).multiply(edoSettings.getMinRetailPriceValue())).setScale(2, RoundingMode.HALF_UP);
                        break;
                    case AMOUNT:
                        price = maxRetailPrice.subtract(edoSettings.getMinRetailPriceValue());
                        break;
                }

                if (product.getMinRetailPrice() != null && price.compareTo(product.getMinRetailPrice()) < 0) {
                    price = product.getMinRetailPrice();
                }
            }
            return convertMoney(price);
        }
        return getPriceFromProductOrInput(product, false);
    }

    /**
     * Weight lines are never collapsible. A nonzero weight stored on the product is used directly.
     * Otherwise a real barcode ratio becomes the quantity, with precision forced to 0.001.
     * Otherwise the weight comes from scales or manual entry, and a cancelled entry adds nothing.
     */
    private void addWeightProduct(ProductWeightEntity product) {
        productHandler.setCollapsible(false);
        if (product.getWeight() != null && !product.getWeight().equals(0L)) { // Вес указан в БД
            addProductToPurchase(product.getWeight());
        } else {
            long ratioFromBarcode = getRatioFromBarcode(product);
            if (ratioFromBarcode != 1000L) {
                productHandler.getProduct().setPrecision(0.001);
                addProductToPurchase(ratioFromBarcode);
            } else {
                Long weightFromInput = getWeightFromInput(new InputWeightParams(product.getName(), productPrice, product.getPrecision(), product.getMeasure().getCode()));
                if (weightFromInput != null) {
                    addProductToPurchase(weightFromInput);
                }
            }
        }
    }

    /**
     * The confirm button says print-label in packaging mode and add-to-purchase otherwise. With
     * usable scales the scales dialog runs, a weight read from the scales makes the quantity not
     * editable, and precision becomes 0.001 whether or not a weight came back. Without scales the
     * manual dialog runs. A null result means no weight.
     */
    private Long getWeightFromInput(InputWeightParams data) {
        Long weight = null;
        data.setExecButtonCaption(productHandler.isPackaging() ? V.L("Common.Buttons.PrintLabel") : V.L("Purchase.AddToPurchaseButton"));
        if (isScalesAvailable(data)) {
            WeightResult weightResult = scalesWeightScenario.runWith(data).orElse(null);
            if (weightResult != null) {
                weight = weightResult.getWeight();
                productHandler.setCanChangeQuantity(!weightResult.isFromScales());
            }
            productHandler.getProduct().setPrecision(0.001);
        } else {
            weight = enterWeightScenario.runWith(data).orElse(null);
        }
        return weight;
    }

    /**
     * Scales count as usable only for a weight measure, and only when the device exists, is
     * enabled, passes its module check and returns a reading, which is stored in data for the
     * scales dialog. A connection error means they are not usable.
     */
    private boolean isScalesAvailable(InputWeightParams data) {
        try {
            if (!isWeight(data.getMeasureName())) {
                return false;
            } else if (scales == null || !scales.isEnabled() || !scales.moduleCheckState()) {
                return false;
            } else {
                WeightInfo weightInfo = scales.getWeight();
                if (weightInfo == null) {
                    return false;
                } else {
                    data.setWeightInfo(weightInfo);
                    return true;
                }
            }
        } catch (ScalesConnectionException e) {
            return false;
        } catch (ScalesException e) {
            // other scales errors still count as available scales
            return true;
        }
    }

    /**
     * Copies the product, quantity, shared productPrice, insert type and handler flags into one
     * parameter object. It then sends that object to packaging or to the purchase, with a callback
     * that hands errors to the matching error scenario.
     */
    private void addProductToPurchase(long quantity, PurchaseExciseBottleEntity bottle) {
        ProductToPurchaseParams productToPurchaseParams = new ProductToPurchaseParams(
                productHandler.getProduct(), quantity, productPrice, productHandler.getInsertType(), productHandler.isRefund(),
                productHandler.isTareOpen(), bottle, productHandler.isCanChangeQuantity(), productHandler.isCollapsible());
        if (productHandler.isPackaging()) { // режим упаковки
            packagingScenario.runWith(productToPurchaseParams, e -> errorOnPackagingScenario.runWith(e));
        } else { // режим добавления (по умолчанию)
            saveProductToPurchaseScenario.runWith(productToPurchaseParams,
                    e -> errorOnAddProductScenario.runWith(e));
        }
    }

    private void addProductToPurchase(long quantity) {
        addProductToPurchase(quantity, null);
    }

    @Override
    public void onFinishWithError(ScenarioException e) {
        errorOnAddProductScenario.runWith(e);
    }

}
