/*
 * Shows the current purchase as a scrollable list of position widgets together with subtotals,
 * total, customer and card info, and pay, defer and clear buttons. Callers set the handlers first,
 * then call applyInitTask, which binds labels and buttons to client properties through
 * PropertyRegistrator and adds the initial positions. Later insert, update and delete tasks change
 * the list through a cache keyed by position id. showPurchase recomputes the empty state and
 * button availability from that cache and from the customer, card and action flags.
 */
package ru.vallera.viki.gwt.client.ui.purchase;

import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.resources.client.ImageResource;
import com.google.gwt.uibinder.client.UiConstructor;
import com.google.gwt.uibinder.client.UiField;
import com.google.gwt.uibinder.client.UiHandler;
import com.google.gwt.user.client.ui.Composite;

import gwt.material.design.client.constants.Display;
import gwt.material.design.client.ui.MaterialButton;
import gwt.material.design.client.ui.MaterialImage;
import gwt.material.design.client.ui.MaterialLabel;
import gwt.material.design.client.ui.MaterialPanel;
import gwt.material.design.client.ui.html.Div;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;

import ru.vallera.viki.gwt.client.VikiResources;
import ru.vallera.viki.gwt.client.ui.components.VikiCheckBoxSettingsItem;
import ru.vallera.viki.gwt.client.ui.components.VikiDoubtingButton;
import ru.vallera.viki.gwt.client.ui.components.VikiScrollPanel;
import ru.vallera.viki.gwt.client.ui.composite.VikiCurrency;
import ru.vallera.viki.gwt.client.ui.purchase.customer.VikiCustomerItem;
import ru.vallera.viki.gwt.client.ui.purchase.position.VikiPurchasePosition;
import ru.vallera.viki.gwt.client.ui.purchase.subtotal.VikiPurchaseSubtotal;
import ru.vallera.viki.gwt.client.utils.GwtUtils;
import ru.vallera.viki.gwt.core.client.dto.Position;
import ru.vallera.viki.gwt.core.client.dto.PositionDeleteTask;
import ru.vallera.viki.gwt.core.client.dto.PositionInsertTask;
import ru.vallera.viki.gwt.core.client.dto.PositionUpdateTask;
import ru.vallera.viki.gwt.core.client.dto.PurchaseInitInfo;
import ru.vallera.viki.gwt.core.client.properties.PropertyRegistrator;
import ru.vallera.viki.gwt.core.client.properties.VikiClientProperty;
import ru.vallera.viki.gwt.core.client.tasks.PurchaseInitTask;
import ru.vallera.viki.gwt.core.client.tasks.gwtevents.custom.VikiScrollHandler;

public class VikiPurchase extends Composite {

	@UiField
	VikiPurchaseSubtotal settlementType;

	@UiField
	VikiPurchaseSubtotal applyPrePayment;

	@UiField
	VikiPurchaseSubtotal withoutDiscount;

	@UiField
	VikiPurchaseSubtotal discount;

	@UiField
	VikiPurchaseSubtotal subtotal;

	@UiField
	MaterialLabel legalEntity;

	@UiField
	MaterialLabel additionalRequisite;

	@UiField
	MaterialLabel paymentAgentEntity;

	@UiField
	MaterialImage emptyImage;

	@UiField
	MaterialLabel emptyDescription;

	@UiField
	MaterialLabel emptyTitle;

	@UiField
	VikiScrollPanel items;

	@UiField
	MaterialImage purchaseCard;

	@UiField
	MaterialLabel purchaseActions;

	@UiField
	MaterialButton deferButton;

	@UiField
	MaterialButton payButton;

	@UiField
	VikiCurrency total;

	@UiField
	VikiCustomerItem customer;

	@UiField
	VikiCustomerItem activateCard;

	@UiField
	Div customerHolder;

	@UiField
	MaterialLabel deferDescription;

