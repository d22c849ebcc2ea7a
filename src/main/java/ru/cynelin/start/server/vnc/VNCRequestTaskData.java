package ru.cynelin.start.server.vnc;

import java.io.Serializable;

/**
 * A request to open (connect) or close remote desktop access through the mesh relay at host:port.
 */
public class VNCRequestTaskData implements Serializable {
    private boolean connect;
    private String host;
    private int port;
    private String meshId;

    public boolean isConnect() {
        return connect;
    }

    public String getHost() {
        return host;
    }

    public int getPort() {
        return port;
    }

    public String getMeshId() {
        return meshId;
    }
}
