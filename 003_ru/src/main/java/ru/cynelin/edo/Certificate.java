/*
 * Pairs raw certificate bytes with their parsed CertificateInfo. If parsing fails, the error is
 * logged and info stays null instead of the constructor throwing. Equality and hash go through
 * info, so certificates match when CertificateInfo.equals says so, which is by serial number. Any
 * two unparsable certificates compare equal.
 */
package ru.cynelin.edo;

import java.security.cert.CertificateException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Certificate {

    private static final Logger log = LoggerFactory.getLogger(Certificate.class);

    private final byte[] content;
    private CertificateInfo info;

    public Certificate(byte[] content) {
        this.content = content;
        // The constructor does not fail on bad bytes, so callers must check getInfo for null.
        try {
            this.info = new CertificateInfo(content);
        } catch (CertificateException e) {
            log.error("Can't parse certificate info", e);
        }
    }

    public byte[] getContent() {
        return content;
    }

    public CertificateInfo getInfo() {
        return info;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        Certificate that = (Certificate) o;
        // Two certificates that both failed to parse count as equal, and hashCode gives 0 for
        // them, which keeps the two methods consistent.
        if ( this.getInfo() == null && that.getInfo() == null ) {
            return true;
        }
        return this.getInfo() != null && this.getInfo().equals(that.getInfo());
    }

    @Override
    public int hashCode() {
        return getInfo() != null ? getInfo().hashCode() : 0;
    }
}