	/**
	 * Holds the clear button and, after applyInitTask, the calculate-discounts checkbox. It lives
	 * inside items, so every clear of items must be followed by addClearButton.
	 */
	private final MaterialPanel itemsFooter;
	private VikiCheckBoxSettingsItem calculateDiscounts;
	private Function<Long, VikiScrollHandler> positionHandler;
	private Runnable onPayHandler;
	private Runnable onDeferHandler;
	/**
	 * Position widgets by position id; its emptiness decides whether pay, defer and the discounts
	 * checkbox are available.
	 */
	private final Map<Long, VikiPurchasePosition> cache = new ConcurrentHashMap<>();
	private final VikiDoubtingButton clearButton = new VikiDoubtingButton();
	/**
	 * Set by property callbacks in applyInitTask; if any of these is true, the panel stays out of
	 * the empty state even with no positions.
	 */
	private boolean customerExists;
	private boolean cardExists;
	private boolean purchaseActionsExists;

	@UiConstructor
	public VikiPurchase() {
		initWidget(VikiPurchaseBinder.create(this));
		itemsFooter = new MaterialPanel("items-footer");
		// The maximum flex order keeps the footer after every position, including ones moved to
		// the end by onInsertPosition.
		itemsFooter.setFlexOrder(Integer.MAX_VALUE);
		itemsFooter.add(clearButton);
		items.setScrollToBottomOnUpdate(true);
		addClearButton();
	}

	public void setOnAddCustomerHandler(Runnable onAddCustomer) {
		// Each call adds another click handler instead of replacing the previous one.
		customer.addClickHandler(event -> onAddCustomer.run());
	}

	public void setOnActivateCardHandler(Runnable onActivateCard) {
		activateCard.addClickHandler(event -> onActivateCard.run());
	}

	public void setOnPayHandler(Runnable onPayHandler) {
		this.onPayHandler = onPayHandler;
	}

	public void setOnDeferHandler(Runnable onDeferHandler) {
		this.onDeferHandler = onDeferHandler;
	}

	public void setPositionHandler(Function<Long, VikiScrollHandler> positionHandler) {
		this.positionHandler = positionHandler;
	}

	public void setClearHandler(Runnable clearHandler) {
		clearButton.setAction(clearHandler);
	}

