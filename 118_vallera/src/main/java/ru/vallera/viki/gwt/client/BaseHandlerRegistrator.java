/*
 * A HandlerRegistration whose removeHandler does nothing at all.
 */
package ru.vallera.viki.gwt.client;

import com.google.gwt.event.shared.HandlerRegistration;

public class BaseHandlerRegistrator implements HandlerRegistration {
    @Override
    public void removeHandler() {

    }
}
