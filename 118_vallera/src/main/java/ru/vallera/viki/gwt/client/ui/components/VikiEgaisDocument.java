/*
 * Builds the panel for one EGAIS document task. It shows a title, then a shipper and status for
 * waybill info, then any cards and a ticket line with an optional save link. Below that, a box
 * holds the column header, a VikiPaginator of positions and a footer with summary totals and
 * action buttons. The constructor runs construct and then stylize, and stylize relies on the
 * header labels that createHeader made for the same document type. update re-binds the footer and
 * restyles from a later update task, while the position methods pass item identities straight to
 * the paginator.
 */
package ru.vallera.viki.gwt.client.ui.components;

import gwt.material.design.client.constants.WavesType;
import gwt.material.design.client.ui.MaterialLabel;
import gwt.material.design.client.ui.MaterialLink;
import gwt.material.design.client.ui.MaterialPanel;
import gwt.material.design.client.ui.html.Div;

import java.util.List;

import ru.vallera.viki.gwt.client.utils.CardConstructor;
import ru.vallera.viki.gwt.client.utils.GwtUtils;
import ru.vallera.viki.gwt.core.client.card.CardReflex;
import ru.vallera.viki.gwt.core.client.dialogs.simple.DialogAction;
import ru.vallera.viki.gwt.core.client.dto.EgaisDocumentInfo;
import ru.vallera.viki.gwt.core.client.dto.EgaisDocumentType;
import ru.vallera.viki.gwt.core.client.dto.EgaisWaybillInfo;
import ru.vallera.viki.gwt.core.client.places.acceptance.EgaisDocumentPositionAction;
import ru.vallera.viki.gwt.core.client.properties.PropertyRegistrator;
import ru.vallera.viki.gwt.core.client.properties.VikiClientProperty;
import ru.vallera.viki.gwt.core.client.tasks.EgaisDocumentTask;
import ru.vallera.viki.gwt.core.client.tasks.EgaisDocumentUpdateTask;

public class VikiEgaisDocument extends MaterialPanel {

    /**
     * The task given at construction; its info keeps deciding the failed, rests-act and
     * return-waybill modifiers even after update supplies newer info.
     */
    private final EgaisDocumentTask task;
    private final CardConstructor constructor;
    /**
     * The header label fields are set only by createHeader: the TTN ones for NATTN documents, the
     * barcode and quantity ones otherwise, so the set not chosen stays null.
     */
    private MaterialLabel hExcisesQuantity;
    private MaterialLabel hQuantity;
    private MaterialLabel title;

    private MaterialLabel ticketsInfo;


    private MaterialLabel hNumber;
    private MaterialLabel hName;

    private MaterialLabel hBarcode;
    private MaterialLabel hAdditionalBarcode;

    private MaterialLabel hRealQuantity;
    private MaterialLabel hRealTotalQuantity;

    private MaterialLabel hWaybillQuantity;
    private MaterialLabel hWaybillTotalQuantity;

    /**
     * Holds the position rows; scrollToPosition, addPosition and deletePosition all go through it.
     */
    private VikiPaginator paginator;

    /**
     * footerSummary carries the two total labels and footerButtons the action links; both exist
     * before fillFooter runs, which clears and refills footerButtons.
     */
    private Div footerSummary;
    private Div footerButtons;

    private MaterialLabel hTtnNumber;
    private MaterialLabel hTtnDate;
    private MaterialLabel hForm2RegId;

    public VikiEgaisDocument(EgaisDocumentTask task) {
        this.task = task;
        constructor = new CardConstructor();
        // construct must run first because stylize reads the labels it creates; swapping the calls
        // would reach null fields.
        construct();
        stylize(task.getInfo().getType());
    }

