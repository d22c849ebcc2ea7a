/*
 * Resolves marked goods from excise-style codes: getProductByBarcode parses the scanned string,
 * finds the product by its embedded EAN through the inherited searchProduct, then writes the
 * parsed code onto the found entity. ProductMarkedEntity results also get the maximum retail
 * price. Mask handling is fixed rather than configured: supplied mask configs are ignored, any
 * mask reports length 29, and acceptance rests only on EdoUtils.isValid.
 */
package ru.vallera.pos.barcodeprocessing.processors;

import java.util.Map;

import ru.vallera.pos.catalog.MaskConfig;
import ru.vallera.pos.catalog.ProductEntity;
import ru.vallera.pos.catalog.ProductMarkedEntity;
import ru.cynelin.edo.EdoUtils;
import ru.cynelin.edo.ParsedExciseBarcode;

public class MarkedProductProcessor extends ProductProcessor {
    
    private final String[] mask = { "1", "0", "(01)" };

    @Override
    public void setMaskConfigs(Map<String, MaskConfig> maskConfigs) {
    }

    @Override
    public ProductEntity getProductByBarcode(String barcode, String mask) {
        ParsedExciseBarcode parsedExcise = ParsedExciseBarcode.of(barcode);
        // An invalid parse skips the lookup and falls through to null.
        if (parsedExcise.isValid()) {
            ProductEntity result = searchProduct(parsedExcise.getEan());
            if (result == null) {
                return null;
            }
            result.setExciseBarcode(parsedExcise.getBarcode());
            if (result instanceof ProductMarkedEntity) {
                ((ProductMarkedEntity) result).setMaxRetailPrice(parsedExcise.getMaxRetailPrice());
                return (ProductMarkedEntity) result;
            }
            // A plain entity comes back only when it is flagged as marked; otherwise null is
            // returned, even though its excise barcode was already set above.
            if (result.isMarked()) {
                return result;
            }
        }
        return null;
    }

    @Override
    public String[] getMasks() {
        return mask;
    }

    @Override
    public int getMaskBarcodeLength(String mask) {
        return 29;
    }

    @Override
    public boolean isBarcodeCanBeProcessedByMask(String barcode, String mask) {
        return EdoUtils.isValid(barcode);
    }

}
