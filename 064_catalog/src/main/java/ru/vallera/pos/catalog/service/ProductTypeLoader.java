/*
 * Builds per-product-type configuration from goods-*-config.xml files: files in the config/plugins
 * folder under the working directory are read first, then class path copies for names not found
 * there. Parsing fills two maps keyed by the short productTypeClass name, one of flat properties
 * and one of prefix-specific property maps. fillEntityList then turns the entries of a fixed set
 * of known product types into ProductConfig objects, sets their entity, deserializer, processor
 * and mask config classes, and registers them globally. All loading happens in the constructor, so
 * fillEntityList sees only what parsed there.
 */
package ru.vallera.pos.catalog.service;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.commons.lang3.ObjectUtils;
import org.springframework.core.io.Resource;
import org.springframework.core.io.support.PathMatchingResourcePatternResolver;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import ru.vallera.pos.PluginsLoader;
import ru.vallera.pos.barcodeprocessing.processors.MarkedBarcodeConfig;
import ru.vallera.pos.barcodeprocessing.processors.MarkedProductProcessor;
import ru.vallera.pos.barcodeprocessing.processors.ProductProcessor;
import ru.vallera.pos.barcodeprocessing.processors.WeightMaskConfig;
import ru.vallera.pos.barcodeprocessing.processors.WeightProductProcessor;
import ru.vallera.pos.catalog.MaskConfig;
import ru.vallera.pos.catalog.ProductClothesEntity;
import ru.vallera.pos.catalog.ProductConfig;
import ru.vallera.pos.catalog.ProductEntity;
import ru.vallera.pos.catalog.ProductEntityDeserializer;
import ru.vallera.pos.catalog.ProductMilkEntity;
import ru.vallera.pos.catalog.ProductPieceEntity;
import ru.vallera.pos.catalog.ProductServiceEntity;
import ru.vallera.pos.catalog.ProductShoesEntity;
import ru.vallera.pos.catalog.ProductSpiritsEntity;
import ru.vallera.pos.catalog.ProductTobaccoEntity;
import ru.vallera.pos.catalog.ProductWeightEntity;
import ru.vallera.pos.catalog.service.transport.ProductSpiritsEntityDeserializer;

class ProductTypeLoader {
	
	private final static String configPrefix = "goods-";
	private final static String configSuffix = "-config.xml";
	/**
	 * A relative path, so the folder is resolved against the process working directory.
	 */
	private final static String configsPluginsPath = "config" + File.separator + "plugins" + File.separator;
	
	/**
	 * Flat properties per product type short name.
	 */
	private final Map<String, Map<String, String>> productTypeXmls = new HashMap<>();
	/**
	 * Per product type short name, each prefix value mapped to the properties nested under it.
	 */
	private final Map<String, Map<String, Map<String, String>>> productPrefixes = new HashMap<>();
	
	ProductTypeLoader() {
		// File.list gives null when the folder is missing or unreadable; the empty array then
		// leaves only class path files.
		String[] files = ObjectUtils.defaultIfNull(new File(configsPluginsPath).list(), new String[0]);
		Set<String> configFiles = new HashSet<>();
		for (String f : files)
			if (f.startsWith(configPrefix) && f.endsWith(configSuffix)) {
				configFiles.add(f);
			}
		// The defaults shipped on the class path stand in for files missing from the working folder.
		Map<String, Resource> defaults = new HashMap<>();
		try {
			// classpath* scans every class path root, and putIfAbsent keeps the first resource
			// found per file name; a scan failure just leaves no class path files.
			for (Resource r : new PathMatchingResourcePatternResolver().getResources("classpath*:config/plugins/" + configPrefix + "*" + configSuffix)) {
				if (!configFiles.contains(r.getFilename())) {
					defaults.putIfAbsent(r.getFilename(), r);
				}
			}
		} catch (IOException e) {
		}
		// Any failure below silently stops the rest of loading, including every later file and all
		// class path files.
		try {
            DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
            dbf.setValidating(false);
            // external entities and DTDs are not resolved
            dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
            dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            dbf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
            dbf.setExpandEntityReferences(false);
            DocumentBuilder db = dbf.newDocumentBuilder();
            // Folder files come before class path files, and the folder set has no fixed order;
            // when two files declare the same productTypeClass, the one parsed later replaces the
            // earlier entry.
            for (String f : configFiles) {
                Document srcDoc = db.parse(new File(configsPluginsPath+f));
            	// The document's first child must be the root element; a comment or other node
            	// before it makes the cast fail and ends loading as above.
            	loadParams((Element)srcDoc.getFirstChild());
            }
            for (Resource r : defaults.values()) {
                try (InputStream in = r.getInputStream()) {
                    loadParams((Element)db.parse(in).getFirstChild());
                }
            }
        }
        catch (Exception e) {
        }
	}
	
	/**
	 * Reads the direct property children into a key-to-value map, a repeated key keeping its last
	 * value; a property with key prefix is read recursively and stored under its value, e.g.
	 * prefix 22 with a child x=y gives {22: {x: y}}. When the map has productTypeClass, both maps
	 * are registered under its short name, which also applies to a nested prefix block that
	 * declares one.
	 */
	private Map<String, String> loadParams(Element element) {
        NodeList list = element.getChildNodes();
        Map<String, String> map = new HashMap<>();
        Map<String, Map<String, String>> prefixMap = new HashMap<>();
        for (int i=0; i<list.getLength(); i++) {
        	Node node = list.item(i);
        	if (node instanceof Element) {
        		Element child = (Element)node;
        		if (child.getTagName().equals("property")) {
        			String key = child.getAttribute("key");
        			if (key.equals("prefix"))
        				prefixMap.put(child.getAttribute("value"), loadParams(child));
        			else
        				map.put(key, child.getAttribute("value"));
        		}
        	}
        }
        String productType = map.get("productTypeClass");
        if (productType != null) {
	        productType = testShortName(map.get("productTypeClass"));
	        productTypeXmls.put(productType, map);
	        productPrefixes.put(productType, prefixMap);
        }
        return map;
	}

