package ru.cynelin.start.services.comproxy;

import java.nio.file.Path;
import java.util.Collections;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.cynelin.start.services.domain.ServiceInfoData;

/**
 * Native control of a local service (install folder, state, start/stop, its ports).
 */
public interface ServiceHelper {
    Logger log = LoggerFactory.getLogger(ServiceHelper.class);

    ServiceInfoData getInfo();
    ServiceInfo getState();
    /**
     * Drops any cached state, so the next getState asks the system again.
     */
    void resetState();
    void start();
    void stop();
    void disable();
    ServicePorts getPorts();
    Path getServicePath();
    int getBaudRate();
    boolean exists();

    /**
     * Either port may be null; isValid() requires both. usedPorts is never null.
     */
    class ServicePorts {
        private Map<String, String> usedPorts = Collections.emptyMap();
        public String posPort;
        public String physicalPort;
        /**
         * Shared instance with both ports null, so isValid() is false for it.
         */
        public static ServicePorts empty = new ServicePorts();

        private ServicePorts() {}

        public ServicePorts(String posPort, String physicalPort, Map<String, String> usedPorts) {
            this.posPort = posPort;
            this.physicalPort = physicalPort;
            if (usedPorts != null) {
                this.usedPorts = usedPorts;
            }
        }

        public boolean isValid() {
            return posPort != null && physicalPort != null;
        }

        @Override
        public String toString() {
            return "ServicePorts{" +
                "cash_virtual_port_out='" + posPort + '\'' +
                ", physical_port='" + physicalPort + "', " +
                "usedPorts " + usedPorts + '}';
        }

        /**
         * Ports the service holds itself, so no device may be searched on them.
         */
        public Map<String, String> getUsedPorts() {
            return usedPorts;
        }
    }
}
