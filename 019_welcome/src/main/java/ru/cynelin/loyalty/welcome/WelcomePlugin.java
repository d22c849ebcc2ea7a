/*
 * Connects the register's loyalty module to an external loyalty service: it reads customer data,
 * calculates discounts for a purchase, confirms, refunds or discards purchases, and starts, stops
 * and lists loyalty programs. Each remote call builds a request carrying the current access token
 * and usually the register's licence UUID and a host from WelcomeSettings. It sends the request
 * through WelcomeHelper and hands the call to withRefreshToken together with refreshToken. Access
 * token, refresh token, user email and password all live in the shared WelcomeSettings object, so
 * getToken, refreshToken and the username and password setters work on the same state. The hub,
 * ERP and fiscal printer references are attached through start and may be null until their beans
 * appear.
 */
package ru.cynelin.loyalty.welcome;

import java.math.BigDecimal;
import java.net.HttpURLConnection;
import java.nio.file.Path;
import java.time.Duration;
import java.util.Collections;
import java.util.Optional;
import java.util.UUID;
import java.util.function.Consumer;

import org.apache.commons.lang3.ObjectUtils;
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
import ru.vallera.utils.PokupaikaUtils;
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
import ru.cynelin.start.server.hub.domain.CustomerLoyalData;
import ru.cynelin.start.server.hub.domain.CustomerMeta;
import ru.cynelin.start.server.hub.domain.ResultType;
import ru.cynelin.server.exceptions.BaseServerException;
import ru.cynelin.server.exceptions.CRPTException;
import ru.cynelin.server.exceptions.RefreshTokenException;
import ru.cynelin.start.server.erp.ErpConnector;
import ru.cynelin.start.server.hub.HubServerBridge;
import ru.cynelin.utils.concurrent.ThreadUtils;

public class WelcomePlugin implements ExternalLoyaltyPlugin {

    private final Logger log = LoggerFactory.getLogger(getClass());

    /**
     * Receives the purchase in calculateDiscount once the external discounts are applied.
     */
    private final StartLoyalService loyalModule;

    private final WelcomeSettings settings;

    private final CashSettings cashSettings;

    /**
     * Licence UUID of this register, sent with most requests and used to fetch user data when
     * login credentials are missing.
     */
    private final UUID ownUUID;

    private final WelcomeHelper helper;

    /**
     * Ссылка на ERP серверную часть
     */
    protected HubServerBridge hub;

    /**
     * Ссылка на ERP бэкенд
     */
    private ErpConnector erp;

    /**
     * Ссылка на фискальник
     */
    private FiscalPrinter fiscalPrinter;

    /**
     * Получаем ссылки на основные сервисы управления кассой
     */
    public void start() throws CashException {
        // Each callback assigns its field only when the bean is handed over, so hub, erp and
        // fiscalPrinter can still be null after start returns; isAuthorizationDataRequired and
        // getFNNumber wait for them and cope with null.
        VikiBundleManager.getBeanWhenAvailable(HubServerBridge.class, s -> this.hub = s);
        VikiBundleManager.getBeanWhenAvailable(ErpConnector.class, e -> this.erp = e);
        VikiBundleManager.getBeanWhenAvailable(FiscalPrinter.class, f -> this.fiscalPrinter = f);
    }

    public WelcomePlugin(StartLoyalService loyalModule) {
        this.loyalModule = loyalModule;
        // Token and credential changes made in this class are written into this settings instance.
        this.settings = SettingsManager.getSettings(WelcomeSettings.class);
        this.cashSettings = SettingsManager.getSettings(CashSettings.class);
        this.ownUUID = SettingsManager.getSettings(LicenseSettings.class).getUUID();
        this.helper = new WelcomeHelper();
    }

    @Override
    public String getName() {
        return "WELCOME";
    }

