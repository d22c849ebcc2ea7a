/*
 * Keeps the most recent sale for one bank in a properties file under the working directory, so
 * that a later reversal can be checked against it. The constructor loads the file and creates it
 * if it is absent. saveLastSale stores the reference number, the amount and the current time, and
 * sets the last-operation flag. isLastSale compares a reversal with these values. clear turns off
 * only the flag.
 */
package ru.vallera.pos.bank;

import java.io.FileOutputStream;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Objects;
import java.util.Properties;

import org.apache.commons.io.FileUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.vallera.pos.bank.datastruct.AuthorizationData;
import ru.vallera.pos.bank.datastruct.ReversalData;

public class LastSale {

    private static final Logger LOG = LoggerFactory.getLogger(LastSale.class);

    public static final String REF_NUMBER = "cash.trans.id";
    public static final String AMOUNT = "amount";
    public static final String TIME_STAMP = "time.stamp";
    public static final String LAST_OPERATION = "last.operation";

    /**
     * 30 * 60 * 1000 = 1,800,000 ms, which is thirty minutes.
     */
    public static final long LAST_OPERATION_REVERSAL_TIMEOUT = 30 * 60 * 1000;

    private final Path lastSaleFile;
    private Properties lastSaleProperties = new Properties();

    public LastSale(String bankId) {
        lastSaleFile = Paths.get(System.getProperty("user.dir"), "modules", "bank", bankId, "last.sale.properties");
        loadProperties();
    }

    public boolean isLastSale(ReversalData reversalData) {
        if (reversalData == null) {
            return false;
        }
        // Missing keys default to false and "0", so an empty or new file never gives a match. A
        // stored value that is not a number makes parseLong throw.
        boolean isLastOperation = Boolean.parseBoolean(lastSaleProperties.getProperty(LAST_OPERATION, Boolean.FALSE.toString()));
        long refNumber = Long.parseLong(lastSaleProperties.getProperty(REF_NUMBER, "0"));
        long amount = Long.parseLong(lastSaleProperties.getProperty(AMOUNT, "0"));
        long timeStamp = Long.parseLong(lastSaleProperties.getProperty(TIME_STAMP, "0"));
        // getAmount() must not be null here. Example: a sale of 500 saved at time T matches a
        // reversal of 500 at T+29 min but not at T+31 min.
        return isLastOperation &&
                Objects.equals(reversalData.getRefNumber(), refNumber) &&
                reversalData.getAmount().longValue() == amount &&
                (System.currentTimeMillis() - timeStamp) < LAST_OPERATION_REVERSAL_TIMEOUT;
    }

    /**
     * The reference number, amount and time stay in the file, but isLastSale returns false until
     * the next saveLastSale.
     */
    public void clear() {
        lastSaleProperties.setProperty(LAST_OPERATION, Boolean.FALSE.toString());
        writeProperties();
    }

    public void saveLastSale(AuthorizationData ad) {
        if (ad != null) {
            // A null reference number or amount is stored as "0".
            lastSaleProperties.setProperty(REF_NUMBER, ad.getRefNumber() != null ? ad.getRefNumber().toString() : "0");
            lastSaleProperties.setProperty(AMOUNT, ad.getAmount() != null ? ad.getAmount().toString() : "0");
            lastSaleProperties.setProperty(TIME_STAMP, String.valueOf(System.currentTimeMillis()));
            lastSaleProperties.setProperty(LAST_OPERATION, Boolean.TRUE.toString());
            writeProperties();
        }
    }

    /**
     * On first use this creates the parent directories and an empty file. load adds to the
     * existing entries and does not replace them, and any failure is only logged.
     */
    public void loadProperties() {
        try {
            if (!Files.exists(lastSaleFile)) {
                if (lastSaleFile.getParent() != null) {
                    Files.createDirectories(lastSaleFile.getParent());
                }
                Files.createFile(lastSaleFile);
            }
            lastSaleProperties.load(new StringReader(FileUtils.readFileToString(lastSaleFile.toFile(), StandardCharsets.UTF_8)));
        } catch (Exception e) {
            LOG.warn("Can't load Last Sale from file {}", lastSaleFile, e);
        }
    }

    public void writeProperties() {
        // Overwrites the whole file with the current in-memory properties.
        try (FileOutputStream out = new FileOutputStream(lastSaleFile.toFile())) {
            lastSaleProperties.store(out, null);
        } catch (Exception e) {
            LOG.warn("Can't write Last Sale from file {}", lastSaleFile);
        }
    }

    /**
     * Replaces the in-memory set without writing it; call writeProperties to save it to disk.
     */
    public void setProperties(Properties properties) {
        this.lastSaleProperties = properties;
    }

    public Properties getProperties() {
        return lastSaleProperties;
    }
}
