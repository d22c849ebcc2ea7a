/*
 * Loads a module config XML file into a DOM, gives a ModuleConfig view over its root element and
 * writes the DOM back. ModuleConfig wraps the root's property children in Property objects and
 * removes or appends them in the same document. Edits made through these views are therefore
 * written by save. Parse and save failures reach the caller as IOException.
 */
package ru.vallera.cash.settings;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

import ru.vallera.cash.settings.PropertyDocument.Property;

/**
 * A module or plugin config file (config/modules/*-config.xml, config/plugins/*-config.xml):
 * {@code <moduleConfig>} holding {@code <property key="..." value="..."/>} elements.
 */
public class ModuleConfigDocument {

	private static final String PROPERTY = "property";

	private final Document document;

	private ModuleConfigDocument(Document document) {
		this.document = document;
	}

	public static final class Factory {

		private Factory() {
		}

		public static ModuleConfigDocument parse(File file) throws IOException {
			try {
				DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
				// With DOCTYPE declarations rejected, a file that contains one fails to parse.
				factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
				return new ModuleConfigDocument(factory.newDocumentBuilder().parse(file));
			} catch (IOException e) {
				// I/O errors pass through unchanged. Parser and configuration errors are wrapped
				// with the file name.
				throw e;
			} catch (Exception e) {
				throw new IOException("Wrong config file " + file, e);
			}
		}
	}

	public ModuleConfig getModuleConfig() {
		return new ModuleConfig(document.getDocumentElement());
	}

	public void save(File file) throws IOException {
		try {
			Transformer transformer = TransformerFactory.newInstance().newTransformer();
			transformer.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
			transformer.transform(new DOMSource(document), new StreamResult(file));
		} catch (Exception e) {
			throw new IOException("Can't save config file " + file, e);
		}
	}

	public static class ModuleConfig {

		private final Element root;

		ModuleConfig(Element root) {
			this.root = root;
		}

		private List<Element> elements() {
			List<Element> result = new ArrayList<>();
			// Only direct children named property are counted. Text, comments and other elements
			// are skipped, so indices here match getPropertyArray.
			for (Node n = root.getFirstChild(); n != null; n = n.getNextSibling()) {
				if (n instanceof Element && PROPERTY.equals(n.getNodeName())) {
					result.add((Element) n);
				}
			}
			return result;
		}

		public Property[] getPropertyArray() {
			return elements().stream().map(Property::new).toArray(Property[]::new);
		}

		public void removeProperty(int i) {
			// i counts in the same order as getPropertyArray. An index out of range throws
			// IndexOutOfBoundsException.
			root.removeChild(elements().get(i));
		}

		public Property addNewProperty() {
			// The new element is appended last and has no attributes until they are set through
			// the returned Property.
			return new Property((Element) root.appendChild(root.getOwnerDocument().createElement(PROPERTY)));
		}
	}
}