    private void construct() {
        EgaisDocumentInfo info = task.getInfo();
        Div itemsWrapper = new Div("__wrapper z-depth-1");
        Div header = new Div("__header");
        Div footer = new Div("__footer");
        footerSummary = new Div("__summary");
        footerButtons = new Div("__buttons");
        footer.add(footerSummary);
        footer.add(footerButtons);
        title = createLabel(info.getTitle());
        add(title);

        // Only waybill info has a shipper and status, and createLabel hides each one when it is
        // empty.
        if (info instanceof EgaisWaybillInfo) {
            EgaisWaybillInfo winfo = (EgaisWaybillInfo)info;
            MaterialLabel shipper   = createLabel(winfo.getShipper());
            MaterialLabel status    = createLabel(winfo.getStatus());
            shipper.setStyleName("__shipper");
            status.setStyleName("__status");
            add(shipper);
            add(status);
        }

        // Cards are built only for a non-empty list, each tied to the task's entity id, and they
        // share one wrapper.
        if (GwtUtils.isNotEmpty(task.getCardReflexList())) {
            MaterialPanel cardWrapper = new MaterialPanel("__card");
            for (CardReflex cardReflex : task.getCardReflexList()) {
                cardWrapper.add(constructor.createCard(cardReflex, task.getEntityId()));
            }
            add(cardWrapper);
        }

        Div ticketWrapper =  new Div("__tickets-wrapper");
        // The ticket info must be non-null here, as its text is read directly.
        ticketsInfo = createLabel(info.getTicket().getText());
        ticketWrapper.add(ticketsInfo);
        // The save link exists only when the task provides an action; its enabled state follows
        // the action's enabled property and clicks are handled with the entity id.
        DialogAction action = task.getSaveTicketsAction();
        if (action != null) {
            MaterialLink saveTicketsButton = new MaterialLink(action.getInfo().getText());
            PropertyRegistrator.registerEnabledProperty(saveTicketsButton, action.getEnabled());
            PropertyRegistrator.registerHandler(saveTicketsButton, action, task.getEntityId());
            saveTicketsButton.setWaves(WavesType.DEFAULT);
            saveTicketsButton.addStyleName("__action");
            ticketWrapper.add(saveTicketsButton);
        }
        add(ticketWrapper);

        // Called before createHeader, so the total labels are still null and this first call binds
        // no totals, passing null amounts; only a later update can bind them.
        fillFooter(task.getFooterActions(), null, null, task.getEntityId());

        // The paginator gets the whole task, and its empty hint caption comes from the document
        // info.
        paginator = new VikiPaginator(task);
        paginator.setEmptyHintCaption(info.getEmptyHint());
        createHeader(info, header);


        itemsWrapper.add(header);
        itemsWrapper.add(paginator);
        itemsWrapper.add(footer);
        add(itemsWrapper);
    }

    private void createHeader(final EgaisDocumentInfo info, Div header) {
        hNumber = new MaterialLabel("№");
        hName = new MaterialLabel("Наименование");

        // NATTN documents rename the name column and use TTN number, TTN date and form 2 columns;
        // nothing goes into footerSummary for them.
        if (info.getType() == EgaisDocumentType.NATTN){
            hName.setText("Поставщик");
            hTtnNumber = new MaterialLabel("Номер ТТН");
            hTtnDate = new MaterialLabel("Дата ТТН");
            hForm2RegId = new MaterialLabel("Справка 2");

            header.add(hNumber);
            header.add(hName);
            header.add(hTtnNumber);
            header.add(hTtnDate);
            header.add(hForm2RegId);

        } else {
            // Other documents take the barcode, excises and amount captions from info, and the two
            // total labels start empty until fillFooter binds them.
            hBarcode = new MaterialLabel(info.getBarcodeTitle());
            hAdditionalBarcode = new MaterialLabel("Штрихкод\nблока" );
            hExcisesQuantity = new MaterialLabel(info.getExcisesTitle());
            hQuantity = new MaterialLabel("Факт. остаток");

            hRealQuantity = new MaterialLabel(info.getAmountCaption());

            hWaybillQuantity = new MaterialLabel(info.getDocumentAmountCaption());

            hWaybillTotalQuantity = new MaterialLabel();
            hRealTotalQuantity = new MaterialLabel();
            // The additional barcode column stays in the header but is hidden when info says so.
            hAdditionalBarcode.setVisible(info.isAdditionalBarcodeVisible());

            header.add(hNumber);
            header.add(hName);
            header.add(hAdditionalBarcode);
            header.add(hBarcode);
            header.add(hExcisesQuantity);
            header.add(hQuantity);
            // Rests acts show the document amount before the real amount
            if (info.getType() == EgaisDocumentType.RESTSACT) {
                header.add(hWaybillQuantity);
                header.add(hRealQuantity);
            } else {
                header.add(hRealQuantity);
                header.add(hWaybillQuantity);
            }
            footerSummary.add(hRealTotalQuantity);
            footerSummary.add(hWaybillTotalQuantity);

        }
    }