	/**
	 * Must run before any position task: it creates calculateDiscounts, which showPurchase and
	 * completePurchase use. It also builds widgets through getVikiPosition, so setPositionHandler
	 * must already have been called.
	 */
	public void applyInitTask(PurchaseInitTask purchaseTask) {
		subtotal.bindAction(purchaseTask.getSubtotalAction());
		PropertyRegistrator.registerProperty(purchaseTask.getTotalAction().getSum(), value -> total.setValue((Long)value));
		settlementType.bindAction(purchaseTask.getSettlementTypeAction());
		applyPrePayment.bindAction(purchaseTask.getApplyPrePaymentAction());
		discount.bindAction(purchaseTask.getDiscountSumAction());
		withoutDiscount.bindAction(purchaseTask.getWithoutDiscountSumAction());
		discount.addStyleName("viki-discount-sum");
		legalEntity.addStyleName("viki-legal-entity");
		additionalRequisite.addStyleName("viki-additional-requisite");
		paymentAgentEntity.addStyleName("viki-agent-entity");

		calculateDiscounts = new VikiCheckBoxSettingsItem(purchaseTask.getCalculateDiscountsAction());
		calculateDiscounts.addStyleName("viki-calculate-discounts");
		itemsFooter.add(calculateDiscounts);
		// The checkbox state and the discounts-disabled class on the whole panel follow one
		// property: true removes the class, false adds it.
		PropertyRegistrator.registerProperty(purchaseTask.getCalculateDiscountsAction().getSelected(), value -> {
			calculateDiscounts.getRegistrator().setValue((Boolean)value);
			if ((Boolean)value) {
				removeStyleName("discounts-disabled");
			} else {
				addStyleName("discounts-disabled");
			}
		});

		PropertyRegistrator.registerTextProperty(payButton, purchaseTask.getPayButtonCaption());
		PropertyRegistrator.registerTextProperty(deferButton, purchaseTask.getDeferButtonCaption());

		PropertyRegistrator.registerTextProperty(emptyTitle, purchaseTask.getTitle());
		PropertyRegistrator.registerTextProperty(emptyDescription, purchaseTask.getDescription());
		PropertyRegistrator.registerTextProperty(deferDescription, purchaseTask.getDeferDescription());
		PropertyRegistrator.registerProperty(purchaseTask.getImage(), value -> {
			// A null or empty image name leaves the current image in place; any other name is
			// looked up in the resource bundle.
			if (value != null && !((String)value).isEmpty()) {
				emptyImage.setResource((ImageResource) VikiResources.INSTANCE.getResource((String)value));
			}
		});

		VikiClientProperty clearCaption = purchaseTask.getClearCaption();
		PropertyRegistrator.registerProperty(clearCaption, value -> clearButton.setBaseLabel((String)value));
		VikiClientProperty confirmClearCaption = purchaseTask.getConfirmClearCaption();
		PropertyRegistrator.registerProperty(confirmClearCaption, value -> clearButton.setConfirmationLabel((String)value));
		PropertyRegistrator.registerVisibleProperty(clearButton, purchaseTask.getClearButtonVisible());

		// Positions go in before showPurchase so the first empty-state check sees them; the flags
		// are still false here and change through the callbacks below.
		addPositions(((PurchaseInitInfo) purchaseTask.getInfo()).getPositions());
		showPurchase();

		customer.bindAction(purchaseTask.getCustomerAction());
		activateCard.bindAction(purchaseTask.getActivateCardAction());
		PropertyRegistrator.registerProperty(purchaseTask.getCustomerAction().getFilled(), value -> {
			customerExists = (Boolean)value;
			showPurchase();
		});
		PropertyRegistrator.registerProperty(purchaseTask.getHasCard(), value -> {
			cardExists = (Boolean)value;
			purchaseCard.setVisible((Boolean)value);
			showPurchase();
		});

		PropertyRegistrator.registerProperty(purchaseTask.getPurchaseActions(), value -> {
			// A null text hides the label and counts as no actions; any non-null string, even an
			// empty one, counts as present.
			purchaseActionsExists = value != null;
			purchaseActions.setText(value != null ? (String)value : "");
			purchaseActions.setVisible(purchaseActionsExists);
			showPurchase();
		});
		PropertyRegistrator.registerProperty(purchaseTask.getLegalEntity(), value -> {
			// A non-empty value gets a fixed label prefix joined by a non-breaking space; an empty
			// or null value hides the label. The next two callbacks follow the same rule.
			legalEntity.setText(GwtUtils.isNotEmpty((String)value) ? "Покупатель:\u00A0" + (String)value : "");
			legalEntity.setVisible(GwtUtils.isNotEmpty((String)value));
		});
		PropertyRegistrator.registerProperty(purchaseTask.getAdditionalRequisite(), value -> {
			additionalRequisite.setText(GwtUtils.isNotEmpty((String)value) ? (String)value : "");
			additionalRequisite.setVisible(GwtUtils.isNotEmpty((String)value));
		});
		PropertyRegistrator.registerProperty(purchaseTask.getPaymentAgentEntity(), value -> {
			paymentAgentEntity.setText(GwtUtils.isNotEmpty((String)value) ? "Поставщик:\u00A0" + (String)value : "");
			paymentAgentEntity.setVisible(GwtUtils.isNotEmpty((String)value));
		});
		PropertyRegistrator.registerProperty(purchaseTask.getDefer(), value -> deferButton.setDisplay((Boolean)value ? Display.INITIAL : Display.NONE));
	}

