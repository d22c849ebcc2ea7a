/*
 * Connects the cash register to an external loyalty service. It starts and stops loyalty programs,
 * looks up or creates customers, has the service calculate discounts on a purchase, and then
 * approves, refunds or discards that purchase. Each request is built with an access token from
 * getToken, sent through helper and wrapped in withRefreshToken, with refreshToken passed as the
 * recovery action. The access token, refresh token and user email live in the shared settings
 * object and are rewritten as authorization proceeds. The ERP, hub and fiscal printer beans arrive
 * asynchronously after start, so code that reads them must cope with null.
 */
package ru.cynelin.loyalty.welcome;

import java.math.BigDecimal;
import java.nio.file.Path;
import java.time.Duration;
import java.util.Optional;
import java.util.UUID;
import java.util.function.Consumer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.vallera.pos.CashException;
import ru.vallera.pos.check.PurchaseEntity;
import ru.vallera.pos.check.PurchaseExtDataKey;
import ru.vallera.pos.fiscalprinter.FiscalPrinter;
import ru.vallera.pos.fiscalprinter.FiscalPrinterInfo;
import ru.vallera.pos.settings.CashSettings;
import ru.vallera.pos.settings.LicenseSettings;
import ru.vallera.pos.settings.SettingsManager;
import ru.vallera.pos.settings.loyalty.WelcomeSettings;
import ru.vallera.pos.start.loyal.StartLoyalService;
import ru.vallera.utils.LoyaltyUtils;
import ru.vallera.viki.dependencies.VikiBundleManager;
import ru.cynelin.loyalty.ExternalLoyaltyPlugin;
import ru.cynelin.loyalty.domain.welcome.ActiveLoyaltyProgramRequest;
import ru.cynelin.loyalty.domain.welcome.ActiveLoyaltyProgramResponse;
import ru.cynelin.loyalty.domain.welcome.ApproveRequest;
import ru.cynelin.loyalty.domain.welcome.AuthRequest;
import ru.cynelin.loyalty.domain.welcome.AuthResponse;
import ru.cynelin.loyalty.domain.welcome.CalculationRequest;
import ru.cynelin.loyalty.domain.welcome.CalculationResponse;
import ru.cynelin.loyalty.domain.welcome.ClientInfoRequest;
import ru.cynelin.loyalty.domain.welcome.ClientInfoResponse;
import ru.cynelin.loyalty.domain.welcome.CreateClientRequest;
import ru.cynelin.loyalty.domain.welcome.DiscardRequest;
import ru.cynelin.loyalty.domain.welcome.RefreshTokenRequest;
import ru.cynelin.loyalty.domain.welcome.RefundRequest;
import ru.cynelin.loyalty.domain.welcome.StopLoyaltyProgramRequest;
import ru.cynelin.loyalty.domain.welcome.UserDataRequest;
import ru.cynelin.loyalty.domain.welcome.UserDataResponse;
import ru.cynelin.loyalty.domain.welcome.classes.BonusLoyaltyMeta;
import ru.cynelin.loyalty.domain.welcome.classes.ClientData;
import ru.cynelin.loyalty.domain.welcome.classes.LoyaltyProgramMeta;
import ru.cynelin.loyalty.domain.welcome.classes.PurchaseData;
import ru.cynelin.loyalty.domain.welcome.classes.SettingsAvailable;
import ru.cynelin.server.CustomerLoyalData;
import ru.cynelin.start.server.hub.domain.CustomerMeta;
import ru.cynelin.server.ResultType;
import ru.cynelin.server.exceptions.BaseServerException;
import ru.cynelin.server.exceptions.CRPTException;
import ru.cynelin.server.exceptions.RefreshTokenException;
import ru.cynelin.start.server.erp.ErpConnector;
import ru.cynelin.start.server.hub.HubServerBridge;
import ru.cynelin.utils.concurrent.ThreadUtils;

