package ru.cynelin.start.services.comproxy;

import java.util.StringJoiner;

/**
 * Defaults are STOPPED and UNKNOWN; setters return this so calls can be chained.
 */
public class ServiceInfo {
    private ServiceState serviceState = ServiceState.STOPPED;
    private ServiceStartMode serviceStartMode = ServiceStartMode.UNKNOWN;

    public ServiceState getServiceState() {
        return serviceState;
    }

    /**
     * Null is accepted without a check.
     */
    public ServiceInfo setServiceState(ServiceState serviceState) {
        this.serviceState = serviceState;
        return this;
    }

    public ServiceStartMode getServiceStartMode() {
        return serviceStartMode;
    }

    public ServiceInfo setServiceStartMode(ServiceStartMode serviceStartMode) {
        this.serviceStartMode = serviceStartMode;
        return this;
    }

    @Override
    public String toString() {
        return new StringJoiner(", ", ServiceInfo.class.getSimpleName() + "[", "]")
            .add("serviceState=" + serviceState)
            .add("serviceStartMode=" + serviceStartMode)
            .toString();
    }
}
