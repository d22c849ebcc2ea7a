package ru.cynelin.internet.utils;

import java.io.StringReader;
import java.io.StringWriter;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Marshaller;
import javax.xml.transform.stream.StreamSource;

/**
 * XML of the WebMoney requests and answers through JAXB (one context per class).
 */
public final class JAXBUtils {

	private static final Map<Class<?>, JAXBContext> CONTEXTS = new ConcurrentHashMap<>();

	private JAXBUtils() {
	}

	public static String marshal(Object object) throws JAXBException {
		Marshaller marshaller = context(object.getClass()).createMarshaller();
		marshaller.setProperty(Marshaller.JAXB_ENCODING, "UTF-8");
		StringWriter writer = new StringWriter();
		marshaller.marshal(object, writer);
		return writer.toString();
	}

	public static <T> T unmarshal(Class<T> type, String xml) throws JAXBException {
		return context(type).createUnmarshaller().unmarshal(new StreamSource(new StringReader(xml)), type).getValue();
	}

	private static JAXBContext context(Class<?> type) throws JAXBException {
		JAXBContext context = CONTEXTS.get(type);
		if (context == null) {
			// the JAXB implementation is looked up through the thread's class loader: use the one
			// that loaded the program, whatever thread asks
			Thread thread = Thread.currentThread();
			ClassLoader loader = thread.getContextClassLoader();
			thread.setContextClassLoader(JAXBUtils.class.getClassLoader());
			try {
				context = JAXBContext.newInstance(type);
			} finally {
				thread.setContextClassLoader(loader);
			}
			CONTEXTS.put(type, context);
		}
		return context;
	}
}
