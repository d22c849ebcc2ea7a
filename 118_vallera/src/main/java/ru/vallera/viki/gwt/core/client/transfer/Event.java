/*
 * Transferable event, serializable for both Java and GWT RPC; its defaults mark it as a plain,
 * non-error, non-system event.
 */
package ru.vallera.viki.gwt.core.client.transfer;

import com.google.gwt.event.shared.GwtEvent;
import com.google.gwt.user.client.rpc.IsSerializable;

import java.io.Serializable;

public interface Event extends Serializable, IsSerializable {
    default boolean isError() {
        return false;
    }

    default boolean isSystemEvent() {
        return false;
    }

    /**
     * Null unless overridden, so callers should check before firing.
     */
    default GwtEvent createGwtEvent() {
        return null;
    }
}