public class WelcomePlugin implements ExternalLoyaltyPlugin {
    private final Logger log = LoggerFactory.getLogger(getClass());
    private final StartLoyalService loyalModule;
    /**
     * Loaded once in the constructor and then changed in place: refreshToken writes the access
     * token, refresh token and user email into it, so stored credentials persist between calls.
     */
    private final WelcomeSettings settings;
    private final CashSettings cashSettings;
    private final UUID ownUUID;
    private final WelcomeHelper helper;
    /**
     * These three fields are filled by the callbacks registered in start and stay null until their
     * bean becomes available.
     */
    protected HubServerBridge hub;
    private ErpConnector erp;
    private FiscalPrinter fiscalPrinter;

    public void start() throws CashException {
        // Each callback assigns its field whenever the bean is published. Without start,
        // isDependentServicesInactive treats both services as inactive and getFNNumber returns
        // null.
        VikiBundleManager.getBeanWhenAvailable(HubServerBridge.class, bean -> hub = bean);
        VikiBundleManager.getBeanWhenAvailable(ErpConnector.class, bean -> erp = bean);
        VikiBundleManager.getBeanWhenAvailable(FiscalPrinter.class, bean -> fiscalPrinter = bean);
    }

    public WelcomePlugin(StartLoyalService loyalModule) {
        this.loyalModule = loyalModule;
        settings = SettingsManager.getSettings(WelcomeSettings.class);
        cashSettings = SettingsManager.getSettings(CashSettings.class);
        // The license UUID is sent with most loyalty requests below. CreateClientRequest is the
        // one that does not take it.
        ownUUID = SettingsManager.getSettings(LicenseSettings.class).getUUID();
        helper = new WelcomeHelper();
    }

    @Override
    public String getName() {
        return "WELCOME";
    }

    @Override
    public String getReadableName() {
        // Uses a non-breaking space so the two words stay together when shown; getActionName
        // returns the same words with a plain space.
        return "Дримкас\u00a0Лояльность";
    }

    @Override
    public boolean isSelfCalculation() {
        return true;
    }

    @Override
    public String getActionName() {
        return "Дримкас Лояльность";
    }

    @Override
    public String getSettingsFileName() {
        return settings.getConfig().getFileName();
    }

    @Override
    public void updateSettings(Path file) {
        settings.updateSettings(file);
    }

    private String getToken() {
        // Fetches a token only when none is stored. A non-null token is returned unchanged here,
        // even if the server would reject it.
        if (settings.getToken() == null) {
            refreshToken();
        }
        return settings.getToken();
    }

    private void refreshToken() {
        try {
            final AuthResponse authResponse;
            // Full authorization runs when either the email or the refresh token is missing. User
            // data from the Kabibet host supplies the email, then authentication with that data
            // and the shop INN yields a new refresh token.
            if (settings.getUserEmail() == null || settings.getRefreshToken() == null) {
                final UserDataResponse userData = helper.postRequestForObject(
                        new UserDataRequest(ownUUID, settings.getKabibetHost()));
                // The email is saved before authentication. If AuthRequest fails, the refresh
                // token is still null, so the next call repeats the full path.
                settings.setUserEmail(userData.getEmail());
                authResponse = helper.postRequestForObject(
                        new AuthRequest(userData, cashSettings.getShopINN(), settings.getWelcomeClubHost()));
                settings.setRefreshToken(authResponse.getRefreshToken());
            } else {
                try {
                    authResponse = helper.postRequestForObject(
                            new RefreshTokenRequest(settings.getRefreshToken(), settings.getUserEmail(),
                                    cashSettings.getShopINN(), settings.getWelcomeClubHost()));
                } catch (RefreshTokenException e) {
                    // refresh token rejected: drop it and authorize from scratch
                    settings.setRefreshToken(null);
                    // Recursion goes at most one level deep. With the refresh token now null, the
                    // nested call takes the full-authorization branch, which does not catch
                    // RefreshTokenException. The return skips the assignment below because the
                    // nested call has already stored the token.
                    refreshToken();
                    return;
                }
            }
            // Reached from both branches; the new access token replaces the old one for every
            // later getToken call.
            settings.setToken(authResponse.getAccessToken());
        } catch (CRPTException e) {
            log.error("Can't refresh Token {}.message is «{}»", e.getClass().getSimpleName(), e.getMessage());
            // CRPTException is logged and rethrown unchanged; any other exception type passes
            // through without being logged.
            throw e;
        }
    }

