/*
 * Parses an X.509 certificate from bytes into plain values. These are the serial number in decimal
 * and hex, a SHA-1 thumbprint, the validity dates and the signature algorithm, plus attributes
 * read by OID or type key from the issuer and subject names. After parsing, it writes a copy of
 * the certificate under ./logs/certificates unless a file with that name exists, and write errors
 * are swallowed. Equality and hash use only the decimal serial number.
 */
package ru.cynelin.edo;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Map;
import java.util.Objects;
import java.util.StringJoiner;
import java.util.stream.Collectors;

import javax.naming.InvalidNameException;
import javax.naming.ldap.LdapName;
import javax.naming.ldap.Rdn;

import org.apache.commons.codec.binary.Hex;
import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.io.FileUtils;
import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.vallera.utils.CSStringUtils;
import ru.cynelin.utils.formatters.Pattern;
import ru.cynelin.utils.time.DateConverters;

public class CertificateInfo {

    private static final Logger log = LoggerFactory.getLogger(CertificateInfo.class);
    private static final DateTimeFormatter FORMATTER = Pattern.DDMMYYYY_HHmmss_dots_colon.formatter();

    private final String serialNumber;
    private final String thumbPrint;
    private final String organization;
    private final LocalDateTime dateTo;
    private final LocalDateTime dateFrom;
    private final String hexSerialNumber;
    private final SignatureAlgorithmType signatureAlgorithmType;
    private final String firstName;
    private final String secondName;
    private final String lastName;
    private final String issuerINN;

    private final String ownINN;
    private final String ownORGN;
    private final String ownORGNIP;
    private final String ownSNILS;
    private final String ownEMail;

    public CertificateInfo(byte[] content) throws CertificateException {
        CertificateFactory certFactory = CertificateFactory.getInstance("X.509");
        X509Certificate x509 = (X509Certificate)
                certFactory.generateCertificate(new ByteArrayInputStream(content));
        this.signatureAlgorithmType = SignatureAlgorithmType.fromId(x509.getSigAlgName());
        // sha1Hex of the DER encoding gives 40 lowercase hex characters.
        this.thumbPrint = DigestUtils.sha1Hex(x509.getEncoded());
        // BigInteger.toByteArray is two's complement, so a serial whose top bit is set gains a
        // leading zero byte: serial 128 gives "0080" here but "128" below.
        this.hexSerialNumber = Hex.encodeHexString(x509.getSerialNumber().toByteArray());
        this.serialNumber = x509.getSerialNumber().toString();
        try {
            // Each name is turned into a map from attribute type to value, and a type that repeats
            // keeps its first value. Rdn gives hex-encoded "#..." values as byte[], which decode
            // turns back into text.
            Map<String, String> issuerDN = new LdapName(x509.getIssuerDN().getName())
                    .getRdns()
                    .stream()
                    .collect(Collectors.toMap(
                            Rdn::getType,
                            rdn -> rdn.getValue() instanceof byte[]
                                    ? decode((byte[]) rdn.getValue())
                                    : rdn.getValue().toString(),
                            (d1, d2) -> d1));
            Map<String, String> subjectDN = new LdapName(x509.getSubjectDN().getName())
                    .getRdns()
                    .stream()
                    .collect(Collectors.toMap(
                            Rdn::getType,
                            rdn -> rdn.getValue() instanceof byte[]
                                    ? decode((byte[]) rdn.getValue())
                                    : rdn.getValue().toString(),
                            (d1, d2) -> d1));
            // Attributes missing from the name come out as null from the map.
            this.issuerINN = issuerDN.get("OID.1.2.643.3.131.1.1");
            // All backslashes are removed from CN, then one leading and one trailing double quote:
            // a CN of "Shop" in quotes becomes Shop. A missing CN stays null, because these
            // StringUtils calls return null for null.
            this.organization = StringUtils.removeStart(
                    StringUtils.removeEnd(
                            StringUtils.replace(subjectDN.get("CN"), "\\", ""),
                            "\""),
                    "\"");
            this.ownINN = subjectDN.get("OID.1.2.643.3.131.1.1");
            this.ownORGN = subjectDN.get("OID.1.2.643.100.1");
            this.ownORGNIP = subjectDN.get("OID.1.2.643.100.5");
            this.ownSNILS = subjectDN.get("OID.1.2.643.100.3");
            this.ownEMail = subjectDN.get("EMAILADDRESS");
            // GIVENNAME is split at its first space: "X Y" gives firstName "X" and secondName "Y".
            // Without a space, secondName is "", and a missing attribute leaves both null.
            String given_name = subjectDN.get("GIVENNAME");
            this.firstName = StringUtils.substringBefore(given_name, " ");
            this.secondName = StringUtils.substringAfter(given_name, " ");
            this.lastName = subjectDN.get("SURNAME");
            this.dateFrom = DateConverters.toLocalDateTime(x509.getNotBefore());
            this.dateTo = DateConverters.toLocalDateTime(x509.getNotAfter());
        } catch (InvalidNameException e) {
            // A name that LdapName cannot parse is reported as a CertificateException, which
            // Certificate catches and logs.
            throw new CertificateException(String.format("Ошибка разбора данных сертификата: %s", e.getMessage()));
        }
        try {
            // Every run of / : " * ? < > | or space becomes one underscore: organization "A B"
            // with serial 128 gives "A_B_128.crt".
            String filename = organization.replaceAll("[/:\"*?<>| ]+", "_") + "_" + serialNumber + ".crt";
            // The path is relative to the process's working directory.
            Path path = Paths.get(".", "logs", "certificates", filename);
            // An existing file is kept, so each certificate is written at most once per name.
            if ( !Files.exists(path) ) {
                FileUtils.writeByteArrayToFile(path.toFile(), content);
            }
        } catch (IOException e) {
            //ignore
        }
    }