	private void showPurchase() {
		// Example: no positions, no card and no actions, but a customer is set, so hide is false
		// and the panel is not marked empty, yet pay and defer stay disabled because the cache is
		// empty.
		boolean hide = cache.isEmpty() && !cardExists && !purchaseActionsExists && !customerExists;
		GwtUtils.setAttribute(getElement(), "empty", hide);
		payButton.setEnabled(!cache.isEmpty());
		deferButton.setEnabled(!cache.isEmpty());
		calculateDiscounts.setVisible(!cache.isEmpty());
		clearButton.setStyleName("-center", cache.isEmpty());
	}

	public void onInsertPosition(PositionInsertTask task) {
		Position position = task.getPosition();
		// A known id is updated in place instead of adding a second widget; only count, price,
		// advertise and name are refreshed.
		VikiPurchasePosition vikiPosition = cache.get(position.getId());
		if (vikiPosition == null) {
			addPosition(position);
			showPurchase();
		} else {
			vikiPosition
				.setCount(position.getCount())
				.setPrice(position.getPrice())
				.setAdvertise(position.getAdvertise())
				.setName(position.getName())
				.updateName();
			if (task.isMoveToEnd()) {
				// Removing and re-adding moves the widget to the end of the panel, and the footer
				// still renders last because of its flex order.
				items.remove(vikiPosition);
				items.add(vikiPosition);
				items.scrollToBottom();
			}
		}
	}

	public void onUpdatePositions(PositionUpdateTask task) {
		// Full replacement: clearing items also drops the footer, so it is put back after the new
		// positions.
		cache.clear();
		items.clear();
		addPositions(task.getPositions());
		addClearButton();
		showPurchase();
	}

	public void onDeletePosition(PositionDeleteTask task) {
		VikiPurchasePosition removed = cache.remove(task.getId());
		if (removed != null) items.remove(removed);
		// Deleting the last position resets the whole purchase, including the total; other
		// deletions do not call showPurchase.
		if (cache.isEmpty()) completePurchase();
	}

	public void completePurchase() {
		payButton.setEnabled(false);
		deferButton.setEnabled(false);
		calculateDiscounts.setVisible(false);
		cache.clear();
		items.clear();
		addClearButton();
		// Zeroes the total directly, independent of the total property registered in
		// applyInitTask.
		total.setValue(0L);
		showPurchase();
	}

	private void addClearButton() {
		items.add(itemsFooter);
	}

	private void addPositions(List<Position> positions) {
		if (positions.isEmpty())
			return;

		for (Position position : positions) {
			addPosition(position);
		}
	}

	private void addPosition(Position position) {
		VikiPurchasePosition vikiPosition = getVikiPosition(position);
		items.add(vikiPosition);
		// Keyed by id, so a second position with the same id replaces the cache entry while both
		// widgets stay in the panel.
		cache.put(position.getId(), vikiPosition);
	}

	private VikiPurchasePosition getVikiPosition(Position position) {
		VikiPurchasePosition vikiPosition = new VikiPurchasePosition()
			.setName(position.getName())
			.setCount(position.getCount())
			.setAdvertise(position.getAdvertise());
		vikiPosition.setOpacity(1.);
		vikiPosition.updateName();

		if (position.hasPrice()) {
			vikiPosition.setHasPrice(true).setPrice(position.getPrice());
		} else {
			vikiPosition.setHasPrice(false);
		}

		if (position.hasDiscount()) {
			vikiPosition
				.setHasDiscount(true)
				.setDiscountSum(position.getDiscountSum())
				.setDiscountName(position.getDiscountName());
		} else {
			vikiPosition.setHasDiscount(false);
		}

		// The scroll handler comes from the function given to setPositionHandler, called with the
		// parent id for each new widget.
		vikiPosition.addVikiScrollHandler(positionHandler.apply(position.getParentId()));
		return vikiPosition;
	}

	@UiHandler("payButton")
	public void payButtonClick(ClickEvent event) {
		// The UiBinder wires this method to the template's payButton; onPayHandler must be set
		// before the first click.
		onPayHandler.run();
	}

	@UiHandler("deferButton")
	public void deferButtonClick(ClickEvent event) {
		onDeferHandler.run();
	}

}
