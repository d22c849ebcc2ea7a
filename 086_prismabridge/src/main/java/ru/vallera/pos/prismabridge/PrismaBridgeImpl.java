/*
 * Turns point-of-sale events into packets for a receiver reached over UDP on localhost, and
 * forwards stored messages once that receiver answers. Once subscribe has registered it with the
 * event sources, each event handler builds a packet. The handler fills in the cash number, the
 * current user and purchase data, with fallbacks for a missing purchase number, and hands the
 * packet to sendPrismaPacket. Two pieces of state span calls: checkOperationType, which records
 * whether the last started purchase is a sale or a refund, and positionNumGenerator, which numbers
 * positions. The network sender is created lazily, probed by run, drained into by connectedOnline
 * and closed by stop.
 */
package ru.vallera.pos.prismabridge;

import java.io.IOException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.vallera.cash.CashStateListener;
import ru.vallera.pos.bank.datastruct.AuthorizationData;
import ru.vallera.pos.barcodescanner.BarcodeScannerOperationsListener;
import ru.vallera.pos.cards.events.CardsOperationsListener;
import ru.vallera.pos.cashdrawer.CashDrawerListener;
import ru.vallera.pos.catalog.ProductEntity;
import ru.vallera.pos.check.CheckService;
import ru.vallera.pos.check.ManualPositionAdvertisingActionEntity;
import ru.vallera.pos.check.PositionEntity;
import ru.vallera.pos.check.PurchaseEntity;
import ru.vallera.pos.check.events.CashOperationsListener;
import ru.vallera.pos.check.events.GoodsStateListener;
import ru.vallera.pos.check.events.PaymentOperationsListener;
import ru.vallera.pos.check.events.PositionOperationsListener;
import ru.vallera.pos.check.events.PurchaseOperationsListener;
import ru.vallera.pos.check.events.PurchaseStateListener;
import ru.vallera.pos.check.events.ServiceDocumentsEventsListener;
import ru.vallera.pos.loyal.DiscountOperationsListener;
import ru.vallera.pos.loyal.LoyalProcessingListener;
import ru.vallera.pos.payments.CashPaymentEntity;
import ru.vallera.pos.payments.PaymentEntity;
import ru.vallera.pos.prismabridge.packets.BarcodeScannerPacket;
import ru.vallera.pos.prismabridge.packets.BlockedCardAppliedPacket;
import ru.vallera.pos.prismabridge.packets.CardsStatePacket;
import ru.vallera.pos.prismabridge.packets.CashStatePacket;
import ru.vallera.pos.prismabridge.packets.DefaultFields;
import ru.vallera.pos.prismabridge.packets.DefaultPacket;
import ru.vallera.pos.prismabridge.packets.LoyalProcessingPacket;
import ru.vallera.pos.prismabridge.packets.PaymentPacket;
import ru.vallera.pos.prismabridge.packets.PositionStatePacket;
import ru.vallera.pos.prismabridge.packets.PrismaBasePacket;
import ru.vallera.pos.prismabridge.packets.PurchaseStatePacket;
import ru.vallera.pos.settings.CashSettings;
import ru.vallera.pos.settings.SettingsManager;
import ru.vallera.pos.techprocess.TechProcessEvents;
import ru.vallera.pos.user.UserEntity;
import ru.vallera.pos.user.events.UserLoginListener;
import ru.vallera.viki.user.VikiUserService;

