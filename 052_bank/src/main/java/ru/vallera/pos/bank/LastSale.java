/*
 * Keeps the last approved sale of one bank in a properties file, so a later reversal can be
 * checked against it. The constructor sets the file path from the bank id and loads the file.
 * saveLastSale records the reference number, amount, time and an active flag and writes the file
 * at once. clear drops the flag, and isLastSale compares a reversal with the stored values.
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
     * 30 minutes in milliseconds: 30 × 60 × 1000 = 1800000.
     */
    public static final long LAST_OPERATION_REVERSAL_TIMEOUT = 30 * 60 * 1000;
    private final Path lastSaleFile;
    private Properties lastSaleProperties = new Properties();

    /**
     * Sale Data for operations with last sale
     */
    public LastSale(String bankId) {
        // Path is the working directory plus modules/bank/<bankId>/last.sale.properties.
        lastSaleFile = Paths.get(System.getProperty("user.dir"), "modules", "bank", bankId, "last.sale.properties");
        loadProperties();
    }

    public boolean isLastSale(ReversalData reversalData) {
        if (reversalData == null) {
            return false;
        }

        // Missing keys default to false and 0, so an empty file never matches.
        boolean isLastOperation = Boolean.parseBoolean(lastSaleProperties.getProperty(LAST_OPERATION, Boolean.FALSE.toString()));
        long refNumber = Long.parseLong(lastSaleProperties.getProperty(REF_NUMBER, "0"));
        long amount = Long.parseLong(lastSaleProperties.getProperty(AMOUNT, "0"));
        long timeStamp = Long.parseLong(lastSaleProperties.getProperty(TIME_STAMP, "0"));

        // All four must hold. Example: ref 123 and amount 5000 saved at time T; a reversal of ref
        // 123 for 5000 at T plus 29 minutes matches, but at T plus 31 minutes it does not.
        return isLastOperation
                && Objects.equals(reversalData.getRefNumber(), refNumber)
                && reversalData.getAmount() == amount
                && (System.currentTimeMillis() - timeStamp) < LAST_OPERATION_REVERSAL_TIMEOUT;
    }

    /**
     * Keeps the stored values and clears only the flag, which alone makes isLastSale false.
     */
    public void clear() {
        lastSaleProperties.setProperty(LAST_OPERATION, Boolean.FALSE.toString());
        writeProperties();
    }

    public void saveLastSale(AuthorizationData ad) {
        if (ad != null) {
            // A null reference or amount is stored as 0.
            lastSaleProperties.setProperty(REF_NUMBER, ad.getRefNumber() != null ? ad.getRefNumber().toString() : "0");
            lastSaleProperties.setProperty(AMOUNT, ad.getAmount() != null ? ad.getAmount().toString() : "0");
            lastSaleProperties.setProperty(TIME_STAMP, String.valueOf(System.currentTimeMillis()));
            lastSaleProperties.setProperty(LAST_OPERATION, Boolean.TRUE.toString());
            writeProperties();
        }
    }

    /**
     * Creates the directories and an empty file when missing. load adds to the current properties
     * without removing keys, and any failure is only logged.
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

    /**
     * Rewrites the whole file from memory; on failure the error is logged and the in-memory values
     * stay.
     */
    public void writeProperties() {
        try (FileOutputStream out = new FileOutputStream(lastSaleFile.toFile())) {
            lastSaleProperties.store(out, null);
        } catch (Exception e) {
            LOG.warn("Can't write Last Sale from file {}", lastSaleFile);
        }
    }

    /**
     * Replaces the in-memory set without writing it; call writeProperties to persist.
     */
    public void setProperties(Properties properties) {
        this.lastSaleProperties = properties;
    }

    public Properties getProperties() {
        return lastSaleProperties;
    }
}
