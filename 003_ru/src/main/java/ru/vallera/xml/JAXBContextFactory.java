/*
 * Keeps JAXBContext instances in two static caches, one keyed by package name and one by class.
 * Each context is built at most once through double-checked locking on the factory class and is
 * kept for the life of the JVM. The unmarshal helpers read a String or a File with the class-keyed
 * context and unwrap a JAXBElement root. prettyFormat re-indents XML text by four spaces.
 */
package ru.vallera.xml;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.Reader;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBElement;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Marshaller;
import javax.xml.bind.Unmarshaller;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Source;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

public final class JAXBContextFactory {

    private static Map<String, JAXBContext> packageContexts = new ConcurrentHashMap<>();
    private static Map<Class, JAXBContext> classContexts = new ConcurrentHashMap<>();

    /**
     * The first lookup runs without a lock. The second, under the lock, stops two threads that
     * both saw null from each building a context. Both getContext methods share the same lock.
     */
    public static JAXBContext getContext(String packageName) throws JAXBException {
        JAXBContext context = packageContexts.get(packageName);
        if ( context == null ) {
            synchronized (JAXBContextFactory.class) {
                context = packageContexts.get(packageName);
                if ( context == null) {
                    // Needs an ObjectFactory or jaxb.index in the named package, otherwise
                    // JAXBException is thrown and nothing is cached.
                    context = JAXBContext.newInstance(packageName);
                    packageContexts.put(packageName, context);
                }
            }
        }
        return context;
    }

    public static JAXBContext getContext(Class cl) throws JAXBException {
        JAXBContext context = classContexts.get(cl);
        if ( context == null ) {
            synchronized (JAXBContextFactory.class) {
                context = classContexts.get(cl);
                if ( context == null) {
                    // A context from a class covers that class and the classes statically
                    // reachable from it.
                    context = JAXBContext.newInstance(cl);
                    classContexts.put(cl, context);
                }
            }
        }
        return context;
    }

    public static <T> T unmarshal(Class<T> clazz, String xml) throws JAXBException {
        JAXBContext context = getContext(clazz);

        Marshaller marshallerObj = context.createMarshaller();
        marshallerObj.setProperty(Marshaller.JAXB_FORMATTED_OUTPUT, true);
        Unmarshaller unmarshaller = context.createUnmarshaller();
        Reader reader = new StringReader(xml);
        Object result = unmarshaller.unmarshal(reader);
        // The root comes back as a JAXBElement when its element is declared through
        // @XmlElementDecl rather than @XmlRootElement, so the value is unwrapped. A result of
        // another type fails with ClassCastException only where the caller assigns it.
        if ( result instanceof JAXBElement ) {
            return (T) ((JAXBElement) result).getValue();
        }
        return (T) result;
    }

    public static <T> T unmarshal(Class<T> clazz, File xml) throws JAXBException, FileNotFoundException {
        JAXBContext context = getContext(clazz);

        Marshaller marshallerObj = context.createMarshaller();
        marshallerObj.setProperty(Marshaller.JAXB_FORMATTED_OUTPUT, true);
        Unmarshaller unmarshaller = context.createUnmarshaller();
        // A missing file throws FileNotFoundException before any parsing starts.
        Object result = unmarshaller.unmarshal(new FileInputStream( xml ));
        if ( result instanceof JAXBElement ) {
            return (T) ((JAXBElement) result).getValue();
        }
        return (T) result;

    }

    public static String prettyFormat(String input) {
        try {
            Source xmlInput = new StreamSource(new StringReader(input));
            StringWriter stringWriter = new StringWriter();
            StreamResult xmlOutput = new StreamResult(stringWriter);
            TransformerFactory transformerFactory = TransformerFactory.newInstance();
            // "indent-number" is specific to the TransformerFactory implementation. One that does
            // not know it throws IllegalArgumentException, which the catch below rethrows.
            transformerFactory.setAttribute("indent-number", 4);
            Transformer transformer = transformerFactory.newTransformer();
            // Indentation is added only when INDENT is "yes"; otherwise the output keeps the
            // input's layout.
            transformer.setOutputProperty(OutputKeys.INDENT, "yes");
            transformer.transform(xmlInput, xmlOutput);
            return xmlOutput.getWriter().toString();
        } catch (Exception e) {
            // Malformed XML and configuration errors both come out as an unchecked
            // RuntimeException.
            throw new RuntimeException(e);
        }
    }

}
