/*
 * Builds the server-side model of an EGAIS document dialog and turns it into the task object for
 * the client. Positions are kept in a map keyed by their identity, so they can be looked up, added
 * or removed one at a time. Footer actions, card items and a save action are simply held as they
 * were set. generateTask registers all of these with the given shadow, which is a plain BaseShadow
 * made for the entity id by generateShadow.
 */
package ru.vallera.viki.gwt.entities.acceptance;

import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.EnumSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import ru.vallera.viki.gwt.core.client.dto.EgaisDocumentInfo;
import ru.vallera.viki.gwt.core.client.tasks.EgaisDocumentTask;
import ru.vallera.viki.gwt.entities.BaseShadow;
import ru.vallera.viki.gwt.entities.Entity;
import ru.vallera.viki.gwt.entities.dialog.card.CardItem;
import ru.vallera.viki.gwt.entities.dialog.card.FocusedContainer;
import ru.vallera.viki.gwt.entities.dialog.simple.DialogServerAction;

public class EgaisDocumentEntity extends Entity<EgaisDocumentTask, BaseShadow, EgaisDocumentInfo> {

    /**
     * Keyed by EgaisDocumentPositionItem.getIdentity; addPosition with an identity already present
     * replaces the earlier item.
     */
    private Map<String, EgaisDocumentPositionItem> positionsMap = new LinkedHashMap<>();
    private List<DialogServerAction> footerActions = Collections.emptyList();
    private List<CardItem<?>> cardItems = Collections.emptyList();
    private final FocusedContainer focusedContainer = new FocusedContainer();
    private DialogServerAction saveTicketsAction;

    public EgaisDocumentEntity(EgaisDocumentInfo info) {
       super(info);
    }

    public EgaisDocumentEntity(EgaisDocumentInfo info, EnumSet<WaybillState> states, boolean failed) {
       super(info);
       // The style is the WaybillState styles joined by single spaces in EnumSet order, plus "
       // failed" when failed is true; for example, states with styles x and y and failed true give
       // "x y failed".
       getInfo().setStyle(states.stream()
               .map(WaybillState::getStyle)
               .collect(Collectors.joining(" ")) +
               (failed ? " failed" : ""));

    }

    @Override
    protected EgaisDocumentTask generateTask(BaseShadow shadow) {
       EgaisDocumentTask task = new EgaisDocumentTask();
       // Makes one client action per position, in the map's iteration order; getDocumentItems, not
       // this list, gives the order by number.
       task.setEgaisDocumentPositionActions(positionsMap.values().stream()
               .map(waybillItem -> waybillItem.createClientAction(shadow))
               .collect(Collectors.toList()));
       task.setSaveTicketsAction(shadow.registerAction(saveTicketsAction));
       task.setFooterActions(footerActions.stream().map(shadow::registerAction).collect(Collectors.toList()));
       task.setCardReflexList(cardItems.stream().map(item -> item.createClientInstance(shadow)).collect(Collectors.toList()));

       return task;
	}

    @Override
    protected BaseShadow generateShadow(int entityId) {
        return new BaseShadow(entityId);
    }

    public EgaisDocumentEntity setPositions(List<EgaisDocumentPositionItem> positions) {
        // Replaces the whole map. Collectors.toMap throws IllegalStateException if two positions
        // share an identity, and the map it returns does not promise insertion order.
        this.positionsMap = positions.stream()
                .collect(Collectors.toMap(EgaisDocumentPositionItem::getIdentity, Function.identity()));
        return this;
    }

    public EgaisDocumentEntity setFooterActions(List<DialogServerAction> footerActions) {
        this.footerActions = footerActions;
        return this;
    }

    public EgaisDocumentEntity setFooterActions(DialogServerAction... footerActions) {
        // Arrays.asList gives a fixed-size list backed by the argument array.
        this.footerActions = Arrays.asList(footerActions);
        return this;
    }

    public EgaisDocumentEntity setCardItems(List<CardItem<?>> cardItems) {
        this.cardItems = cardItems;
        // The same list reference is stored and also registered with the focused container.
        focusedContainer.registerFocusedItems(cardItems);
        return this;
    }

    public EgaisDocumentPositionItem getPosition(String identity) {
        // Returns null when no position has that identity.
        return positionsMap.get(identity);
    }

    public List<EgaisDocumentPositionItem> getDocumentItems() {
        // Returns a new list sorted by number in ascending order; the map itself is not reordered.
        return positionsMap.values().stream()
                .sorted(Comparator.comparing(EgaisDocumentPositionItem::getNumber))
                .collect(Collectors.toList());
    }

    public void addPosition(EgaisDocumentPositionItem item) {
        this.positionsMap.put(item.getIdentity(), item);
    }

    public void deletePosition(String id) {
        this.positionsMap.remove(id);
    }

    public void setSaveTicketsAction(DialogServerAction saveTicketsAction) {
        this.saveTicketsAction = saveTicketsAction;
	}
}
