/*
 * Stands in for the loyalty plugin in tests. It keeps the active program response and the customer
 * loyalty data in fields instead of calling a server, and publishes itself over RMI as
 * RemoteLoyalty so a test process can change that state remotely. After a test arms a failure with
 * setNextException, every purchase, customer and program call throws it. Otherwise those calls
 * echo their input or return the stored state.
 */
package ru.cynelin.loyalty.welcome.tests;

import static java.math.BigDecimal.ZERO;
import static java.time.Duration.ofMillis;
import static java.time.Duration.ofMinutes;
import static java.util.Collections.singletonList;
import static java.util.Optional.ofNullable;
import static ru.vallera.pos.settings.SettingsManager.getSettings;
import static ru.vallera.viki.dependencies.VikiBundleManager.getBeanWhenAvailable;
import static ru.cynelin.server.ResultType.PERCENT;
import static ru.cynelin.utils.RMIUtils.publishRMI;
import static ru.cynelin.utils.concurrent.ThreadUtils.waitWhile;

import java.rmi.RemoteException;
import java.util.function.Consumer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.vallera.pos.CashException;
import ru.vallera.pos.check.PurchaseEntity;
import ru.vallera.pos.settings.TestSettings;
import ru.cynelin.loyalty.domain.welcome.ActiveLoyaltyProgramResponse;
import ru.cynelin.loyalty.domain.welcome.classes.LoyaltyProgramData;
import ru.cynelin.loyalty.domain.welcome.classes.LoyaltyProgramMeta;
import ru.cynelin.loyalty.welcome.WelcomePlugin;
import ru.cynelin.server.CustomerLoyalData;
import ru.cynelin.start.server.hub.domain.CustomerMeta;
import ru.cynelin.server.exceptions.BaseServerException;
import ru.cynelin.start.server.hub.HubServerBridge;

public class WelcomeMockPlugin extends WelcomePlugin implements RemoteLoyalty {

	private static final Logger log = LoggerFactory.getLogger(WelcomeMockPlugin.class);

	/**
	 * Starts as an empty response. It is replaced, never mutated, by the start and stop calls and
	 * by the remote setter.
	 */
	private ActiveLoyaltyProgramResponse activeLoyaltyProgram = new ActiveLoyaltyProgramResponse();
	/**
	 * Default customer has a zero percent discount and zero bonus balance until a test replaces
	 * it.
	 */
	private CustomerLoyalData customerLoyalData = new CustomerLoyalData().setDiscountType(PERCENT).setDiscount(0L).setBonusBalance(ZERO);

	/**
	 * When non-null, this exception is thrown by every guarded call. It is not cleared after
	 * throwing, so it fires repeatedly until set back to null.
	 */
	private CashException nextException;

	public WelcomeMockPlugin() {
		super(null);
	}

	@Override
	public void start() throws CashException {
		// The hub field is filled in by a callback once the bean is available, so it may still be
		// null right after start returns.
		getBeanWhenAvailable(HubServerBridge.class, bean -> hub = bean);
		int remotePort = getSettings(TestSettings.class).getLoyaltyRemotePort();
		try {
			publishRMI(this, "RemoteLoyalty", remotePort);
			log.info("{} RMI on {} has bind", getClass().getSimpleName(), remotePort);
		} catch (Exception e) {
			log.error("{} init error", getClass().getSimpleName(), e);
		}
	}

	@Override
	public boolean isDependentServicesInactive() {
		waitWhile(() -> hub != null, ofMillis(100), ofMinutes(1));
		// Services count as inactive when the hub bean has not arrived or the hub reports it is
		// not registered.
		return hub == null || hub.isNotRegistered();
	}

	@Override
	public PurchaseEntity calculateDiscount(final PurchaseEntity purchase) {
		if (nextException != null) {
			throw nextException;
		}
		return purchase;
	}

	@Override
	public void confirmPurchase(final PurchaseEntity purchase, final boolean complete, final Consumer<String> spinner) {
		if (nextException != null) {
			throw nextException;
		}
	}

	@Override
	public CustomerMeta getClientInfo(final String phone, String email, String card, final PurchaseEntity purchase) throws BaseServerException {
		if (nextException != null) {
			throw nextException;
		}
		// Built from the given arguments, with the card wrapped in a one-element list even if it
		// is null. The stored loyalty data is attached by reference.
		return new CustomerMeta()
				.setEmail(email)
				.setPhone(phone)
				.setCards(singletonList(card))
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
	public void stopLoyaltyProgram(final String programId) {
		if (nextException != null) {
			throw nextException;
		}
		// The program id is ignored: any stop resets to an empty response.
		activeLoyaltyProgram = new ActiveLoyaltyProgramResponse();
	}

	@Override
	public void startLoyaltyProgram(LoyaltyProgramMeta meta, String programId) {
		if (nextException != null) {
			throw nextException;
		}
		// This replaces any earlier program with exactly one entry built from meta, with the total
		// fixed at 1, and the id is ignored.
		activeLoyaltyProgram = new ActiveLoyaltyProgramResponse()
				.setTotal(1L)
				.setData(singletonList(new LoyaltyProgramData(meta)));
	}

	@Override
	public void setNextException(String errorMessage) throws RemoteException {
		// A null message disarms the failure. For example, "boom" arms a CashException with that
		// message for all later calls.
		nextException = ofNullable(errorMessage).map(CashException::new).orElse(null);
	}

	@Override
	public void setActiveLoyaltyProgram(ActiveLoyaltyProgramResponse activeLoyaltyProgram) {
		this.activeLoyaltyProgram = activeLoyaltyProgram;
	}

	@Override
	public ActiveLoyaltyProgramResponse getActiveLoyaltyProgram() {
		return activeLoyaltyProgram;
	}

	@Override
	public void setCustomerLoyalData(CustomerLoyalData customerLoyalData) {
		this.customerLoyalData = customerLoyalData;
	}

}
