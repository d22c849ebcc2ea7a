/*
 * Carries an Edo contact payload and a list of footer dialog actions, and createGwtEvent wraps the
 * task in a ShowEdoContactEvent.
 */
package ru.vallera.viki.gwt.core.client.tasks;

import com.google.gwt.event.shared.GwtEvent;

import java.util.List;

import ru.vallera.viki.gwt.core.client.dialogs.simple.DialogAction;
import ru.vallera.viki.gwt.core.client.dto.EdoContactInfo;
import ru.vallera.viki.gwt.core.client.tasks.gwtevents.ShowEdoContactEvent;

/**
 * Задача контакта ЭДО
 */
public class EdoContactTask extends Task<EdoContactInfo> implements TaskWithGwtEvent {

    /**
     * Pins the serialization version id so it is not recomputed from the class members.
     */
    private static final long serialVersionUID = -6536207473922683100L;

    private List<DialogAction> footerActions;

    /**
     * Stores the given list as is and returns this for chaining.
     */
    public EdoContactTask setFooterActions(List<DialogAction> footerActions) {
        this.footerActions = footerActions;
        return this;
    }

    public List<DialogAction> getFooterActions() {
        return footerActions;
    }

    @Override
    public GwtEvent createGwtEvent() {
        return new ShowEdoContactEvent(this);
    }
}