    /**
     * Reads byte 1 as the length of the value and copies that many bytes from index 2, one char
     * per byte, then passes the result through stripLeadZero. For example {t, 3, '0', '1', '2'}
     * yields "012" before stripping.
     */
    private static String decode(byte[] value) {
        int length = value[1];
        StringBuilder output = new StringBuilder();
        for (int i = 2; i < length+2; i++) {
            output.append((char) value[i]);
        }
        return CSStringUtils.stripLeadZero(output.toString());
    }

    public String getSerialNumber() {
        return serialNumber;
    }

    public String getOrganization() {
        return organization;
    }

    /**
     * Validity text built from the same formatter as getDescription, giving "Действителен c <from>
     * по <to>".
     */
    public String getWorkPeriod() {
        return "Действителен c "
                + FORMATTER.format(dateFrom)
                + " по "
                + FORMATTER.format(dateTo);
    }

    public String getDescription() {
        return organization
                + " (действителен c "
                + FORMATTER.format(dateFrom)
                + " по "
                + FORMATTER.format(dateTo)
                + ')';
    }

    public LocalDateTime getDateTo() {
        return dateTo;
    }

    public LocalDateTime getDateFrom() {
        return dateFrom;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        CertificateInfo that = (CertificateInfo) o;
        // Only the decimal serial number is compared; issuer and thumbprint play no part.
        return Objects.equals(serialNumber, that.serialNumber);
    }

    @Override
    public int hashCode() {
        return serialNumber != null ? serialNumber.hashCode() : 0;
    }

    public String getThumbPrint() {
        return thumbPrint;
    }

    public String getHexSerialNumber() {
        return hexSerialNumber;
    }

    public SignatureAlgorithmType getSignatureAlgorithmType() {
        return signatureAlgorithmType;
    }

    public String getFirstName() {
        return firstName;
    }

    public String getSecondName() {
        return secondName;
    }

    public String getLastName() {
        return lastName;
    }

    public String getIssuerINN() {
        return issuerINN;
    }

    public String getOwnINN() {
        return ownINN;
    }

    public String getOwnORGN() {
        return ownORGN;
    }

    /**
     * OGRNIP of an individual entrepreneur's certificate; null for other owners.
     */
    public String getOwnORGNIP() {
        return ownORGNIP;
    }

    public String getOwnSNILS() {
        return ownSNILS;
    }

    public String getOwnEMail() {
        return ownEMail;
    }

    @Override
    public String toString() {
        return new StringJoiner(",\n", CertificateInfo.class.getSimpleName() + "[", "]")
                .add("serialNumber='" + serialNumber + "'")
                .add("thumbPrint='" + thumbPrint + "'")
                .add("organization='" + organization + "'")
                .add("dateTo=" + dateTo)
                .add("dateFrom=" + dateFrom)
                .add("hexSerialNumber='" + hexSerialNumber + "'")
                .add("signatureAlgorithmType=" + signatureAlgorithmType)
                .add("firstName='" + firstName + "'")
                .add("secondName='" + secondName + "'")
                .add("lastName='" + lastName + "'")
                .add("issuerINN='" + issuerINN + "'")
                .add("ownINN='" + ownINN + "'")
                .add("ownORGN='" + ownORGN + "'")
                .add("ownSNILS='" + ownSNILS + "'")
                .add("ownEMail='" + ownEMail + "'")
                .toString();
    }
}