public class PrismaBridgeImpl implements UserLoginListener, PurchaseStateListener, GoodsStateListener, PurchaseOperationsListener,
	PositionOperationsListener, CashDrawerListener, LoyalProcessingListener, PaymentOperationsListener, BarcodeScannerOperationsListener,
		CardsOperationsListener, DiscountOperationsListener, CashOperationsListener, CashStateListener, ServiceDocumentsEventsListener,
		PrismaOnlineListener, Runnable {
	
	/**
	 * Port used with PRISMA_CONTROL_ADDRESS when getNetworkSender creates the UDP sender.
	 */
	public static final int PRISMA_PORT = 21845;
	public static final String PRISMA_CONTROL_ADDRESS = "localhost";
	public final Logger LOG = LoggerFactory.getLogger(PrismaBridgeImpl.class);

	/**
	 * Charset name handed to the sender once, right after it is created; changing this field later
	 * does not affect a sender that already exists.
	 */
	private String encoding = "cp866";

	/**
	 * Created on first use by getNetworkSender and reused afterwards; it stays null if creation
	 * fails with an unknown host.
	 */
	protected NetworkSender networkSender;
	/**
	 * True for a sale and false for a refund. It is set from the purchase at purchase start and on
	 * a repeat check. Cancel, delete, quantity, price and quantity-denied packets then take this
	 * value, so they carry the type of the purchase last started. It stays true until the first
	 * purchase start.
	 */
	private boolean checkOperationType = true;
	/**
	 * Allocates a number for each added position (getPositionNum) and looks up the number already
	 * given for cancel and price change (getCurrentPositionNum).
	 */
	private PositionNumGenerator positionNumGenerator = new PositionNumGenerator();
	/**
	 * Source of stored, not yet delivered messages for connectedOnline. The constructor does not
	 * set it, so it must be assigned before connectedOnline runs.
	 */
	protected PrismaMessagesDAO messagesDAO;
	/**
	 * Read once from the settings when the object is built, so later changes to the cash settings
	 * are not seen by this instance.
	 */
	private Long cashNumber = SettingsManager.getSettings(CashSettings.class).getCashNumber();
	private final CheckService checkService;
	private final TechProcessEvents techProcessEvents;
	private final VikiUserService userService;

	/**
	 * techProcessEvents may be null, in which case subscribe and unsubscribe do nothing. Most
	 * handlers call checkService and userService without a null check.
	 */
	PrismaBridgeImpl(CheckService checkService, TechProcessEvents techProcessEvents, VikiUserService userService) {
		this.checkService = checkService;
		this.techProcessEvents = techProcessEvents;
		this.userService = userService;
	}

	public NetworkSender getNetworkSender() {
		// When the UDP sender cannot be created because of UnknownHostException, the field stays
		// null and this call returns null. The next call then tries to create it again.
		if (networkSender == null) {
			try
			{
				networkSender = new UDPNetworkSender(PRISMA_CONTROL_ADDRESS, PRISMA_PORT, this);
				LOG.info("Used UDP protocol");
				networkSender.setEncoding(this.encoding);
			}
			catch (UnknownHostException e)
			{
				LOG.warn("Error creating NetworkSender on " + PRISMA_CONTROL_ADDRESS + ":" + PRISMA_PORT + "; " + e.getMessage());
			}
		}
		return networkSender;
	}

	/**
	 * No events reach this object until this runs. Each add call registers the same instance under
	 * a different listener interface.
	 */
	protected void subscribe() {
		if (techProcessEvents != null) {
			techProcessEvents.addUserLoginListener(this);
			techProcessEvents.addPurchaseStateListener(this);
			techProcessEvents.addGoodsStateListener(this);
			techProcessEvents.addPurchaseOperationsListener(this);
			techProcessEvents.addLoyalProcessingListener(this);
			techProcessEvents.addCashDrawerListener(this);
			techProcessEvents.addPositionOperationsListener(this);
			techProcessEvents.addPaymentOperationsListener(this);
			techProcessEvents.addBarcodeScannerOperationsListener(this);
			techProcessEvents.addCardsOperationsListener(this);
			techProcessEvents.addDiscountOperationListener(this);
			techProcessEvents.addCashOperationListener(this);
			techProcessEvents.addServiceDocumentsEventListeners(this);
			techProcessEvents.addCashStateListener(this);
		}
	}

	/**
	 * Removes this instance from the listener lists of techProcessEvents; with a null
	 * techProcessEvents nothing happens.
	 */
	private void unsubscribe() {
		if (techProcessEvents != null) {
			techProcessEvents.removeUserLoginListener(this);
			techProcessEvents.removePurchaseStateListener(this);
			techProcessEvents.removeGoodsStateListener(this);
			techProcessEvents.removePurchaseOperationsListener(this);
			techProcessEvents.removeLoyalProcessingListener(this);
			techProcessEvents.removeCashDrawerListener(this);
			techProcessEvents.removePositionOperationsListener(this);
			techProcessEvents.removePaymentOperationsListener(this);
			techProcessEvents.removeBarcodeScannerOperationsListener(this);
			techProcessEvents.removeCardsOperationsListener(this);
			techProcessEvents.removeDiscountOperationListener(this);
			techProcessEvents.removeCashOperationListener(this);
			techProcessEvents.removeServiceDocumentsEventListenrs(this);
		}
	}

	public void sendPrismaPacket(PrismaBasePacket basePacket) {
	}

	@Override
	public void run() {
		// Sending a null message serves as the connection attempt. An IOException is only logged,
		// so the runnable ends quietly and can be scheduled again.
		try {
			LOG.info("Try get PRISMA online connect.... ");
			getNetworkSender().send(null);

		} catch (IOException e) {
			LOG.info("Try get PRISMA online connect.... Failed");

		}
	}

	/**
	 *  Отправляем в PRISMA накопившиеся сообщения, если это вдруг потребуется.
	 */
	@Override
	public void connectedOnline() throws IOException {
		LOG.info("Found online PRISMA connection. Checking offline messages");

		int count = 0;
		List<PrismaMessageEntity> list;

		// Reads stored messages in batches of up to 100 until the DAO returns an empty batch. For
		// example, 230 stored messages go out as batches of 100, 100 and 30, and a fourth, empty
		// read ends the loop with count 230. The loop ends only because the messages sent in each
		// batch are deleted before the next read.
		do {
			list = messagesDAO.getNextUnsendedMessages(100);

			if (!list.isEmpty()) {
				List<Long> toDelete = new ArrayList<>();

				for (PrismaMessageEntity entity : list) {
					try {
						getNetworkSender().send(entity.getMessage());
						toDelete.add(entity.getId());
					} catch (IOException e) {
						LOG.error("Error sending offline messages", e);
						// Deletes the messages already sent in this batch, so a later retry does
						// not repeat them, then rethrows. The failed message and the rest of the
						// batch stay stored, and the messages counted from earlier batches are not
						// logged.
						messagesDAO.deletePrismaMessages(toDelete);
						throw e;
					}
				}

				messagesDAO.deletePrismaMessages(toDelete);
				// Counts only the IDs that were actually sent and deleted.
				count += toDelete.size();
			}
		} while (!list.isEmpty());

		LOG.info("Completed! " + count + " offline messages send.");
	}

	public void stop() {
		// Does nothing if no sender was ever created; after closing, the field still holds the
		// closed sender.
		if (networkSender != null) {
			networkSender.close();
		}
	}

	@Override
	public void eventAccessDenied() {
		// Carries only the access-denied type and the cash number, with no user or purchase data.
		DefaultPacket packet = DefaultPacket.createAccessDenied();
		packet.setCashNumber(getCashNumber());
		sendPrismaPacket(packet);
	}

	private Long getCashNumber() {
		return cashNumber;
	}

	@Override
	public void eventGoodInfo(ProductEntity product) {}

	@Override
	public void eventReturnGoodChangeQuantity(PositionEntity position, Long newQuantity) {}

	@Override
	public void eventUserLogin(UserEntity user) {
		// Only a null user is rejected here, whereas logout also requires the user to have a role.
		if (user == null) {
			LOG.warn("Can't send [login] prisma event, user or role on login is empty");
			return;
		}

		DefaultPacket packet = DefaultPacket.createCashierLoginPacket();
		packet.setCashNumber(getCashNumber());
		// Purchase fields come from whatever checkService.getCheckOrNextCheckStub returns, since
		// no purchase is passed with a login event.
		packet.fillFromPurchase(checkService.getCheckOrNextCheckStub());
		packet.fillFromUser(user);
		sendPrismaPacket(packet);					
	}

	@Override
	public void eventUserLogout(UserEntity user) {
		if (user == null || user.getRole() == null) {
			LOG.warn("Can't send [logout] prisma event, user or role on logout is empty");
			return;
		}

		DefaultPacket packet = DefaultPacket.createCashierLogoutPacket();
		packet.setCashNumber(getCashNumber());
		packet.fillFromPurchase(checkService.getCheckOrNextCheckStub());
		packet.fillFromUser(user);
		sendPrismaPacket(packet);			
	}

	@Override
	public void eventPurchaseStart(PurchaseEntity purchase) {
		if (purchase == null) {
			LOG.warn("Can't send [purchase start] prisma event, purchase is empty");
			return;
		}

		PurchaseStatePacket packet = PurchaseStatePacket.createPurchaseStartPacket(purchase);
		// Updates checkOperationType before any position packets of this purchase are built, so
		// later cancel, delete and change packets use the new sale or refund flag.
		checkOperationType = !purchase.isRefund();
		fillPurchaseStatePacket(purchase, packet);
		sendPrismaPacket(packet);
	}

	/**
	 * Fills the user, then the cash number, then the purchase. If the purchase left the number at
	 * -1, it falls back to getNextPurchaseNumber, which can itself return -1 when checkService
	 * returns no check.
	 */
	private void fillPurchaseStatePacket(PurchaseEntity purchase, DefaultPacket packet) {
		if (packet == null || purchase == null) {
			return;
		}
		packet.fillFromUser(userService.getCurrentUser());
		packet.setCashNumber(getCashNumber());
		packet.fillFromPurchase(purchase);
		if (packet.getPurchaseNumber() == -1L)
			packet.setPurchaseNumber(getNextPurchaseNumber());
	}

	/**
	 * Only packet and position are checked; purchase may be null and is passed to fillFromPurchase
	 * unchanged.
	 */
	private void fillPositionStatePacket(PurchaseEntity purchase, PositionEntity position, PositionStatePacket packet) {
		if (packet == null || position == null) {
			return;
		}
		packet.fillFromPurchase(purchase);
		packet.fillFromUser(userService.getCurrentUser());
		packet.setCashNumber(getCashNumber());
		packet.fillFromPosition(position);
	}

	@Override
	public void eventWaitGoods(PurchaseEntity purchase) {
		// Reuses the discount handler with the purchase's total discount, so nothing is sent
		// unless that total is positive.
		eventPurchaseDiscount(purchase, purchase.getDiscountValueTotal());
	}

	@Override
	public void eventPurchaseStartAnnul(PurchaseEntity purchase) {}

	@Override
	public void eventPurchaseStartDefer(PurchaseEntity purchase) {}

	@Override
	public void eventPurchaseDefer(PurchaseEntity purchase) {
		if (purchase == null) {
			LOG.warn("Can't send [make defer purchase] prisma event, purchase is empty");
			return;
		}
		PurchaseStatePacket packet = PurchaseStatePacket.createMakeDeferPurchasePacket(purchase);
		fillPurchaseStatePacket(purchase, packet);
		sendPrismaPacket(packet);
	}

	@Override
	public void eventPurchaseRestoreDefer(PurchaseEntity purchase) {
		if (purchase == null) {
			LOG.warn("Can't send [make defer purchase] prisma event, purchase is empty");
			return;
		}
		PurchaseStatePacket packet = PurchaseStatePacket.createRestoreDeferPurchasePacket(purchase);
		fillPurchaseStatePacket(purchase, packet);
		sendPrismaPacket(packet);
	}	
	
	@Override
	public void eventAddPaymentStart(PurchaseEntity purchase, PaymentEntity amount) {}

	@Override
	public void eventAddPaymentEnd(PurchaseEntity purchase, PaymentEntity amount) {}

	@Override
	public void eventAddPaymentNotification(PaymentEntity amount, Boolean isInterrupted, String errorMessage) {}

	@Override
	public void eventCloseDrawer() {
		DefaultPacket packet = DefaultPacket.createCashDrawerClosePacket();
		packet.setCashNumber(getCashNumber());
		packet.fillFromUser(userService.getCurrentUser());
		sendPrismaPacket(packet);
	}

	@Override
	public void eventCashInStart() {
		// A start event carries no amount and keeps the purchase number; the matching finish event
		// carries the amount and clears the number.
		eventCashInOut(DefaultPacket.createCashInStartPacket(), null, false);
	}
	
	@Override
	public void eventCashInFinished(Long cash) {
		eventCashInOut(DefaultPacket.createCashInFinishedPacket(), cash, true);
	}

	@Override
	public void eventPurchaseEnd(PurchaseEntity purchase) {
		if (purchase == null) {
			LOG.warn("Can't send [purchase end] prisma event, purchase is empty");
			return;
		}

		PurchaseStatePacket packet = PurchaseStatePacket.createPurchaseEndPacket(purchase);
		fillPurchaseStatePacket(purchase, packet);
		sendPrismaPacket(packet);
	}

	@Override
	public void eventAddGoods(PurchaseEntity purchase, PositionEntity position) {
		if (purchase == null || position == null) {
			LOG.warn("Can't send [add position] prisma event, position or purchase is empty");
			return;
		}

		// If the purchase's position list is empty when the event arrives, a purchase start packet
		// is sent ahead of the position packet.
		if (purchase.getPositions().isEmpty()) {
			eventPurchaseStart(purchase);
		}
		
		PositionStatePacket packet = PositionStatePacket.createPositionAddPacket(position, purchase);
		fillPositionStatePacket(purchase, position, packet);
		// A new position number is allocated here, unlike cancel and price change, which reuse the
		// existing number.
		packet.setPositionNumber(positionNumGenerator.getPositionNum(position, purchase));

		// Same fallback as in fillPurchaseStatePacket, applied after the position fields are
		// filled.
		if (packet.getPurchaseNumber() == -1L)
			packet.setPurchaseNumber(getNextPurchaseNumber());

		sendPrismaPacket(packet);
	}

	@Override
	public void eventCancelGoods(PurchaseEntity purchase, PositionEntity position) {
		if (position == null) {
			LOG.warn("Can't send [cancel position] prisma event, position is empty");
			return;
		}

		PositionStatePacket packet = PositionStatePacket.createPositionCancelPacket(position, checkOperationType);
		fillPositionStatePacket(purchase, position, packet);
		// Looks up the number the position received when it was added, so the cancel packet refers
		// to the same position.
		packet.setPositionNumber(positionNumGenerator.getCurrentPositionNum(position, purchase));
		sendPrismaPacket(packet);
	}

	@Override
	public void eventPurchaseAnnul(PurchaseEntity purchase) {
		if (purchase == null) {
			LOG.warn("Can't send [purchase annul] prisma event, purchase is empty");
			return;
		}	

		DefaultPacket packet = DefaultPacket.createPurchaseAnnulPacket();
		packet.setCashNumber(getCashNumber());
		packet.fillFromPurchase(purchase);
		packet.fillFromUser(userService.getCurrentUser());
		sendPrismaPacket(packet);
	}

	@Override
	public void eventPurchasePrint(PurchaseEntity purchase) {
		if (purchase == null) {
			LOG.warn("Can't send [purchase print] prisma event, purchase is empty");
			return;
		}
		// The passed purchase is only null-checked; the packet's purchase data comes from
		// makeDefault, that is, from checkService.
		sendPrismaPacket(DefaultPacket.createPurchasePrintPacket(makeDefault()));
	}

	/**
	 * Bundles the check from checkService, the current user and the cash number for the packet
	 * factories that take DefaultFields.
	 */
	private DefaultFields makeDefault() {
		return new DefaultFields(checkService.getCheckOrNextCheckStub(), userService.getCurrentUser(), getCashNumber());
	}

	@Override
	public void eventOpenDrawer() {
		DefaultPacket packet = DefaultPacket.createCashDrawerOpenPacket();
		packet.setCashNumber(getCashNumber());
		packet.fillFromPurchase(checkService.getCheckOrNextCheckStub());
		packet.fillFromUser(userService.getCurrentUser());
		sendPrismaPacket(packet);
	}

	@Override
	public void eventPurchaseDiscount(PurchaseEntity purchase, Long discount) {
		if (purchase == null) {
			LOG.warn("Can't send [purchase dsicount] prisma event, purchase is empty");
		}

		// Only a positive discount produces a packet. A null or zero discount sends nothing, while
		// a discount of 150 sends a purchase discount packet carrying 150.
		if (discount != null && discount > 0) {
			LoyalProcessingPacket packet = LoyalProcessingPacket.createPurchaseDiscountPacket();
			packet.setCashNumber(getCashNumber());
			packet.fillFromPurchase(purchase);
			packet.fillFromUser(userService.getCurrentUser());
			packet.setPurchaseDiscount(discount);
			sendPrismaPacket(packet);
		}
	}

	@Override
	public void eventAddPosition(PurchaseEntity purchase, PositionEntity position) {}

	@Override
	public void eventAddReturnPosition(PurchaseEntity purchase, PositionEntity position) {
		// Return positions follow the same path as added goods, including the purchase start
		// packet for an empty purchase and position numbering.
		eventAddGoods(purchase, position);
	}

	@Override
	public void eventDeletePosition(PurchaseEntity purchase, PositionEntity position) {
		if (purchase == null || position == null) {
			LOG.warn("Can't send [delete position] prisma event, position or purchase is empty");
			return;
		}

		PositionStatePacket packet = PositionStatePacket.createPositionDeletePacket(checkOperationType);
		fillPositionStatePacket(purchase, position, packet);
		// Delete packets use -1 as the position number instead of asking the generator; the
		// quantity-change and quantity-denied packets below do the same.
		packet.setPositionNumber(-1L);
		sendPrismaPacket(packet);
	}

	@Override
	public void eventChangePositionQuantity(PurchaseEntity purchase, PositionEntity position) {
		if (position == null) {
			LOG.warn("Can't send [position change price] prisma event, position is empty");
			return;
		}

		PositionStatePacket packet = PositionStatePacket.createChangeQuantityPacket(checkOperationType);
		fillPositionStatePacket(purchase, position, packet);
		packet.setPositionNumber(-1L);
		sendPrismaPacket(packet);
	}

	@Override
	public void eventChangePositionPrice(PurchaseEntity purchase, PositionEntity position) {
		if (position == null) {
			LOG.warn("Can't send [position change price] prisma event, position is empty");
			return;
		}

		PositionStatePacket packet = PositionStatePacket.createChangePricePacket(checkOperationType);
		fillPositionStatePacket(purchase, position, packet);
		packet.setPositionNumber(positionNumGenerator.getCurrentPositionNum(position, purchase));
		sendPrismaPacket(packet);
	}

	@Override
	public void eventAddPayment(PurchaseEntity purchase, PaymentEntity payment) {
		// Only cash payments are reported here. Any other payment type, or a null payment, is
		// logged and dropped; cashless payments arrive through eventAddCashlessPayment.
		if (purchase == null || !(payment instanceof CashPaymentEntity)) {
			LOG.warn("Can't send [add payment] prisma event, payment or purchase is empty");
			return;
		}

		PaymentPacket packet = PaymentPacket.createCashPaymentPacket();
		packet.setPaymentSum(payment.getSumPay());
		fillPurchaseStatePacket(purchase, packet);
		sendPrismaPacket(packet);
	}

	@Override
	public void eventAddCashlessPayment(PurchaseEntity purchase, PaymentEntity payment) {
		if (purchase == null || payment == null) {
			LOG.warn("Can't send [add payment] prisma event, payment or purchase is empty");
			return;
		}

		PaymentPacket packet = PaymentPacket.createCashlessPaymentPacket();
		packet.setPaymentSum(payment.getSumPay());
		fillPurchaseStatePacket(purchase, packet);
		sendPrismaPacket(packet);
	}

	@Override
	public void eventPaymentsComplete(PurchaseEntity purchase, Long change) {
		// Only positive change produces a surcharge packet. A change of 0 sends nothing, while a
		// change of 50 sends a packet whose payment sum is 50.
		if (purchase == null || change <= 0) {
			LOG.warn("Can't send [add payment complete] prisma event, payment or change is empty");
			return;
		}

		PaymentPacket packet = PaymentPacket.createSurchargePacket();
		packet.setPaymentSum(change);
		fillPurchaseStatePacket(purchase, packet);
		sendPrismaPacket(packet);
	}

	@Override
	public void eventNotFoundBarcode(String barcode) {
		// An empty barcode is rejected; purchase data for the packet comes from checkService, not
		// from the event.
		if (barcode.isEmpty()) {
			LOG.warn("Can't send [not found barcode] prisma event, purchase or barcode is empty");
			return;
		}

		BarcodeScannerPacket packet = BarcodeScannerPacket.createNotFoundBarcodePacket();
		packet.setPositionBarcode(barcode);
		packet.setCashNumber(getCashNumber());
		packet.fillFromPurchase(checkService.getCheckOrNextCheckStub());
		packet.fillFromUser(userService.getCurrentUser());
		sendPrismaPacket(packet);								
	}

	@Override
	public void eventScanOutCheck(ProductEntity product) {
		if (product == null)
			return;
		BarcodeScannerPacket packet = BarcodeScannerPacket.createScanOutCheckPacket();
		packet.setCashNumber(getCashNumber());
		packet.fillFromUser(userService.getCurrentUser());
		setPositionItemNameBarcode(packet, product);
		// Fills the user and cash number again, after they were set above, and also applies the
		// next-purchase-number fallback.
		fillPurchaseStatePacket(checkService.getCheckOrNextCheckStub(), packet);
		sendPrismaPacket(packet);
	}

	@Override
	public void eventInternalCardApplied(PurchaseEntity purchase, String cardNumber) {
		if (purchase == null) {
			LOG.warn("Can't send [internal card applied] prisma event, packet is empty");
			return;
		}
		DefaultPacket packet;
		packet = CardsStatePacket.createDiscountCardAppliedPacket();
		fillPurchaseStatePacket(purchase, packet);
		// The card number is set after fillPurchaseStatePacket, so the fill step cannot overwrite
		// it.
		packet.setCardNumber(cardNumber);
		sendPrismaPacket(packet);
	}

	@Override
	public void eventBlockedCardApplied(PurchaseEntity purchase, String cardNumber) {
		PrismaBasePacket basePacket;
		// Purchase, card number, current user and cash number all go into the constructor; this
		// handler has no null checks.
		basePacket = new BlockedCardAppliedPacket(purchase, cardNumber, userService.getCurrentUser(), getCashNumber());
		sendPrismaPacket(basePacket);
	}

	@Override
	public void eventManualPositionDiscount(ManualPositionAdvertisingActionEntity action) {
		DefaultPacket packet = DefaultPacket.createPositionDiscountPacket();
		packet.setCashNumber(getCashNumber());
		packet.fillFromPurchase(checkService.getCheckOrNextCheckStub());
		packet.fillFromUser(userService.getCurrentUser());
		sendPrismaPacket(packet);
	}

	@Override
	public void eventCashOutStart() {
		eventCashInOut(DefaultPacket.createCashOutStartPacket(), null, false);
	}

	@Override
	public void eventCashOutFinished(Long cashAmount) {
		eventCashInOut(DefaultPacket.createCashOutFinishedPacket(), cashAmount, true);
	}

	/**
	 * Shared by the four cash-in and cash-out events. Setting the purchase number to -1 must come
	 * after fillFromPurchase, because that call would otherwise set the number again.
	 */
	private void eventCashInOut(DefaultPacket packet, Long cash, boolean isFinished) {
		packet.fillFromPurchase(checkService.getCheckOrNextCheckStub());
		packet.fillFromUser(userService.getCurrentUser());
		packet.setCheckSumEnd(cash);
		packet.setCashNumber(getCashNumber());
		
		// завершающее событие не привязывается к номеру чека
		if (isFinished)
			packet.setPurchaseNumber(-1L);
		sendPrismaPacket(packet);
	}

	@Override
	public void eventCashSwitchOn() {
		// Carries only the cash number, whereas the switch-off packet is built from makeDefault
		// with user and check data.
		DefaultPacket packet = CashStatePacket.createCashSwitchOnPacket();
		packet.setCashNumber(getCashNumber());
		sendPrismaPacket(packet);
	}

	@Override
	public void eventCashSwitchOff() {
		sendPrismaPacket(CashStatePacket.createCashSwitchOffPacket(makeDefault()));
	}

	@Override
	public void eventPrintX() {
		DefaultPacket packet = DefaultPacket.createPrintXPacketAndFill(makeDefault());
		sendPrismaPacket(packet);
	}

	@Override
	public void eventPrintZ() {
		DefaultPacket packet = DefaultPacket.createPrintZPacketAndFill(makeDefault());
		sendPrismaPacket(packet);
	}

	@Override
	public void eventBankCardPaymentSuccess(AuthorizationData authorizationData) {
		PaymentPacket packet = PaymentPacket.createSaleSuccessPacket();
		packet.fillFromPurchase(checkService.getCheckOrNextCheckStub());
		packet.fillFromUser(userService.getCurrentUser());
		packet.setCashNumber(getCashNumber());
		// The amount comes from the bank authorization data, and the purchase fields come from
		// checkService rather than from the event.
		packet.setPaymentSum(authorizationData.getAmount());
		sendPrismaPacket(packet);
	}

	@Override
	public void eventBankCardPaymentFailed(AuthorizationData authorizationData) {
		PaymentPacket packet = PaymentPacket.createSaleFailedPacket();
		packet.fillFromPurchase(checkService.getCheckOrNextCheckStub());
		packet.fillFromUser(userService.getCurrentUser());
		packet.setCashNumber(getCashNumber());
		packet.setPaymentSum(authorizationData.getAmount());
		sendPrismaPacket(packet);
	}

	/**
	 * Оповещение о попытке продажи запрещенного товара
	 * @param product
	 */
	@Override
	public void eventAttemptSaleDeniedGoods(ProductEntity product) {
		PositionStatePacket packet = PositionStatePacket.createAttempingSaleDeniedGoodPacket();
		// The price is read from product.getPrice() without a null check on product or price.
		packet.setPositionPrice(product.getPrice().getPrice());
		setPositionItemNameBarcode(packet, product);
		packet.fillFromPurchase(checkService.getCheckOrNextCheckStub());
		packet.fillFromUser(userService.getCurrentUser());
		packet.setCashNumber(getCashNumber());
		sendPrismaPacket(packet);
	}

	/**
	 * Returns the number of the check from checkService as a long, or -1 when there is none. That
	 * is the same -1 marker the packets use for a missing purchase number.
	 */
	private Long getNextPurchaseNumber() {
		PurchaseEntity checkStub = checkService.getCheckOrNextCheckStub();
		return checkStub != null ? checkStub.getNumber().longValue() : -1L;
	}

	@Override
	public void eventSubtotalCanceled() {
		sendPrismaPacket(DefaultPacket.createSubtotalCanceledPacket(makeDefault()));
	}	

	private void setPositionItemNameBarcode(DefaultPacket packet, ProductEntity product) {
		// A product without a barcode object gets an empty barcode string, so the packet field is
		// never null from this path.
		packet.setPositionBarcode(product.getBarCode() == null ? "" : product.getBarCode().getBarCode());
		packet.setPositionItem(product.getItem());
		packet.setPositionName(product.getName());
	}

	@Override
	public void eventPurchaseCopyPrint(PurchaseEntity purchase) {
		if (purchase == null) {
			LOG.warn("Can't send [purchase print] prisma event, purchase is empty");
			return;
		}
		sendPrismaPacket(DefaultPacket.createPrintPurchaseCopyPacket(makeDefault()));
	}

	@Override
	public void eventPositionQuantityChangeDenied(PurchaseEntity purchase, PositionEntity position) {
		if (position == null) {
			LOG.warn("Can't send [position change quantity] prisma event, position is empty");
			return;
		}

		PositionStatePacket packet = PositionStatePacket.createPositionQuantityReduceDeniedPacket(checkOperationType);
		fillPositionStatePacket(purchase, position, packet);
		packet.setPositionNumber(-1L);
		sendPrismaPacket(packet);
	}

	@Override
	public void eventRepeatCheck(PurchaseEntity purchase) {
		// Sends the repeat packet, then a purchase start packet, then one add packet per position.
		// Because the position list is non-empty while it is being iterated, eventAddGoods does
		// not send extra start packets for these positions.
		sendEventRepeatCheck(purchase);

		eventPurchaseStart(purchase);
		for (PositionEntity iter : purchase.getPositions()) {
			eventAddGoods(purchase, iter);
		}
	}

	private void sendEventRepeatCheck(PurchaseEntity purchase) {
		if (purchase == null) {
			LOG.warn("Can't send [purchase repeat] prisma event, purchase is empty");
			return;
		}
		
		PurchaseStatePacket packet = PurchaseStatePacket.createMakeRepeatPurchasePacket(purchase);
		// Sets the sale or refund flag here, and eventPurchaseStart then sets it again from the
		// same purchase.
		checkOperationType = !purchase.isRefund();
		fillPurchaseStatePacket(purchase, packet);
		sendPrismaPacket(packet);
	}
}
