package ru.cynelin.start.services.comproxy;

import java.util.StringJoiner;

/**
 * Defaults are STOPPED and UNKNOWN; setters return this so calls can be chained.
 */
public class ComProxyState {
    private ServiceState serviceState = ServiceState.STOPPED;
    private ServiceStartMode serviceStartMode = ServiceStartMode.UNKNOWN;

    public ServiceState getServiceState() {
        return serviceState;
    }

    /**
     * Null is accepted without a check.
     */
    public ComProxyState setServiceState(ServiceState serviceState) {
        this.serviceState = serviceState;
        return this;
    }

    public ServiceStartMode getServiceStartMode() {
        return serviceStartMode;
    }

    public ComProxyState setServiceStartMode(ServiceStartMode serviceStartMode) {
        this.serviceStartMode = serviceStartMode;
        return this;
    }

    @Override
    public String toString() {
        return new StringJoiner(", ", ComProxyState.class.getSimpleName() + "[", "]")
            .add("serviceState=" + serviceState)
            .add("serviceStartMode=" + serviceStartMode)
            .toString();
    }
}
