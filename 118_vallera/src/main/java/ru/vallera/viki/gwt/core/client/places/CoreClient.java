/*
 * Core client contract. It reports the idle timeout, standalone flag, version, logo and analytics
 * script, and fires hardware button, key sequence and screensaver events. setEventSource ignores
 * the source by default.
 */
package ru.vallera.viki.gwt.core.client.places;

import ru.vallera.viki.gwt.core.client.commons.HasEventSourceClient;
import ru.vallera.viki.gwt.core.client.eventsources.CoreEventSource;

public interface CoreClient extends HasEventSourceClient<CoreEventSource> {
    int getIdleTimeout();

    void fireHardwareButtonReleased();

    void fireHardwareButtonPressed();

    void fireKeySequence(String keySequence);

    void fireShowScreensaver();

    void fireHideScreensaver();

    public Boolean isStandalone();

    public String getVersion();

    public String getLogo();

    public String getGoogleAnalyticsScript();

    @Override
    default void setEventSource(CoreEventSource eventsource) {

    }
    ;
}