    @Override
    public ActiveLoyaltyProgramResponse getActiveLoyalty() {
        try {
            // A BaseServerException propagates, but any other failure returns a freshly
            // constructed response. A caller then sees the same result as when no active program
            // comes back.
            return withRefreshToken(() -> helper.getRequestForObject(
                    new ActiveLoyaltyProgramRequest(getToken(), ownUUID, settings.getLoyaltyHost())),
                    this::refreshToken);
        } catch (BaseServerException e) {
            throw e;
        } catch (Exception e) {
            return new ActiveLoyaltyProgramResponse();
        }
    }

    @Override
    public void stopLoyaltyProgram(String programId) {
        withRefreshToken(() -> helper.postRequestForObject(
                new StopLoyaltyProgramRequest(programId, getToken(), ownUUID, settings.getLoyaltyHost())),
                this::refreshToken);
    }

    @Override
    public void startLoyaltyProgram(LoyaltyProgramMeta meta, String programId) {
        withRefreshToken(() -> {
            LoyaltyProgramMeta request = new LoyaltyProgramMeta(meta, getToken(), ownUUID,
                    settings.getLoyaltyHost(), programId);
            // A non-null programId goes through putRequestForObject, and a null one through
            // postRequestForObject; the request object is built the same way in both cases.
            return programId != null ? helper.putRequestForObject(request) : helper.postRequestForObject(request);
        }, this::refreshToken);
    }

    @Override
    public boolean isCustomerCard(String barcode) {
        return LoyaltyUtils.validate(barcode);
    }

    @Override
    public CustomerMeta getClientInfo(String phone, String email, String card, PurchaseEntity purchase) {
        // Defaults createIsAbsent to true, so an unknown customer is created and looked up again.
        return getClientInfo(phone, email, card, purchase, true);
    }

