/*
 * Builds plugin objects from XML configs. The constructor first reads the module config named by
 * the prefix to learn the current provider. It then reads every plugin config whose name carries
 * the prefix and the suffix, and files each one's properties under its provider. loadPlugin later
 * creates the class named by serviceClass for a provider and passes each remaining property
 * through a matching setter, converting the text to the setter's parameter type. Read errors are
 * logged, not thrown, so a loader may hold no configs.
 */
package ru.vallera.pos;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.math.BigDecimal;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.stream.Stream;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.core.io.Resource;
import org.springframework.core.io.support.PathMatchingResourcePatternResolver;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class PluginsLoader<T> {

	private static final Logger LOG = LoggerFactory.getLogger(PluginsLoader.class);

	private static final String SUFFIX = "-config.xml";
	/**
	 * Both paths are relative to the working directory.
	 */
	private static final String PLUGINS_PATH = "config" + File.separator + "plugins" + File.separator;
	private static final String MODULES_PATH = "config" + File.separator + "modules" + File.separator;

	/**
	 * Maps a provider to that config's property keys and values; the provider key itself is
	 * removed.
	 */
	private final Map<String, Map<String, String>> configXmls = new HashMap<>();
	private String currentProvider;

	public PluginsLoader(String configPrefix) {
		this(configPrefix, MODULES_PATH, PLUGINS_PATH);
	}

	public PluginsLoader(String configPrefix, String modulesConfigsPath, String pluginsConfigsPath) {
		try {
			File path = new File(pluginsConfigsPath);
			// The defaults shipped on the class path stand in for a missing working folder.
			Resource[] defaults = new PathMatchingResourcePatternResolver()
				.getResources("classpath*:" + pluginsConfigsPath.replace(File.separatorChar, '/') + configPrefix + "*" + SUFFIX);
			// Only fails when neither source has anything; the exception is caught below and
			// logged, leaving the loader empty.
			if (!path.exists() && defaults.length == 0) {
				throw new RuntimeException(String.format("Plugin configs path doesn't exist: %s", path.getAbsolutePath()));
			}
			Set<String> configFiles = new HashSet<>();
			// Names from the folder and the class path are merged; the set above collapses a name
			// found in both.
			String[] configList = Stream.concat(Stream.of(path.exists() ? path.list() : new String[0]), Stream.of(defaults).map(Resource::getFilename))
				.toArray(String[]::new);
			if (configList != null) {
				for (String f : configList) {
					// The length check skips a name that is only prefix plus suffix: with prefix
					// "bank", "bank-config.xml" is skipped and "bank-x-config.xml" is kept.
					if (f.startsWith(configPrefix) && f.endsWith(SUFFIX) && f.length() > (configPrefix.length() + SUFFIX.length())) {
						configFiles.add(f);
					}
				}
			}
			
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			dbf.setValidating(false);
			// no external entities or DTDs are resolved while reading configs
			dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
			dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			dbf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			dbf.setExpandEntityReferences(false);
			DocumentBuilder db = dbf.newDocumentBuilder();

			// The module config is read first; if it is missing, the exception ends the whole
			// constructor and no plugin config is loaded.
			Document mSrcDoc = parse(db, modulesConfigsPath + configPrefix + SUFFIX);
			Element element = (Element) mSrcDoc.getFirstChild();
			NodeList list = element.getChildNodes();
			for (int i = 0; i < list.getLength(); i++) {
				Node node = list.item(i);
				if (node instanceof Element) {
					Element child = (Element) node;
					if (child.getTagName().equals("property")
						 	 && child.getAttribute("key").equals("provider")) {
						// If several provider properties exist, the last one wins.
						currentProvider = child.getAttribute("value");
					}
				}
			}
			
			for(String f : configFiles) {
				// Each file has its own try, so one broken config does not stop the others.
				try {
					Document srcDoc = parse(db, pluginsConfigsPath + f);
					element = (Element) srcDoc.getFirstChild();
					// Files with any other root tag are skipped without a message.
					if (element.getTagName().equals("moduleConfig")) {
						loadParams(element);
					}
				} catch (Exception ex) {
					LOG.error(ex.getMessage(), ex);
				}
			}

		} catch (Exception e) {
			LOG.error(e.getMessage(), e);
		}
	}


	/**
	 * Reads the config file from the working folder, else the default of that name on the class path.
	 */
	private static Document parse(DocumentBuilder db, String fileName) throws Exception {
		File file = new File(fileName);
		if (file.exists()) {
			return db.parse(file);
		}
		// Class path resource names use '/', so the platform separator is swapped.
		try (InputStream in = PluginsLoader.class.getClassLoader().getResourceAsStream(fileName.replace(File.separatorChar, '/'))) {
			if (in == null) {
				// The reported path is the working-folder one, even though the class path was also
				// searched.
				throw new FileNotFoundException(file.getAbsolutePath());
			}
			return db.parse(in);
		}
	}

	private void loadParams(Element element) {
		NodeList list = element.getChildNodes();
		Map<String, String> map = new HashMap<>();
		for (int i = 0; i < list.getLength(); i++) {
			Node node = list.item(i);
			if (node instanceof Element) {
				Element child = (Element) node;
				if (child.getTagName().equals("property")) {
					String key = child.getAttribute("key");
					if (key != null) {
						map.put(key, child.getAttribute("value"));
					}
				}
			}
		}
		// A config without a provider property is stored under a null key. If two files name the
		// same provider, the one read later replaces the other.
		configXmls.put(map.get("provider"), map);
		// The stored map is this same object, so removing provider here keeps loadPlugin from
		// calling setProvider.
		map.remove("provider");
	}
	
	public String getCurrentProvider() {
		return currentProvider;
	}
	
	public void setCurrentProvider(String currentProvider) {
		this.currentProvider = currentProvider;
	}	
	
	/**
	 * Returns null for an empty or unknown provider or a class that cannot be created. If a setter
	 * fails, the object is still returned with the properties set so far.
	 */
	public T loadPlugin(String provider) {
		if(provider == null || provider.length() == 0) {
			return null;
		}
		T plugin = null;
		try {
			Map<String, String> params = configXmls.get(provider);
			if(params == null) return null;
			
			Class<?> serviceClass = Class.forName(params.get("serviceClass"));
			// Needs an accessible no-argument constructor.
			plugin = (T) serviceClass.newInstance();
			for(Entry<String, String> p : params.entrySet()) {
				// serviceClass only picks the class and is not passed to a setter.
				if(p.getKey().equals("serviceClass")) continue;
				setParam(plugin, p.getKey(), p.getValue());
			}
		} catch (Exception e) {
			LOG.error(e.getMessage(), e);
		}
		
		return plugin;
	}

	/**
	 * Each property is set under its own try, so one failure is logged and the rest still apply;
	 * skipParams must not be null.
	 */
	public static
	void setParams(Object object, Map<String, String> params, Set<String> skipParams) {
		for (Entry<String, String> p : params.entrySet()) {
			if(skipParams.contains(p.getKey())) continue;
			try {
				setParam(object, p.getKey(), p.getValue());
			} catch (Exception e) {
				LOG.error(e.getMessage(), e);
			}
		}
	}

	private static void setParam(Object plugin, String paramName, String paramValue)
			throws IllegalArgumentException, IllegalAccessException, InvocationTargetException {
		
		// For example, "timeout" becomes "setTimeout". An empty name throws here.
		String setter = "set" + paramName.substring(0,1).toUpperCase() + paramName.substring(1);
		Class<?> objectClass = plugin.getClass();
		// Only public methods, inherited ones included, are searched, and the first method with
		// the name is used, whatever its parameters.
		Method methodSetter = getMethod(objectClass, setter);
		if(methodSetter == null) {
			LOG.warn("Method {}  in class {} not found", setter, objectClass.getName());
			return;
		}
		
		// Parameter types not listed below are skipped without any message.
		Class<?> paramType = methodSetter.getParameterTypes()[0];
		if(paramType == String.class) {
			methodSetter.invoke(plugin, paramValue);
		} else if(paramType == Boolean.class || paramType == boolean.class) {
			methodSetter.invoke(plugin, Boolean.valueOf(paramValue));
		} else if(paramType == Integer.class || paramType == int.class) {
			// Non-numeric text throws NumberFormatException, which reaches the caller.
			methodSetter.invoke(plugin, Integer.valueOf(paramValue));
		} else if(paramType == Long.class || paramType == long.class) {
			methodSetter.invoke(plugin, Long.valueOf(paramValue));
		} else if(paramType == Double.class || paramType == double.class) {
			methodSetter.invoke(plugin, Double.valueOf(paramValue));
		} else if(paramType == Float.class || paramType == float.class) {
			methodSetter.invoke(plugin, Float.valueOf(paramValue));
		} else if(paramType == BigDecimal.class) {
			// The text is parsed as a double first, so "12.50" becomes 12.5 with scale 1.
			methodSetter.invoke(plugin, BigDecimal.valueOf(Double.parseDouble(paramValue)));
		}
	}
	
	private static Method getMethod(Class<?> objectClass, String methodName) {
		for (Method method : objectClass.getMethods()) {
			if(method.getName().equals(methodName)) {
				return method; 
			}
		}
		return null;
	}
	
	public void setParameter(String providerName, String parameter, String value) {
		// Throws NullPointerException for a provider with no config. The change only affects later
		// loadPlugin calls.
		configXmls.get(providerName).put(parameter, value);
	}
}
