/*
 * Holds the price, barcode, EAN and volume of one bottle as a serializable value. Instances can be
 * created only through the package-level factory.
 */
package ru.vallera.pos.egais.remote;

import java.io.Serializable;
import java.math.BigDecimal;

import ru.vallera.pos.egais.cheque.Bottle;

public class Position implements Serializable {
    private static final long serialVersionUID = 1L;

    private BigDecimal price;
    private String barcode;
    private String ean;
    private String volume;

    /**
     * The private constructor leaves of as the only way to create an instance.
     */
    private Position() {
    }

    static Position of(Bottle bottle) {
        Position result = new Position();
        result.barcode = bottle.getBarcode();
        result.ean = bottle.getEan();
        result.volume = bottle.getVolume();
        // The bottle price string goes through Double.parseDouble, so a non-numeric or null price
        // throws before any position is returned. BigDecimal.valueOf then uses the double's
        // shortest text form, for example "12.5" becomes 12.5.
        result.price = BigDecimal.valueOf(Double.parseDouble(bottle.getPrice()));
        return result;
    }

    @Override
    public String toString() {
        return "Position{" + "\n" +
                "price=" + price + "\n" +
                ", barcode='" + barcode + '\'' + "\n" +
                ", ean='" + ean + '\'' + "\n" +
                ", volume='" + volume + '\'' + "\n" +
                '}';
    }
}