    @Override
    public CustomerMeta getClientInfo(String phone, String email, String card,
            PurchaseEntity purchase, boolean createIsAbsent) {
        try {
            // With a purchase, its data is sent with remId, bonus operation type and bonus spend
            // sum cleared, and the customer replaced by the given contacts; without one, only the
            // contacts are sent. In both cases the card number has its prefix stripped.
            ClientInfoResponse response = withRefreshToken(() -> helper.postRequestForObject(
                    new ClientInfoRequest(getToken(), ownUUID,
                            Optional.ofNullable(purchase)
                                    .map(p -> PurchaseData.fromPurchase(p, getFNNumber())
                                            .setRemId(null)
                                            .setBonusOperationType(null)
                                            .setBonusSpendSum(null)
                                            .setCustomer(new ClientData(phone, email, LoyaltyUtils.removePrefix(card))))
                                    .orElse(PurchaseData.fromCustomer(new ClientData(phone, email,
                                            LoyaltyUtils.removePrefix(card)))),
                            settings.getLoyaltyHost())),
                    this::refreshToken);
            // This local shadows the settings field for the rest of the try block.
            SettingsAvailable settings = response.getSettingsAvailable();
            ClientData clientData = settings.getClientData();
            BonusLoyaltyMeta bonusLoyaltyMeta = settings.getBonusLoyaltyMeta();
            // hasBonusProgram is true exactly when bonus meta is present. Without it, the max
            // bonus payment percent defaults to 100 and the bonus rate to 1; the discount is
            // always marked as a percent.
            return new CustomerMeta()
                    .setEmail(clientData.getEmail())
                    .setPhone(clientData.getPhone())
                    .setCards(clientData.getCardNumbers())
                    .setLoyalData(new CustomerLoyalData()
                            .setHasBonusProgram(bonusLoyaltyMeta != null)
                            .setBonusToSave(response.getBonusToSave())
                            .setBonusBalance(response.getBonusBalance())
                            .setMaxBonusPaymentPercent(Optional.ofNullable(bonusLoyaltyMeta)
                                    .map(BonusLoyaltyMeta::getMaxPaymentPercentage)
                                    .orElse(BigDecimal.valueOf(100)))
                            .setMaxBonusAvailable(response.getAvailableBonusBalance())
                            .setBonusRate(Optional.ofNullable(bonusLoyaltyMeta)
                                    .map(BonusLoyaltyMeta::getOutgoingBonusRate)
                                    .orElse(BigDecimal.ONE))
                            .setDiscount(response.getDiscount())
                            .setDiscountType(ResultType.PERCENT)
                            .setNextStepReminder(response.getNextStepReminder())
                            .setNextStepDiscount(response.getNextStepDiscount())
                    );
        } catch (BaseServerException e) {
            log.warn("Can't get client info. {}.message is '{}'",
                    e.getClass().getSimpleName(), e.getMessage());
            // Only a 404 with code E_CLIENT_NOT_FOUND triggers creation, and the retry passes
            // false, so each lookup creates a customer at most once. Exceptions from createClient
            // or the retry are thrown inside this catch, so the sibling catch below does not wrap
            // them again.
            if (e.getHttpStatus() == 404 && "E_CLIENT_NOT_FOUND".equals(e.getCode()) && createIsAbsent) {
                createClient(phone, email, card);
                return getClientInfo(phone, email, card, purchase, false);
            }
            // Other server errors keep the server's message; failures that are not server errors
            // get a fixed generic message instead.
            throw new CashException(e.getMessage());
        } catch (Exception e) {
            log.warn("Can't get client info. {}.message is '{}'",
                    e.getClass().getSimpleName(), e.getMessage());
            throw new CashException("Ошибка получения информации о покупателе");
        }
    }

    /**
     * Creates the customer remotely. Any failure becomes CashException, carrying the server's
     * message for server errors and a fixed creation message otherwise.
     */
    private void createClient(String phone, String email, String card) {
        try {
            withRefreshToken(() -> helper.postRequestForObject(
                    new CreateClientRequest(getToken(), phone, email, card, settings.getLoyaltyHost())),
                    this::refreshToken);
        } catch (BaseServerException e) {
            log.warn("Can't get client info. {}.message is '{}'",
                    e.getClass().getSimpleName(), e.getMessage());
            throw new CashException(e.getMessage());
        } catch (Exception e) {
            log.warn("Can't get client info. {}.message is '{}'",
                    e.getClass().getSimpleName(), e.getMessage());
            throw new CashException("Ошибка создания покупателя");
        }
    }

    @Override
    public PurchaseEntity calculateDiscount(PurchaseEntity purchase) {
        // Each guard returns the purchase untouched. Only a sale or refund that has a customer and
        // an apply type set is sent for calculation.
        if (!purchase.isSaleOrRefund()) {
            return purchase;
        }
        if (purchase.getCustomer() == null) {
            return purchase;
        }
        if (!purchase.hasExtData(PurchaseExtDataKey.EXTERNAL_LOYALTY_APPLY_TYPE)) {
            return purchase;
        }
        // A refund by check that already carries a loyalty purchase ID is returned as is, not
        // recalculated.
        if (purchase.isRefundByCheck() && purchase.hasExtData(PurchaseExtDataKey.EXTERNAL_LOYALTY_PURCHASE_ID)) {
            return purchase;
        }
        try {
            CalculationResponse response = withRefreshToken(() -> helper.postRequestForObject(
                    new CalculationRequest(getToken(), ownUUID, purchase, getFNNumber())),
                    this::refreshToken);
            // The check built by applyResult is handed to the loyalty module before being
            // returned. Any failure, including one from applyResult, becomes CashException with
            // the original message.
            PurchaseEntity check = response.applyResult(purchase);
            loyalModule.applyExternalDiscount(check);
            return check;
        } catch (Exception e) {
            log.warn("Can't calculate discounts. {}.message is '{}'",
                    e.getClass().getSimpleName(), e.getMessage());
            throw new CashException(e.getMessage());
        }
    }

