/*
 * Overrides the Welcome plugin's loyalty calls with in-memory behaviour and exposes RemoteLoyalty
 * over RMI so tests can steer it. Three fields are shared by both sides: tests write them through
 * the RMI setters, and the plugin overrides read them. Each loyalty override first throws the
 * pending exception if one is set; otherwise it answers from stored state, returning purchases
 * unchanged. start publishes the RMI endpoint and requests the hub reference.
 */
package ru.cynelin.loyalty.welcome.tests;

import java.math.BigDecimal;
import java.rmi.RemoteException;
import java.time.Duration;
import java.util.Collections;
import java.util.Optional;
import java.util.function.Consumer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.vallera.pos.CashException;
import ru.vallera.pos.check.PurchaseEntity;
import ru.vallera.pos.settings.SettingsManager;
import ru.vallera.pos.settings.TestSettings;
import ru.vallera.viki.dependencies.VikiBundleManager;
import ru.cynelin.loyalty.domain.welcome.ActiveLoyaltyProgramResponse;
import ru.cynelin.loyalty.domain.welcome.classes.LoyaltyProgramData;
import ru.cynelin.loyalty.domain.welcome.classes.LoyaltyProgramMeta;
import ru.cynelin.loyalty.welcome.WelcomePlugin;
import ru.cynelin.start.server.hub.domain.CustomerLoyalData;
import ru.cynelin.start.server.hub.domain.CustomerMeta;
import ru.cynelin.start.server.hub.domain.ResultType;
import ru.cynelin.server.exceptions.BaseServerException;
import ru.cynelin.start.server.hub.HubServerBridge;
import ru.cynelin.utils.RMIUtils;
import ru.cynelin.utils.concurrent.ThreadUtils;

public class WelcomeMockPlugin extends WelcomePlugin implements RemoteLoyalty {

    private static final Logger log = LoggerFactory.getLogger(WelcomeMockPlugin.class);

    /**
     * Stays set until setNextException(null), so every loyalty call keeps throwing this same
     * instance.
     */
    private CashException nextException;
    private ActiveLoyaltyProgramResponse activeLoyaltyProgram = new ActiveLoyaltyProgramResponse();
    /**
     * Default client answer: percent discount type, zero discount and zero bonus balance.
     */
    private CustomerLoyalData customerLoyalData = new CustomerLoyalData()
            .setDiscountType(ResultType.PERCENT)
            .setDiscount(0L)
            .setBonusBalance(BigDecimal.ZERO);

    public WelcomeMockPlugin() {
        super(null);
    }

    @Override
    public void start() throws CashException {
        // The inherited hub field is assigned by callback once the HubServerBridge bean becomes
        // available, which may be after start returns.
        VikiBundleManager.getBeanWhenAvailable(HubServerBridge.class, hub -> this.hub = hub);

        int port = SettingsManager.getSettings(TestSettings.class).getLoyaltyRemotePort();
        try {
            // A publishing failure is only logged, so start still returns normally, but without
            // remote control.
            RMIUtils.publishRMI(this, "RemoteLoyalty", port);
            log.info("{} RMI on {} has bind", getClass().getSimpleName(), port);
        } catch (Exception e) {
            log.error("{} init error", getClass().getSimpleName(), e);
        }
    }

    @Override
    public boolean isAuthorizationDataRequired() {
        ThreadUtils.waitWhile(() -> hub != null, Duration.ofMillis(100), Duration.ofMinutes(1));
        // Authorization data is required when no hub is known or when the hub reports it is not
        // registered.
        return hub == null || hub.isNotRegistered();
    }

    @Override
    public PurchaseEntity calculateDiscount(PurchaseEntity purchase) {
        if (nextException != null) {
            // Thrown without a throws clause, so CashException is unchecked.
            throw nextException;
        }
        return purchase;
    }

    @Override
    public void confirmPurchase(PurchaseEntity purchaseEntity, boolean success, Consumer<String> printCustomerReceipt) {
        if (nextException != null) {
            throw nextException;
        }
    }

    @Override
    public CustomerMeta getClientInfo(String phone, String email, String card, PurchaseEntity purchase) throws BaseServerException {
        if (nextException != null) {
            throw nextException;
        }
        // Echoes the lookup keys back; a null card still becomes a one-element list.
        return new CustomerMeta()
                .setEmail(email)
                .setPhone(phone)
                .setCards(Collections.singletonList(card))
                .setLoyalData(customerLoyalData);
    }

    @Override
    public ActiveLoyaltyProgramResponse getActiveLoyalty() {
        if (nextException != null) {
            throw nextException;
        }
        return activeLoyaltyProgram;
    }

    @Override
    public void stopLoyaltyProgram(String id) {
        if (nextException != null) {
            throw nextException;
        }
        // Ignores the id and resets to an empty response, whatever program is active.
        activeLoyaltyProgram = new ActiveLoyaltyProgramResponse();
    }

    @Override
    public void startLoyaltyProgram(LoyaltyProgramMeta meta, String programId) {
        if (nextException != null) {
            throw nextException;
        }
        // Replaces any active program with a single one built from meta and sets total to 1;
        // programId is not used.
        activeLoyaltyProgram = new ActiveLoyaltyProgramResponse()
                .setTotal(1L)
                .setData(Collections.singletonList(new LoyaltyProgramData(meta)));
    }

    @Override
    public void setNextException(String value) throws RemoteException {
        // A null value clears the pending exception; otherwise a new CashException is built from
        // the text.
        nextException = Optional.ofNullable(value).map(CashException::new).orElse(null);
    }

    @Override
    public void setActiveLoyaltyProgram(ActiveLoyaltyProgramResponse program) {
        activeLoyaltyProgram = program;
    }

    @Override
    public ActiveLoyaltyProgramResponse getActiveLoyaltyProgram() {
        return activeLoyaltyProgram;
    }

    @Override
    public void setCustomerLoyalData(CustomerLoyalData data) {
        customerLoyalData = data;
    }
}
