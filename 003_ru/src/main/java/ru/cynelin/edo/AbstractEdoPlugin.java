/*
 * Converts between JAXB-bound objects and XML for EDO plugins. One Unmarshaller and one Marshaller
 * are cached per class in concurrent maps. Each is built from a JAXBContext covering the whole
 * package of that class. Byte input is parsed as cp1251 and string input has its BOM removed
 * first. marshall writes formatted windows-1251 bytes. Every read goes through a StAX reader made
 * by a factory with external entities switched off.
 */
package ru.cynelin.edo;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.StringReader;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Marshaller;
import javax.xml.bind.Unmarshaller;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamReader;

import ru.vallera.utils.XMLUtils;

public abstract class AbstractEdoPlugin implements EdoPlugin {

    private final Map<Class<?>, Unmarshaller> unmarshallers = new ConcurrentHashMap<>();
    private final Map<Class<?>, Marshaller> marshallers = new ConcurrentHashMap<>();

    private Unmarshaller getUnmarshaller(Class<?> clazz) throws EdoException {
        // If building fails, the EdoException leaves computeIfAbsent, nothing is stored for the
        // class, and the next call tries again.
        return unmarshallers.computeIfAbsent(clazz, c -> {
            try {
                // A context made from a package name needs that package to hold an ObjectFactory
                // or a jaxb.index listing, which is a JAXB rule.
                return JAXBContext.newInstance(c.getPackage().getName()).createUnmarshaller();
            } catch (JAXBException e) {
                throw new EdoException(e);
            }
        });
    }

    private Marshaller getMarshaller(Class<?> clazz) throws EdoException {
        return marshallers.computeIfAbsent(clazz, c -> {
            try {
                Marshaller marshaller = JAXBContext.newInstance(c.getPackage().getName()).createMarshaller();
                marshaller.setProperty(Marshaller.JAXB_FORMATTED_OUTPUT, Boolean.TRUE);
                // Output bytes use the same Cyrillic code page that the byte[] form of unmarshall
                // assumes on input.
                marshaller.setProperty(Marshaller.JAXB_ENCODING, "windows-1251");
                return marshaller;
            } catch (JAXBException e) {
                throw new EdoException(e);
            }
        });
    }

    // Incoming documents must not pull in external entities
    private static XMLInputFactory createInputFactory() {
        XMLInputFactory factory = XMLInputFactory.newInstance();
        factory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, Boolean.FALSE);
        return factory;
    }

    protected <T> T unmarshall(Class<T> clazz, byte[] content) throws Exception {
        XMLStreamReader xmlr = null;
        try {
            // The encoding is passed explicitly, so the bytes are decoded as cp1251.
            xmlr = createInputFactory().createXMLStreamReader(new ByteArrayInputStream(content), "cp1251");
            // Unmarshalling against a declared type binds the root element to clazz even without
            // @XmlRootElement, and getValue unwraps the resulting JAXBElement.
            return getUnmarshaller(clazz).unmarshal(xmlr, clazz).getValue();
        } finally {
            // Closing a StAX reader does not close its source; here the source is an in-memory
            // stream.
            if (xmlr != null) {
                xmlr.close();
            }
        }
    }


    protected <T> T unmarshall(Class<T> clazz, String content) throws Exception {
        XMLStreamReader xmlr = null;
        // The BOM is stripped before parsing because a leading BOM character in a String would
        // come before the XML declaration. The StringReader itself is closed by
        // try-with-resources.
        try (StringReader sr = new StringReader(XMLUtils.removeBOM(content))) {
            xmlr = createInputFactory().createXMLStreamReader(sr);
            return getUnmarshaller(clazz).unmarshal(xmlr, clazz).getValue();
        } finally {
            if (xmlr != null) {
                xmlr.close();
            }
        }
    }

    protected <T> byte[] marshall(T object) throws Exception {
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        // The marshaller is picked by the runtime class of the object, so a subclass gets a
        // context built from its own package.
        getMarshaller(object.getClass()).marshal(object, stream);
        return stream.toByteArray();
    }


}
