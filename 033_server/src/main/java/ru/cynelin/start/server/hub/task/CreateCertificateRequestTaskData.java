/*
 * Payload of a certificate-request task: a rem id plus distinguished-name and extension entries
 * held as string maps. Both maps start empty, so they are not null unless a setter is given null.
 */
package ru.cynelin.start.server.hub.task;

import java.util.HashMap;
import java.util.Map;

public class CreateCertificateRequestTaskData implements BaseTaskData {
    private String remId;
    /**
     * The getters hand out these live maps, so a caller can add entries in place, and a setter
     * replaces the map reference instead of copying it.
     */
    private Map<String, String> distinguishedName = new HashMap<>();
    private Map<String, String> extensions = new HashMap<>();

    public String getRemId() {
        return remId;
    }

    public CreateCertificateRequestTaskData setRemId(String remId) {
        this.remId = remId;
        return this;
    }

    public Map<String, String> getDistinguishedName() {
        return distinguishedName;
    }

    public CreateCertificateRequestTaskData setDistinguishedName(Map<String, String> distinguishedName) {
        this.distinguishedName = distinguishedName;
        return this;
    }

    public Map<String, String> getExtensions() {
        return extensions;
    }

    public CreateCertificateRequestTaskData setExtensions(Map<String, String> extensions) {
        this.extensions = extensions;
        return this;
    }
}