    private void stylize(final EgaisDocumentType type) {

        // Runs before the other style calls because setStyleName with one argument replaces the
        // panel's whole class list; a null style falls back to "default".
        updateStyle(task.getInfo().getStyle() != null ? task.getInfo().getStyle() : "default");

        // The two-argument setStyleName adds or removes "-with-icon": it is added when any
        // position action has an icon value, and an empty list means it is removed.
        setStyleName("-with-icon", task.getEgaisDocumentPositionActions().stream().anyMatch(a->a.getIcon().getValue() != null));

        hNumber.setStyleName("__number");
        hName.setStyleName("__name");
        title.setStyleName("__title");
        // The ticket label's classes are "__tickets" plus whatever GwtUtils.orElse returns for the
        // alert flag and "-alert".
        ticketsInfo.setStyleName("__tickets " + GwtUtils.orElse(task.getInfo().getTicket().isAlert(), "-alert"));
        // Must follow the same type branch as createHeader, since only that branch's labels exist.
        if(type == EgaisDocumentType.NATTN){
            hTtnNumber.setStyleName("__ttn-number");
            hTtnDate.setStyleName("__ttn-date");
            hForm2RegId.setStyleName("__form2-regid");
        }  else {
            hExcisesQuantity.setStyleName("__excises-quantity");
            hQuantity.setStyleName("__quantity");
            hRealQuantity.setStyleName("__real-quantity");
            hWaybillQuantity.setStyleName("__real-waybill-quantity");
            hBarcode.setStyleName("__barcode");
            hAdditionalBarcode.setStyleName("__additional-barcode");
            hRealTotalQuantity.setStyleName("__real-total-quantity");
            hWaybillTotalQuantity.setStyleName("__real-waybill-total-quantity");
        }
    }

    /**
     * Hides the label when the text is null or empty, so optional fields get no visible label;
     * otherwise the label shows the text.
     */
    private MaterialLabel createLabel(String text){
        MaterialLabel label = new MaterialLabel();
        if (text != null && !text.isEmpty()) {
            label.setText(text);
        } else {
            label.setVisible(false);
        }
        return label;
    }

    private void fillFooter(List<DialogAction> footerActions, VikiClientProperty<String> totalAmount, VikiClientProperty<String> realTotalAmount, int entityId){
        // Clearing first keeps repeated calls from stacking duplicate links.
        footerButtons.clear();
        // With no actions the buttons box is hidden and the method returns before the totals are
        // bound.
        if (footerActions.isEmpty()) {
            footerButtons.setVisible(false);
            return;
        }
        for (DialogAction dialogAction : footerActions) {
            // Each action becomes a link with a hint label inside; the link's enabled state and
            // the hint's visibility follow the action's enabled property, and clicks run its
            // handler with the entity id.
            MaterialLink action = new MaterialLink(dialogAction.getInfo().getText());
            action.setWaves(WavesType.DEFAULT);
            action.addStyleName("__action");
            MaterialLabel hint = new MaterialLabel();
            hint.setStyleName("__hint");
            action.add(hint);
            PropertyRegistrator.registerTextProperty(hint, dialogAction.getHint());
            // The hint is shown only while the action is disabled
            PropertyRegistrator.registerProperty(dialogAction.getEnabled(), value -> {
                action.setEnabled(value);
                hint.setVisible(!value);
            });
            PropertyRegistrator.registerHandler(action, dialogAction, entityId);
            footerButtons.add(action);
        }
        // The null checks cover NATTN documents and the first call from construct, where the total
        // labels do not exist; realTotalAmount goes to the real total and totalAmount to the
        // waybill total.
        if (hRealTotalQuantity != null) {
            PropertyRegistrator.registerTextProperty(hRealTotalQuantity, realTotalAmount);
        }
        if (hWaybillTotalQuantity != null) {
            PropertyRegistrator.registerTextProperty(hWaybillTotalQuantity, totalAmount);
        }
    }


    /**
     * Rebuilds the footer from the update task, binding its totals, and restyles with the style
     * from its info.
     */
    public void update(EgaisDocumentUpdateTask eventTask) {
        fillFooter(eventTask.getFooterActions(), eventTask.getTotalAmount(), eventTask.getRealTotalAmount(), eventTask.getEntityId());
        updateStyle(eventTask.getInfo().getStyle());
    }

    private void updateStyle(String modificator) {
        // Each space becomes " -", turning every word into a modifier class: a style of "warning
        // big" yields "viki-waybill -warning -big " followed by the orElse results.
        modificator = modificator.replaceAll(" ", " -");
        // The flags come from the task's info and are passed with "-failed", "-rests-act" and
        // "-refund-waybill" to GwtUtils.orElse; the three results are joined directly after one
        // space.
        setStyleName("viki-waybill -" + modificator + " " +
                GwtUtils.orElse(task.getInfo().isFailed(), "-failed") +
                GwtUtils.orElse(task.getInfo().getType() == EgaisDocumentType.RESTSACT, "-rests-act") +
                GwtUtils.orElse(task.getInfo().getType() == EgaisDocumentType.RETURN_WAYBILL, "-refund-waybill"));
    }

    /**
     * These three methods hand the item identity to the paginator; addPosition also passes
     * identityAfter to addItem along with the position.
     */
    public void scrollToPosition(String itemIdentity) {
        paginator.scrollToItem(itemIdentity);
    }

    public void addPosition(EgaisDocumentPositionAction position, String identityAfter) {
        paginator.addItem(position, identityAfter);
    }

    public void deletePosition(String itemIdentity) {
        paginator.deleteItem(itemIdentity);
    }
}