    @Override
    public String getReadableName() {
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

    /**
     * Берем из настроек или запрашиваем новый
     * @return Токен авторизации
     */
    private String getToken() {
        // The token is fetched lazily: the first call, or any call after the token became null,
        // triggers a refresh, while later calls reuse the stored value. Failures from refreshToken
        // propagate out.
        if (settings.getToken() == null) {
            refreshToken();
        }
        return settings.getToken();
    }

    /**
     * Перезапрашиваем токен авторизации у внешней системы
     * Если к этому моменты мы не получили данных об email, то запрашиваем их тоже с бэка:
     */
    private void refreshToken() {
        try {
            AuthResponse res;
            // A missing email or refresh token forces a full login, and with both present only the
            // refresh request is sent.
            if (settings.getUserEmail() == null || settings.getRefreshToken() == null) {
                String password;
                // Thanks to short-circuiting, the password is read only when an email exists. With
                // no email or no password, user data is fetched by licence UUID from the settings
                // host and passed to AuthRequest, and only its email is stored.
                if (settings.getUserEmail() == null || (password = settings.getPassword()) == null) {
                    UserDataResponse userData = helper.postRequestForObject(new UserDataRequest(ownUUID, settings.getKabibetHost()));
                    settings.setUserEmail(userData.getEmail());
                    AuthRequest request = new AuthRequest(userData, cashSettings.getShopINN(), settings.getWelcomeClubHost());
                    res = helper.postRequestForObject(request);
                    // Storing the refresh token lets later calls take the refresh branch instead
                    // of logging in again.
                    settings.setRefreshToken(res.getRefreshToken());
                } else {
                    // Email and password are both stored (for example through setUsername and
                    // setPassword), so the login uses them directly without fetching user data.
                    UserDataResponse userData = new UserDataResponse(settings.getUserEmail(), password);
                    AuthRequest request = new AuthRequest(userData, cashSettings.getShopINN(), settings.getWelcomeClubHost());
                    res = helper.postRequestForObject(request);
                    settings.setRefreshToken(res.getRefreshToken());
                }
            } else {
                try {
                    // Email and refresh token are both known, so the refresh token is exchanged
                    // for a new access token.
                    res = helper.postRequestForObject(new RefreshTokenRequest(settings.getRefreshToken(),
                            settings.getUserEmail(),
                            cashSettings.getShopINN(),
                            settings.getWelcomeClubHost())
                    );
                } catch (RefreshTokenException e) {
                    // A rejected refresh token is cleared, and the recursive call then takes a
                    // login branch because the refresh token is now null. That call stores the
                    // access token itself, hence the return that skips the assignment below. The
                    // recursion goes one level deep, because the login branches do not catch
                    // RefreshTokenException.
                    settings.setRefreshToken(null);
                    refreshToken();
                    return;
                }
            }
            // Every branch that reaches here replaces the stored access token, which getToken then
            // returns.
            settings.setToken(res.getAccessToken());
        } catch (CRPTException exception) {
            // CRPTException is logged and rethrown unchanged.
            log.error("Can't refresh Token {}." + "message is «{}»", exception.getClass().getSimpleName(), exception.getMessage());
            throw exception;
        }
    }

    @Override
    public ActiveLoyaltyProgramResponse getActiveLoyalty() {
        try {
            // Server errors (BaseServerException) reach the caller, while any other exception,
            // such as a timeout wrapped by the helper, yields an empty
            // ActiveLoyaltyProgramResponse.
            return withRefreshToken(
                    () -> helper.getRequestForObject(
                                new ActiveLoyaltyProgramRequest(getToken(), ownUUID, settings.getLoyaltyHost())
                            ),
                    this::refreshToken
            );
        } catch (BaseServerException e) {
            throw e;
        } catch (Exception e) {
            return new ActiveLoyaltyProgramResponse();
        }
    }

    @Override
    public void stopLoyaltyProgram(String programId) {
        // Sends the program id as a POST and does not use the result; exceptions are not caught
        // here.
        withRefreshToken(() ->
                helper.postRequestForObject(
                        new StopLoyaltyProgramRequest(programId,
                                getToken(),
                                ownUUID,
                                settings.getLoyaltyHost()
                        )
                ), this::refreshToken);
    }

    @Override
    public void startLoyaltyProgram(LoyaltyProgramMeta program, String programId) {
        withRefreshToken(
                () -> {
                    LoyaltyProgramMeta request = new LoyaltyProgramMeta(program,
                            getToken(),
                            ownUUID,
                            settings.getLoyaltyHost(),
                            programId
                    );
                    // A non-null programId sends the request as PUT, a null one as POST, with the
                    // same request object in both cases.
                    return (programId != null)
                            ? helper.putRequestForObject(request)
                            : helper.postRequestForObject(request);
                },
                this::refreshToken
        );
    }

    @Override
    public boolean isCustomerCard(String card) {
        // Card validity is decided entirely by PokupaikaUtils.validate.
        return PokupaikaUtils.validate(card);
    }

    @Override
    public CustomerMeta getClientInfo(String phone, String email, String card, PurchaseEntity purchase) {
        // The public entry allows one automatic client creation; the overload turns this off for
        // its own retry.
        return getClientInfo(phone, email, card, purchase, true);
    }

    /**
     * Параметр recursive не позволит создать пользователя более 1 раза
     * Getting client info from loyalty check api. Checks configured loyalty.
     */
    public CustomerMeta getClientInfo(String phone, String email, String card, PurchaseEntity purchase, boolean recursive) {
        try {
            // With a purchase, the whole check is sent with remId, bonus operation type and bonus
            // spend sum cleared and the given customer attached. Without one, only the customer
            // data is sent. Card prefixes are stripped in both cases, and getFNNumber may wait for
            // the fiscal printer.
            ClientInfoResponse clientInfo = withRefreshToken(() -> {
                ClientInfoRequest request = new ClientInfoRequest(getToken(), ownUUID,
                        Optional.ofNullable(purchase).map(p -> PurchaseData.fromPurchase(p, getFNNumber())
                                .setRemId(null).setBonusOperationType(null).setBonusSpendSum(null)
                                 .setCustomer(new ClientData(phone, email, PokupaikaUtils.removePrefix(card))))
                                .orElse(
                                        PurchaseData.fromCustomer(
                                                new ClientData(phone, email, PokupaikaUtils.removePrefix(card))
                                        )
                                ),
                        settings.getLoyaltyHost()
                );

                return helper.postRequestForObject(request);
            }, this::refreshToken);

            SettingsAvailable settingsAvailable = clientInfo.getSettingsAvailable();
            // With no settingsAvailable in the reply, a neutral customer is built from the
            // arguments: no bonus program, zero balances and discount, 100 percent maximum bonus
            // payment, and rate and maximum available both 1. A null card gives an empty card
            // list, otherwise a one-element list without the prefix.
            if (settingsAvailable == null) {
                return new CustomerMeta()
                        .setEmail(email).setPhone(phone)
                        .setCards(Optional.ofNullable(PokupaikaUtils.removePrefix(card))
                                .map(Collections::singletonList)
                                .orElse(Collections.emptyList())
                        )
                        .setLoyalData(new CustomerLoyalData()
                                .setHasBonusProgram(false)
                                .setBonusToSave(BigDecimal.ZERO)
                                .setBonusBalance(BigDecimal.ZERO)
                                .setMaxBonusPaymentPercent(BigDecimal.valueOf(100L))
                                .setMaxBonusAvailable(BigDecimal.ONE)
                                .setBonusRate(BigDecimal.ONE)
                                .setDiscount(0L)
                                .setDiscountType(ResultType.PERCENT)
                                .setNextStepReminder(BigDecimal.ZERO)
                                .setNextStepDiscount(BigDecimal.ZERO)
                        );
            } else {
                // Contact data and cards come from the server's client data, not from the
                // arguments. A null bonus meta means no bonus program, with 100 percent and rate 1
                // as defaults. Balances, discount and next-step values are copied from the reply.
                ClientData clientData  = settingsAvailable.getClientData();
                BonusLoyaltyMeta meta = settingsAvailable.getBonusLoyaltyMeta();
                return new CustomerMeta()
                        .setEmail(clientData.getEmail()).setPhone(clientData.getPhone())
                        .setCards(clientData.getCardNumbers())
                        .setLoyalData(new CustomerLoyalData()
                                .setHasBonusProgram(meta != null)
                                .setBonusToSave(clientInfo.getBonusToSave())
                                .setBonusBalance(clientInfo.getBonusBalance())
                                .setMaxBonusPaymentPercent(
                                        Optional.ofNullable(meta)
                                                .map(BonusLoyaltyMeta::getMaxPaymentPercentage)
                                                .orElse(BigDecimal.valueOf(100L))
                                )
                                .setMaxBonusAvailable(clientInfo.getAvailableBonusBalance())
                                .setBonusRate(
                                        Optional.ofNullable(meta)
                                                .map(BonusLoyaltyMeta::getOutgoingBonusRate)
                                                .orElse(BigDecimal.ONE)
                                )
                                .setDiscount(clientInfo.getDiscount())
                                .setDiscountType(ResultType.PERCENT)
                                .setNextStepReminder(clientInfo.getNextStepReminder())
                                .setNextStepDiscount(clientInfo.getNextStepDiscount())
                        );
            }
        } catch (BaseServerException e) {
            log.warn("Can't get client info. {}."
                            + "message is '{}'",
                    e.getClass().getSimpleName(),
                    e.getMessage()
            );
            // A client is created automatically only when phone or email is given, the server
            // answered 404 with code E_CLIENT_NOT_FOUND, and recursive is still true. The retry
            // passes false, so a second not-found ends in CashException instead of another
            // creation. Example: an unknown phone leads to one createClient call and one repeated
            // query.
            if (ObjectUtils.anyNotNull(phone, email)
                    && e.getHttpStatus() == HttpURLConnection.HTTP_NOT_FOUND
                    && "E_CLIENT_NOT_FOUND".equals(e.getCode())
                    && recursive) {
                createClient(phone, email);
                return getClientInfo(phone, email, card, purchase, false);
            }
            // Other server errors keep the server message in the CashException, while non-server
            // failures below get a fixed message.
            throw new CashException(e.getMessage());
        } catch (Exception e) {
            log.warn("Can't get client info. {}."
                            + "message is '{}'",
                    e.getClass().getSimpleName(),
                    e.getMessage()
            );
            throw new CashException("Ошибка получения информации о покупателе");
        }
    }

    /**
     * Создание пользователя через запрос на сервер лояльности
     */
    private void createClient(String phone, String email) {
        try {
            withRefreshToken(() -> {
                // Only phone and email are sent; card and purchase play no part in creating the
                // client.
                CreateClientRequest request = new CreateClientRequest(getToken(), phone, email, settings.getLoyaltyHost());
                return helper.postRequestForObject(request);
            }, this::refreshToken);
        } catch (BaseServerException e) {
            log.warn("Can't get client info. {}."
                            + "message is '{}'",
                    e.getClass().getSimpleName(),
                    e.getMessage()
            );
            // Any failure becomes a CashException; server errors keep their message and others get
            // a fixed text.
            throw new CashException(e.getMessage());
        } catch (Exception e) {
            log.warn("Can't get client info. {}."
                            + "message is '{}'",
                    e.getClass().getSimpleName(),
                    e.getMessage()
            );
            throw new CashException("Ошибка создания покупателя");
        }
    }

    @Override
    public PurchaseEntity calculateDiscount(PurchaseEntity purchase) {
        // Each guard returns the purchase unchanged: not a sale or refund, no customer, no
        // external loyalty apply-type mark, or a refund by check already linked to an external
        // purchase id.
        if (!purchase.isSaleOrRefund()) {
            return purchase;
        }
        if (purchase.getCustomer() == null) {
            return purchase;
        }
        if (!purchase.hasExtData(PurchaseExtDataKey.EXTERNAL_LOYALTY_APPLY_TYPE)) {
            return purchase;
        }
        if (purchase.isRefundByCheck() && purchase.hasExtData(PurchaseExtDataKey.EXTERNAL_LOYALTY_PURCHASE_ID)) {
            return purchase;
        }
        try {
            CalculationResponse calculationResponse = withRefreshToken(() -> {
                // The whole purchase and the fiscal drive number are sent; getFNNumber may first
                // wait for the fiscal printer.
                CalculationRequest request = new CalculationRequest(getToken(), ownUUID, purchase, getFNNumber());
                return helper.postRequestForObject(request);
            }, this::refreshToken);
            // The server's result is applied to the purchase, then passed to the loyalty module
            // before being returned.
            PurchaseEntity purchaseResult = calculationResponse.applyResult(purchase);
            loyalModule.applyExternalDiscount(purchaseResult);
            return purchaseResult;
        } catch (Exception e) {
            log.warn("Can't calculate discounts. {}."
                            + "message is '{}'",
                    e.getClass().getSimpleName(),
                    e.getMessage()
            );
            // Any failure, server error or not, becomes a CashException with the original message.
            throw new CashException(e.getMessage());
        }
    }

    /**
     * Подтверждение или отмена покупки с использованием скидки
     */
    @Override
    public void confirmPurchase(PurchaseEntity purchase,
                                boolean approve,
                                Consumer<String> reportAction
    ) {
        if (!purchase.isSaleOrRefund()) {
            return;
        }
        if (purchase.getCustomer() == null) {
            return;
        }
        // The external purchase id stored on the check is parsed as a UUID; when it is absent, no
        // request is sent.
        UUID remId = Optional.ofNullable(purchase.getExtData(PurchaseExtDataKey.EXTERNAL_LOYALTY_PURCHASE_ID))
                .map(UUID::fromString)
                .orElse(null);
        if (remId == null) {
            return;
        }
        try {
            // Progress text is reported to the caller before any request goes out.
            reportAction.accept("Система лояльности «" + getReadableName() + "»" + "\n" + "Отправка чека");
            // Branch order matters. An approved refund by check sends RefundRequest, any other
            // approval sends ApproveRequest with the fiscal document and drive numbers, and no
            // approval sends DiscardRequest with the loyalty host.
            if (approve && purchase.isRefundByCheck()) {
                withRefreshToken(() ->
                        helper.postRequestForObject(
                                new RefundRequest(
                                        getToken(),
                                        ownUUID,
                                        remId,
                                        purchase.getFiscalDocumentNumber(),
                                        getFNNumber()
                                )
                        ), this::refreshToken
                );
            } else if (approve) {
                withRefreshToken(() -> {
                    ApproveRequest request = new ApproveRequest(getToken(), ownUUID, remId, purchase.getFiscalDocumentNumber(), getFNNumber());
                    return helper.postRequestForObject(request);
                }, this::refreshToken);
            } else {
                withRefreshToken(() -> {
                    DiscardRequest request = new DiscardRequest(getToken(), ownUUID, remId, settings.getLoyaltyHost());
                    return helper.postRequestForObject(request);
                }, this::refreshToken);
            }
        } catch (Exception e) {
            // The error is logged with the action name and replaced by a CashException whose text
            // says only whether confirming or discarding failed.
            log.warn("Can't {} purchase. {}."
                            + "message is '{}'",
                    approve ? "confirm" : "discard",
                    e.getClass().getSimpleName(),
                    e.getMessage()
            );
            throw new CashException(
                    String.format("Ошибка %s в системе лояльности",
                        approve ? "подтверждения чека" : "отмены чека"
                    )
            );
        }
    }

    /**
     * Данные для авторизации требуются, если касса не зарегистрирована ни в ЕРП, ни в хабе
     * @return на сколько требуется заполнение данных авторизации
     */
    @Override
    public boolean isAuthorizationDataRequired() {
        // Ожидаем появления ссылок на ЕРП системы доступные через вики
        ThreadUtils.waitWhile(
                () -> this.erp != null && this.hub != null,
                Duration.ofMillis(100),
                Duration.ofMinutes(1)
        );
        // ThreadUtils.waitWhile above is called with 100 ms and one minute. A still-missing ERP or
        // hub reference then counts as not registered, and data is required only when both count
        // as not registered. Example: ERP present and registered with hub null gives false.
        return (this.erp == null || erp.isNotRegistered()) && (this.hub == null || this.hub.isNotRegistered());
    }

    @Override
    public String getFNNumber() {
        // Ожидаем появления ссылок на фискальник через вики
        ThreadUtils.waitWhile(
                () -> this.fiscalPrinter != null && this.fiscalPrinter.isAvailable(),
                Duration.ofMillis(100),
                Duration.ofMinutes(1)
        );
        // A missing printer, info or number gives null instead of an exception, and requests are
        // then built with a null drive number.
        return Optional.ofNullable(fiscalPrinter)
                .map(FiscalPrinter::getInfo)
                .map(FiscalPrinterInfo::getFnNumber)
                .orElse(null);
    }

    @Override
    public String getUsername() {
        // The username is the stored user email; while it is null, refreshToken takes the login
        // branch that fetches user data.
        return settings.getUserEmail();
    }

    @Override
    public void setUsername(String userName) {
        // The new email is used at the next token refresh; stored tokens are left as they are.
        settings.setUserEmail(userName);
    }

    @Override
    public String getPassword() {
        return settings.getPassword();
    }

    @Override
    public void setPassword(String password) {
        // A stored password together with an email lets refreshToken log in directly, without
        // fetching user data, whenever no refresh token is stored.
        settings.setPassword(password);
    }

}
