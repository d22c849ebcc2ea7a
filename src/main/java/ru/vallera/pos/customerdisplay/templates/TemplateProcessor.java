package ru.vallera.pos.customerdisplay.templates;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Screens of a text customer display, read from an XML file on the class path:
 * <pre>
 * &lt;templates&gt;
 *   &lt;template name="addPositionEnd"&gt;
 *     &lt;line left="${productname}"/&gt;
 *     &lt;line left="${productqnty}" right="${positionsumm}"/&gt;
 *   &lt;/template&gt;
 * &lt;/templates&gt;
 * </pre>
 * A line shows its left text at the start and its right text at the end of the row; ${key} is
 * replaced by the event value of that key (nothing when the event has none). A line longer than
 * the row is cut, the left text giving way to the right one.
 */
public class TemplateProcessor {

	private static final Logger log = LoggerFactory.getLogger(TemplateProcessor.class);
	private static final Pattern KEY = Pattern.compile("\\$\\{(\\w+)}");

	private final Map<String, List<String[]>> templates = new HashMap<>();

	public TemplateProcessor(String resource) {
		try (InputStream in = TemplateProcessor.class.getClassLoader().getResourceAsStream(resource)) {
			if (in == null) {
				log.error("Customer display templates {} not found", resource);
				return;
			}
			NodeList nodes = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in).getElementsByTagName("template");
			for (int i = 0; i < nodes.getLength(); i++) {
				Element template = (Element) nodes.item(i);
				List<String[]> lines = new ArrayList<>();
				NodeList lineNodes = template.getElementsByTagName("line");
				for (int j = 0; j < lineNodes.getLength(); j++) {
					Element line = (Element) lineNodes.item(j);
					lines.add(new String[] {line.getAttribute("left"), line.getAttribute("right")});
				}
				templates.put(template.getAttribute("name"), lines);
			}
		} catch (Exception e) {
			log.error("Can't read customer display templates {}", resource, e);
		}
	}

	/**
	 * The rows of the named screen for the event values, each at most width characters; no rows
	 * for an unknown screen.
	 */
	public List<String> processTemplate(String name, Map<String, Object> values, int width) {
		List<String> result = new ArrayList<>();
		for (String[] line : templates.getOrDefault(name, Collections.emptyList())) {
			String right = StringUtils.left(fill(line[1], values), width);
			String left = StringUtils.left(fill(line[0], values), width - right.length() - (right.isEmpty() ? 0 : 1));
			result.add(right.isEmpty() ? left : left + StringUtils.leftPad(right, width - left.length()));
		}
		return result;
	}

	private static String fill(String text, Map<String, Object> values) {
		Matcher m = KEY.matcher(text);
		StringBuilder sb = new StringBuilder();
		while (m.find()) {
			Object value = values != null ? values.get(m.group(1)) : null;
			m.appendReplacement(sb, Matcher.quoteReplacement(value != null ? value.toString() : ""));
		}
		return m.appendTail(sb).toString();
	}
}
