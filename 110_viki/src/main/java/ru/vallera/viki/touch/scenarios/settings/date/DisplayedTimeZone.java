/*
 * Wraps a ZoneId with a localized description and supplies the list of zones offered to the user.
 * The list is read from config/timezone-list.xml, one entry per timezone element's javaid
 * attribute, and kept in a static field for later calls. Entries that fail to build are logged and
 * skipped. Lookups by ZoneId search that list and fall back to Europe/Moscow, and format renders
 * the match as its description plus the current GMT offset.
 */
package ru.vallera.viki.touch.scenarios.settings.date;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import ru.vallera.viki.lang.VikiLang;

public class DisplayedTimeZone {
	private static final Logger log = LoggerFactory.getLogger(DisplayedTimeZone.class);
	private static final Path TIME_ZONES_PATH = Paths.get("config", "timezone-list.xml");
	/**
	 * The pattern ZZZZ prints the localized offset form, for example GMT+03:00 for Moscow.
	 */
	private static final DateTimeFormatter timeZoneFormatter = DateTimeFormatter.ofPattern("ZZZZ");
	private ZoneId zoneId;
	private String description;
	private static ArrayList<DisplayedTimeZone> availableTimeZones;
	/**
	 * Result of lookups that find no matching entry.
	 */
	private static final DisplayedTimeZone DEFAULT = new DisplayedTimeZone("Europe/Moscow");

	public DisplayedTimeZone(String stringZoneId) {
		// ZoneId.of throws for an unknown or malformed id, so construction fails.
		zoneId = ZoneId.of(stringZoneId);
		// The description is looked up under a key made of a fixed prefix followed by the zone id.
		description = VikiLang.getString("Settings.DateAndTime.TimeZone." + stringZoneId);
	}

	public static ArrayList<DisplayedTimeZone> getAvailableTimeZones() {
		// After the first call has set the field, later calls return that same list without
		// reading the file again.
		if (availableTimeZones != null) {
			return availableTimeZones;
		}

		availableTimeZones = new ArrayList<>();

		try {
			Document dom;
			DocumentBuilderFactory documentBuilderFactory = DocumentBuilderFactory.newInstance();
			// the time zone list needs no external entities or DTDs
			documentBuilderFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			documentBuilderFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			documentBuilderFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			documentBuilderFactory.setExpandEntityReferences(false);
			DocumentBuilder documentBuilder = documentBuilderFactory.newDocumentBuilder();
			dom = documentBuilder.parse(TIME_ZONES_PATH.toFile());
			// getElementsByTagName collects timezone elements at any depth, in document order, so
			// the list keeps the file's order.
			NodeList timezones = dom.getDocumentElement().getElementsByTagName("timezone");
			if (timezones != null && timezones.getLength() > 0) {
				for (int i = 0; i < timezones.getLength(); i++) {
					Element timezone = (Element) timezones.item(i);
					try {
						// A bad id skips only this entry, and the loop continues with the rest.
						availableTimeZones.add(new DisplayedTimeZone(timezone.getAttribute("javaid")));
					} catch (Exception e) {
						log.warn("Unable to parse time zone", e);
					}
				}
			}
			return availableTimeZones;
		} catch (Exception e) {
			log.warn("Unable to load available time zones", e);
			// A read or parse failure gives the caller an empty list.
			return new ArrayList<>();
		}

	}

	public static DisplayedTimeZone getTimeZone(ZonedDateTime zoneDateTime) {
		return getTimeZone(zoneDateTime.getZone());
	}

	public static DisplayedTimeZone getTimeZone(ZoneId zoneId) {
		// Linear search by ZoneId equality; a zone not present in the file maps to DEFAULT, so the
		// Moscow text is shown for it.
		return getAvailableTimeZones().stream().filter(tz -> tz.getZoneId().equals(zoneId)).findAny().orElse(DEFAULT);
	}

	public ZoneId getZoneId() {
		return zoneId;
	}

	public String getDescription() {
		return description;
	}

	@Override
	public String toString() {
		// For example, a description followed by ", GMT+03:00".
		return getDescription() + ", " + getTimeZoneAsGMTOffset();
	}

	public String getTimeZoneAsGMTOffset() {
		// The offset is computed for the current instant, so zones with daylight saving show the
		// offset in effect right now.
		return ZonedDateTime.now(zoneId).format(timeZoneFormatter);
	}

	public static String format(ZoneId zoneId) {
		// Any zone is accepted; zones missing from the list are rendered through DEFAULT.
		return getTimeZone(zoneId).toString();
	}
}
