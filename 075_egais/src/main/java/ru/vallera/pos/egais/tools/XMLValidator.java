/*
 * Checks XML strings against the XSD schemas in the classpath folder xsd_schemas, which are
 * compiled once when the enum singleton INSTANCE is first initialised. All .xsd files there are
 * combined into one Schema backing a single shared Validator, and validate returns true when the
 * string conforms and false on any exception.
 */
package ru.vallera.pos.egais.tools;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.net.URL;
import java.util.stream.Stream;

import javax.xml.XMLConstants;
import javax.xml.transform.stream.StreamSource;
import javax.xml.validation.Schema;
import javax.xml.validation.SchemaFactory;
import javax.xml.validation.Validator;

import org.apache.commons.io.FilenameUtils;

public enum XMLValidator {

    INSTANCE;

    private Validator validator;

    XMLValidator() {
        try {
            ClassLoader classLoader = getClass().getClassLoader();
            URL resources = classLoader.getResource("xsd_schemas");

            if (resources == null) {
                throw new Exception("Resource folder xsd_schemas not found");
            }

            // listFiles returns null when the path is not a readable directory, and otherwise
            // keeps only names with the xsd extension.
            File[] files = new File(resources.getPath())
                    .listFiles((dir, name) -> FilenameUtils.isExtension(name, "xsd"));

            if (files == null) {
                throw new Exception("Resource folder xsd_schemas is empty");
            }

            SchemaFactory schemaFactory = SchemaFactory.newInstance("http://www.w3.org/2001/XMLSchema");

            StreamSource[] xsdSchemas = Stream.of(files)
                    .map(StreamSource::new)
                    .toArray(StreamSource[]::new);
            Schema schema = schemaFactory.newSchema(xsdSchemas);

            validator = schema.newValidator();
            // validated documents must not pull in external DTDs
            validator.setProperty(XMLConstants.ACCESS_EXTERNAL_DTD, "");
        } catch (Exception e) {
            // If setup fails, validator stays null, so every later validate call throws internally
            // and returns false.
            e.printStackTrace();
        }
    }

    public boolean validate(String xml) {
        try {
            // getBytes encodes the string with the platform default charset.
            validator.validate(new StreamSource(new ByteArrayInputStream(xml.getBytes())));
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }
}