	/**
	 * e.g. a.b.ProductSpiritsEntity becomes ProductSpiritsEntity; a name without dots comes back
	 * unchanged.
	 */
	private static String testShortName(String name) {
		if (name.indexOf('.')<0)
			return name;
		else {
			return name.substring(name.lastIndexOf('.')+1);
		}
	}

	/**
	 * Returns null for a type no XML declared. Processor and mask config classes load only when
	 * both keys are present, and a missing class becomes IllegalStateException; every other key
	 * except the three class keys is applied by PluginsLoader.setParams.
	 */
	private ProductConfig loadProductType(String name) {
		Map<String, String> map = productTypeXmls.get(name);
		if (map == null) {
			return null;
		}
		ProductConfig productType = new ProductConfig();
		productType.setMaskParams(productPrefixes.get(name));
		if (map.get("barcodeProcessor") != null && map.get("maskConfig") != null) {
			try {
				@SuppressWarnings("unchecked")
				Class<ProductProcessor> cls = (Class<ProductProcessor>) Class.forName(map.get("barcodeProcessor"));
				@SuppressWarnings("unchecked")
				Class<MaskConfig> maskCls = (Class<MaskConfig>) Class.forName(map.get("maskConfig"));
				productType.setProductProcessorClass(cls);
				productType.setMaskConfigClass(maskCls);
			} catch (ClassNotFoundException e) {
				throw new IllegalStateException(e);
			}
		}
		Set<String> skipProperties = new HashSet<>();
		skipProperties.add("productTypeClass");
		skipProperties.add("barcodeProcessor");
		skipProperties.add("maskConfig");
		PluginsLoader.setParams(productType, map, skipProperties);
		return productType;
	}
	
	/**
	 * Only the listed types that have XML are built; each goes into the returned map and into
	 * ProductConfig's global registry under its simple class name.
	 */
	Map<String, ProductConfig> fillEntityList() {
		List<CashPlugin> cashPlugins = Arrays.asList(
				new CashPlugin("ProductTobaccoEntity", ProductTobaccoEntity.class, null, MarkedBarcodeConfig.class, MarkedProductProcessor.class),
				new CashPlugin("ProductSpiritsEntity", ProductSpiritsEntity.class, ProductSpiritsEntityDeserializer.class),
				new CashPlugin("ProductPieceEntity", ProductPieceEntity.class, null),
                new CashPlugin("ProductWeightEntity", ProductWeightEntity.class, null, WeightMaskConfig.class, WeightProductProcessor.class),
                new CashPlugin("ProductShoesEntity", ProductShoesEntity.class, null, MarkedBarcodeConfig.class, MarkedProductProcessor.class),
                new CashPlugin("ProductClothesEntity", ProductClothesEntity.class, null),
                new CashPlugin("ProductMilkEntity", ProductMilkEntity.class, null),
                new CashPlugin("ProductServiceEntity", ProductServiceEntity.class, null));

		Map<String, ProductConfig> productTypes = new HashMap<>();
		

		for (CashPlugin plugin : cashPlugins) {
			ProductConfig pc = loadProductType(plugin.name);
			if (pc != null) {
				productTypes.put(plugin.name, pc);
				ProductConfig.addConfig(plugin.name, pc);

				ProductEntityDeserializer prodDeserializer = null;
				
				if (plugin.deser != null)
					try {
						// The deserializer class needs an accessible no-argument constructor; any
						// failure aborts the whole call.
						prodDeserializer = (ProductEntityDeserializer) plugin.deser.newInstance();
					} catch (Exception e) {
						throw new IllegalStateException("Fail newInstance class "+plugin.deser, e);
					}
				
				// Processor and mask config classes are set from the plugin entry unconditionally,
				// replacing any loaded from XML, with null for entries built by the three-argument
				// constructor.
				setProductConfigInternalFields(pc, plugin.name, plugin.mainEntity, prodDeserializer, plugin.processor, plugin.maskconfig);
			}
		}
		return productTypes;
	}
	
	private void setProductConfigInternalFields(ProductConfig pc, String classSimpleName, Class<? extends ProductEntity> mainEntity,
			ProductEntityDeserializer prodDeserializer, Class<? extends ProductProcessor> productProcessorClass, Class<? extends MaskConfig> maskConfigClass) {
		pc.setProductTypeClass(classSimpleName);
		pc.setMainClass(mainEntity);
		pc.setProductEntityDeserializer(prodDeserializer);
		pc.setProductProcessorClass(productProcessorClass);
		pc.setMaskConfigClass(maskConfigClass);
	}
	
	/**
	 * Fixed description of one built-in product type: name, entity class, optional deserializer
	 * class, and optional mask config and processor classes.
	 */
	static class CashPlugin  {
		String name;
		Class <? extends ProductEntity> mainEntity;
		private final Class<?> deser;
		Class<? extends MaskConfig> maskconfig;
		Class<? extends ProductProcessor> processor;
		CashPlugin(String name, Class <? extends ProductEntity> mainEntity,  Class<?> deser) {
			this(name, mainEntity, deser, null, null);
		}
		CashPlugin(String name, Class <? extends ProductEntity> mainEntity, Class<?> deser,
				Class<? extends MaskConfig> maskconfig, Class<? extends ProductProcessor> processor) {
			this.name = name;
			this.mainEntity = mainEntity;
			this.deser = deser;
			this.maskconfig = maskconfig;
			this.processor = processor;
		}
	}
	

}