    @Override
    public void confirmPurchase(PurchaseEntity purchase, boolean complete, Consumer<String> spinner) {
        if (!purchase.isSaleOrRefund()) {
            return;
        }
        if (purchase.getCustomer() == null) {
            return;
        }
        // Without a loyalty purchase ID there is nothing to confirm or discard. UUID.fromString
        // runs before the try, so a malformed value throws IllegalArgumentException rather than
        // CashException.
        final UUID remId = Optional.ofNullable(purchase.getExtData(PurchaseExtDataKey.EXTERNAL_LOYALTY_PURCHASE_ID))
                .map(UUID::fromString)
                .orElse(null);
        if (remId == null) {
            return;
        }
        try {
            spinner.accept("Система лояльности «" + getReadableName() + "»\nОтправка чека");
            // A complete refund by check sends a refund, any other complete purchase sends an
            // approval, and an incomplete one sends a discard. Refund and approval carry the
            // fiscal document number and FN number; the discard carries the loyalty host instead.
            if (complete && purchase.isRefundByCheck()) {
                withRefreshToken(() -> helper.postRequestForObject(
                        new RefundRequest(getToken(), ownUUID, remId, purchase.getFiscalDocumentNumber(), getFNNumber())),
                        this::refreshToken);
            } else if (complete) {
                withRefreshToken(() -> helper.postRequestForObject(
                        new ApproveRequest(getToken(), ownUUID, remId, purchase.getFiscalDocumentNumber(), getFNNumber())),
                        this::refreshToken);
            } else {
                withRefreshToken(() -> helper.postRequestForObject(
                        new DiscardRequest(getToken(), ownUUID, remId, settings.getLoyaltyHost())),
                        this::refreshToken);
            }
        } catch (Exception e) {
            log.warn("Can't {} purchase. {}.message is '{}'", complete ? "confirm" : "discard",
                    e.getClass().getSimpleName(), e.getMessage());
            // The user sees only which operation failed, confirmation or cancellation; the cause
            // is written only to the log.
            throw new CashException(String.format("Ошибка %s в системе лояльности",
                    complete ? "подтверждения чека" : "отмены чека"));
        }
    }

    @Override
    public boolean isDependentServicesInactive() {
        ThreadUtils.waitWhile(() -> erp != null && hub != null, Duration.ofMillis(100), Duration.ofMinutes(1));
        // A service counts as inactive when its bean has not arrived yet or reports itself
        // unregistered. The result is true only when both the ERP and the hub are inactive.
        return (erp == null || erp.isNotRegistered()) && (hub == null || hub.isNotRegistered());
    }

    @Override
    public String getFNNumber() {
        ThreadUtils.waitWhile(() -> fiscalPrinter != null && fiscalPrinter.isAvailable(),
                Duration.ofMillis(100), Duration.ofMinutes(1));
        // Each map step yields empty on null, so the result is null when no printer bean has
        // arrived, it has no info, or the info has no FN number. calculateDiscount, getClientInfo
        // and confirmPurchase pass that value straight into their requests.
        return Optional.ofNullable(fiscalPrinter)
                .map(FiscalPrinter::getInfo)
                .map(FiscalPrinterInfo::getFnNumber)
                .orElse(null);
    }
}
