/*
 * Persists the last successful sale to a properties file at
 * user.dir/modules/bank/<bankId>/last.sale.properties and decides whether a reversal targets that
 * sale. The constructor loads the file; saveLastSale and clear change the in-memory Properties and
 * then rewrite the whole file, while isLastSale only reads them. All methods share the one
 * lastSaleProperties object, which setProperties can replace without writing it to disk.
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
import org.apache.commons.lang3.ObjectUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.vallera.pos.bank.datastruct.AuthorizationData;
import ru.vallera.pos.bank.datastruct.ReversalData;
import ru.cynelin.utils.time.Now;

/**
 * Класс для сохранения/восстановления данных последней операции.
 * 
 */
public class LastSale {

	private static final Logger LOG = LoggerFactory.getLogger(LastSale.class);
    
    public static final String REF_NUMBER = "cash.trans.id";
    public static final String AMOUNT = "amount";
    public static final String TIME_STAMP = "time.stamp";
    public static final String LAST_OPERATION = "last.operation";

    /**
     * 30 * 60 * 1000 = 1,800,000 ms; the product stays well inside int range before widening to
     * long.
     */
    public static final long LAST_OPERATION_REVERSAL_TIMEOUT = 30 * 60 * 1000; // 30 минут

    private final Path lastSaleFile;
    private Properties lastSaleProperties = new Properties();

    /**
     * Конструктор. Загрузить из файла данные последней операции.
     */
    public LastSale(String bankId) {
        this.lastSaleFile = Paths.get(System.getProperty("user.dir"), "modules", "bank", bankId, "last.sale.properties");
        this.loadProperties();
    }
    
    /**
     * Является ли указанное отклонение последней продажей.
     */
    public boolean isLastSale(ReversalData reversalData) {
        
        if (reversalData == null)
            return false;

        // Missing keys fall back to false, "0" and 0, so an empty, freshly created file never
        // matches. A non-numeric stored amount or time stamp makes Long.parseLong throw
        // NumberFormatException out of this method.
        boolean isLastOperation = Boolean.parseBoolean(this.lastSaleProperties.getProperty(LAST_OPERATION, Boolean.FALSE.toString()));
        String refNumber = this.lastSaleProperties.getProperty(REF_NUMBER , "0");
        long amount = Long.parseLong(this.lastSaleProperties.getProperty(AMOUNT, "0"));
        long timeStamp = Long.parseLong(this.lastSaleProperties.getProperty(TIME_STAMP, "0"));
                
        // All four conditions must hold. Example: a sale saved at time T matches a reversal with
        // the same ref number and amount at T+29 min, but not at T+31 min. The stored ref number
        // is never null (the default is "0"), so a reversal with a null ref number does not match.
        return  isLastOperation && 
                Objects.equals(reversalData.getRefNumber(), refNumber) &&
                reversalData.getAmount() == amount &&
                System.currentTimeMillis() - timeStamp < LAST_OPERATION_REVERSAL_TIMEOUT;
    }
    
    /**
     * Only the flag is reset; ref number, amount and time stamp stay in the file but are ignored
     * by isLastSale while the flag is false.
     */
    public void clear() {
        this.lastSaleProperties.setProperty(LAST_OPERATION, Boolean.FALSE.toString());
        this.writeProperties();
    }
    
    /**
     * Cохранить данные авторизации как последнюю операцию.
     */
    public void saveLastSale(AuthorizationData ad) {
        if (ad != null) {
            // A null ref number is stored as "0" and a null amount as 0, so the later parsing in
            // isLastSale succeeds.
            this.lastSaleProperties.setProperty(REF_NUMBER , ObjectUtils.defaultIfNull(ad.getRefNumber(), "0"));
            this.lastSaleProperties.setProperty(AMOUNT, ObjectUtils.defaultIfNull(ad.getAmount(),  0L).toString());
            this.lastSaleProperties.setProperty(TIME_STAMP, String.valueOf(Now.zonedDateTime().toInstant().toEpochMilli()));
            this.lastSaleProperties.setProperty(LAST_OPERATION, Boolean.TRUE.toString());
            this.writeProperties();
        }
    }

	/**
	 * Creates missing parent folders and an empty file on first use, so a new bank starts with
	 * empty properties. load merges into the current object: keys absent from the file keep their
	 * in-memory values. Any failure is logged and swallowed.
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
		// FileOutputStream truncates the file and store writes every key, so the file always
		// mirrors the whole in-memory state. A write failure is only logged, and memory keeps the
		// new values.
		try (FileOutputStream out = new FileOutputStream(lastSaleFile.toFile())) {
			lastSaleProperties.store(out, null);
		} catch (Exception e) {
            LOG.warn("Can't write Last Sale from file {}", lastSaleFile);
		}
	}

	public void setProperties(Properties properties) {
		this.lastSaleProperties = properties;
	}
	
	public Properties getProperties() {
		return lastSaleProperties;
	}

}
