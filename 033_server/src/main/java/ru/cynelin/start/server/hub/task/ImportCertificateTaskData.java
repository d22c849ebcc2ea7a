/*
 * Payload of a certificate-import task: the rem id of the target and the certificate as a string,
 * each set through chained setters.
 */
package ru.cynelin.start.server.hub.task;

public class ImportCertificateTaskData implements BaseTaskData {

    private String remId;
    private String cert;

    public String getRemId() {
        return remId;
    }

    public ImportCertificateTaskData setRemId(String remId) {
        this.remId = remId;
        return this;
    }

    public String getCert() {
        return cert;
    }

    public ImportCertificateTaskData setCert(String cert) {
        this.cert = cert;
        return this;
    }
}
