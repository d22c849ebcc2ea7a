/*
 * Extends ProductType with the classes used to handle one kind of product: its ProductProcessor,
 * MaskConfig and ProductEntity subclasses, plus a deserializer, an age-check flag and mask
 * parameter maps. A static map keyed by product type string serves as a registry shared through
 * the class. addConfig stores an entry, and getConfig and getAllConfigs read entries back.
 */
package ru.vallera.pos.catalog;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import ru.vallera.pos.barcodeprocessing.processors.ProductProcessor;

public class ProductConfig extends ProductType {
    
    private static Map<String, ProductConfig> productConfigs = new HashMap<>();
        
    private boolean checkAge;
    private ProductEntityDeserializer productEntityDeserializer;
    private Class<? extends ProductProcessor> productProcessorClass;
    private Class<? extends MaskConfig> maskConfigClass;
    private Class<? extends ProductEntity> mainClass;
    /**
     * Each inner map has the string-to-string shape MaskConfig.setParams takes, such as the
     * itemStartIndex and weightLength keys WeightMaskConfig reads. The field starts as an empty
     * map rather than null.
     */
    private Map<String, Map<String, String>> maskParams = new HashMap<>();
    
    public static ProductConfig getConfig(String productType) {
        // An unregistered type yields null.
        return productConfigs.get(productType);
    }
    
    public static void addConfig(String productType, ProductConfig config) {
        // Registering the same type again replaces the earlier config.
        productConfigs.put(productType, config);
    }

    public static Collection<ProductConfig> getAllConfigs() {
        // values() is a live view of the registry, so configs added later also appear in it.
        return productConfigs.values();
    }

    public Class<? extends MaskConfig> getMaskConfigClass() {
        return maskConfigClass;
    }

    public void setMaskConfigClass(Class<? extends MaskConfig> maskConfigClass) {
        this.maskConfigClass = maskConfigClass;
    }

    public ProductEntityDeserializer getProductEntityDeserializer() {
        return productEntityDeserializer;
    }

    public void setProductEntityDeserializer(ProductEntityDeserializer productEntityDeserializer) {
        this.productEntityDeserializer = productEntityDeserializer;
    }

    public Class<? extends ProductProcessor> getProductProcessorClass() {
        return productProcessorClass;
    }

    public void setProductProcessorClass(Class<? extends ProductProcessor> productProcessorClass) {
        this.productProcessorClass = productProcessorClass;
    }

    public boolean isCheckAge() {
        return checkAge;
    }

    public void setCheckAge(boolean checkAge) {
        this.checkAge = checkAge;
    }

    public Class<? extends ProductEntity> getMainClass() {
        return mainClass;
    }

    public void setMainClass(Class<? extends ProductEntity> mainClass) {
        this.mainClass = mainClass;
    }

    public Map<String, Map<String, String>> getMaskParams() {
        return maskParams;
    }

    public void setMaskParams(Map<String, Map<String, String>> maskParams) {
        this.maskParams = maskParams;
    }
}
