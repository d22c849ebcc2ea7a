/*
 * Parses the UTM status page HTML into a map of status items keyed by StatusElementType, and keeps
 * the UTM version, the FSRAR id and the earliest certificate end date. The constructor first reads
 * the FSRAR id from certificate text when that text is given. It then takes the home tab from the
 * first page, or from the second page if the first has none. If the tab holds info-line rows it
 * goes to the row parser; otherwise it goes to the parser for the older layout of headings and pre
 * blocks. Both parsers fill the same map and fields, and the getters only read them.
 */
package ru.vallera.pos.egais;

import static org.apache.commons.lang3.StringUtils.contains;
import static org.apache.commons.lang3.StringUtils.containsIgnoreCase;
import static org.apache.commons.lang3.StringUtils.endsWithIgnoreCase;
import static org.apache.commons.lang3.StringUtils.equalsIgnoreCase;
import static org.apache.commons.lang3.StringUtils.replace;
import static org.apache.commons.lang3.StringUtils.startsWith;
import static org.apache.commons.lang3.StringUtils.startsWithIgnoreCase;
import static org.apache.commons.lang3.StringUtils.substringAfter;
import static org.apache.commons.lang3.StringUtils.substringBefore;
import static org.apache.commons.lang3.StringUtils.substringBeforeLast;
import static org.apache.commons.lang3.StringUtils.substringBetween;
import static org.apache.commons.lang3.StringUtils.trim;
import static ru.vallera.pos.egais.EgaisUtils.getUtmTokenCertificateExpirationType;
import static ru.vallera.pos.settings.SettingsManager.getSettings;
import static ru.vallera.utils.PropertyUtil.parseProperties;

import java.time.LocalDateTime;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.Nullable;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.vallera.pos.settings.EgaisSettings;
import ru.vallera.viki.lang.V;
import ru.cynelin.semver.Version;
import ru.cynelin.utils.formatters.Pattern;
import ru.cynelin.utils.time.Now;

/**
 * Статус УТМ
 */
public class UTMStatus {

	private static final Logger log = LoggerFactory.getLogger(UTMStatus.class);

	/**
	 * Parses the oldest-unsent-document dates, which carry milliseconds. DTE below parses
	 * certificate end dates in getDateTime.
	 */
	private static final DateTimeFormatter DTF = Pattern.YYYYMMDD_HHmmssSSS_Z_dash_colon.formatter();
	private static final DateTimeFormatter DTE = Pattern.YYYYMMDD_HHmmss_Z_dash_colon.formatter();

	/**
	 * Holds one element per type. A later put for the same type replaces the earlier one, so the
	 * last matching block on the page wins.
	 */
	private final Map<StatusElementType, UTMStatusElement> items = new HashMap<>();
	/**
	 * Read once per instance. Only its local-UTM flag, host and port affect the VERSION
	 * description.
	 */
	private final EgaisSettings settings = getSettings(EgaisSettings.class);

	/**
	 * Earliest of the RSA and GOST certificate end dates. It stays null unless both dates were
	 * parsed.
	 */
	private ZonedDateTime expire;
	private String version;
	private String fsrarId;

	/**
	 * htmlNewString is read only when the first page has no element with id home. rsaNew is
	 * consulted only when rsaInfo yields no CN.
	 */
	UTMStatus(String htmlString, String htmlNewString, @Nullable String rsaInfo, @Nullable String rsaNew) throws Exception {
		if (htmlString == null) {
			throw new Exception("Cant'n get UTM data. HTML not exists");
		}

		if (rsaInfo != null) {
			// Takes the Subject block up to Signature Algorithm, splits it on commas into
			// properties and uses the CN entry as the id.
			String fsrarId = parseProperties(substringBetween(rsaInfo, "Subject:", "Signature Algorithm:"), ",").getProperty("CN");
			if (fsrarId == null) {
				fsrarId = parseProperties(substringBetween(rsaNew, "Subject:", "Signature Algorithm:"), ",").getProperty("CN");
			}
			// Called even when both lookups give null, so an FSRAR_ID item exists after this
			// branch. A non-null id set here stops the page parsers from deriving one from the
			// certificate name.
			setFsrarId(fsrarId);
		}

		Element body = Jsoup.parse(htmlString).body();
		Element homeTab = body.getElementById("home");

		// вкладки home нет — разбираем вторую страницу
		if (homeTab == null) {
			body = Jsoup.parse(htmlNewString).body();
			homeTab = body.getElementById("home");
		}

		// info-line rows mark the newer layout. Without them, the home tab's children are walked
		// as headings and pre blocks.
		Elements infoLines = homeTab.getElementsByClass("info-line");
		if (infoLines.size() > 0) {
			parseNewPage(infoLines, body.getElementById("menu1"));
		} else {
			parseOldPage(homeTab.children());
		}
	}


	/**
	 * Walks headings and pre blocks in page order. The unsent-document value sits in the pre block
	 * right after its heading, so a flag carries that link across loop iterations.
	 */
	private void parseOldPage(Elements elements) {
		ZonedDateTime expirePKI = null;
		ZonedDateTime expireGOST = null;
		boolean valueInNextElement = false;

		for (Element element : elements) {
			// Non-breaking spaces become plain spaces before trimming, so the exact-text
			// comparisons below match.
			String text = trim(replace(element.text(),"\u00a0", " "));
			if (startsWith(element.tagName(), "h") &&
				equalsIgnoreCase(text, "Дата самого старого неотправленного розничного документа:")) {
				valueInNextElement = true;
			} else if (equalsIgnoreCase(element.tagName(), "pre")) {
				// Alt text of the first image in the block, used only for the circuit check.
				Element img = element.getElementsByTag("img").first();
				String imgAlt = img != null ? img.attributes().get("alt") : null;

				if (valueInNextElement) {
					valueInNextElement = false;
					boolean hasUnsent = false;
					String description = null;
					if (!equalsIgnoreCase(text, "Отсутствуют неотправленные розничные документы.")) {
						try {
							ZonedDateTime date = ZonedDateTime.parse(text, DTF);
							// Only a date more than one day before now counts as unsent. A newer
							// date or a parse failure leaves the item as SUCCESS with no
							// description.
							hasUnsent = date.compareTo(Now.zonedDateTime().minusDays(1)) < 0;
							if (hasUnsent)
								description = "Дата самого старого неотправленного розничного документа: " +
										date.format(Pattern.DDMMYYYY_HHmm_dots_colon.formatter());
						} catch (Exception e) {
							log.warn("Parsing error '{}'", text, e);
						}
					}

					items.put(StatusElementType.LAST_DOCUMENT_DATE,
							new UTMStatusElement(V.L(hasUnsent ? "Settings.UTM.Status.Unsent.Exists" : "Settings.UTM.Status.Unsent.Absent"),
									description, hasUnsent ? StatusType.WARNING : StatusType.SUCCESS));
				}

				if (startsWith(text, "version")) {
					// The version is the text between version: and changeSet and is stored
					// untrimmed; isNeedUpdateUTM trims it before use.
					version = substringBetween(text, "version:", "changeSet");
					String build = V.L("Settings.UTM.Status.Build", StringUtils.substringAfter(text, "buildNumber:"));
					// A local UTM gets an empty description. A remote one shows host:port followed
					// by the version and build.
					String description = settings.isUseLocalUTM() ? "" :
							settings.getUTMHost() + ":" + settings.getUTMPort() + " " +
									V.L("Settings.UTM.Status.Version", version, build);

					items.put(StatusElementType.VERSION,
							new UTMStatusElement(V.L("Settings.UTM",
									settings.isUseLocalUTM() ? V.L("Settings.UTM.Status.Working") : V.L("Settings.UTM.Status.He.Available")),
									description, StatusType.SUCCESS));
				} else if (startsWith(text,"Проблемы")) {
					items.put(StatusElementType.PROBLEMS,
							new UTMStatusElement(substringBefore(text,":"),
									substringBetween(text,"[", "]"), StatusType.FAIL));
				} else if (startsWith(text,"Используется")) {
					String description = null;
					StatusType statusType = StatusType.SUCCESS;
					// Any alt other than OK, including a block with no image, marks the circuit as
					// FAIL.
					if (!equalsIgnoreCase(imgAlt, "OK")) {
						description = "Сертификат не соответствует контуру";
						statusType = StatusType.FAIL;
					}
					items.put(StatusElementType.CIRCUIT,
							new UTMStatusElement(substringBefore(text, ". "),
									description, statusType));

				} else if (startsWith(text,"PKI:")) {
					// Both dates end at the marker " +". The certificate counts as available only
					// when both markers are found.
					String from = substringBetween(text," действителен с ", " +");
					String to = substringBetween(text," по ", " +");
					boolean available = from != null && to != null;

					if (available)
						expirePKI = getDateTime(text);

					String tempStr = substringBetween(text, "PKI: ", " ");

					// Example: a first word of FSRAR-RSA-123_45_6 gives the id 123_45, because
					// only the part after the last underscore is cut off.
					if (fsrarId == null)
						setFsrarId(substringBeforeLast(substringAfter(tempStr, "FSRAR-RSA-"), "_"));

					items.put(StatusElementType.CERTIFICATE_RSA,
							new UTMStatusElement(V.L("Settings.UTM.Status.Certificate.PKI",
									available ? tempStr : V.L("Settings.UTM.Status.He.Unavailable")),
									available ? formatRange(from, to) : "",
									available ? getUtmTokenCertificateExpirationType(Now.zonedDateTime(), expirePKI) : StatusType.FAIL));

				} else if (startsWith(text,"ГОСТ:")) {
					String from = substringBetween(text," действителен с ", " +");
					String to = substringBetween(text," по ", " +");
					boolean available  = from != null && to != null;

					if (available)
						expireGOST = getDateTime(text);

					items.put(StatusElementType.CERTIFICATE_GOST,
							new UTMStatusElement(
									V.L("Settings.UTM.Status.Certificate.GOST",
											available ? StringUtils.substringBetween(text,"ГОСТ: ", " ") : V.L("Settings.UTM.Status.He.Unavailable")),
									available ? formatRange(from, to) : "",
									available ? getUtmTokenCertificateExpirationType(Now.zonedDateTime(), expireGOST) : StatusType.FAIL));
				}
			}
		}

		// Both end dates must be known. If either certificate is missing or its end date fails to
		// parse, expire stays null.
		expire = getMinDate(expireGOST, expirePKI);
	}

	/**
	 * Each row holds its value in a col-md-8 cell and an icon that sets its status. The label is
	 * the row text before the value. Rows are handled in page order, which matters for BuildNumber
	 * and for the RSA problem flag.
	 */
	private void parseNewPage(Elements elements, Element certificateTab) {
		ZonedDateTime expirePKI = null;
		ZonedDateTime expireGOST = null;
		boolean rsaProblem = false;

		for (Element line : elements) {
			String value = line.getElementsByClass("col-md-8").first().text();
			String text = trim(substringBefore(line.text(), value));
			StatusType status = StatusType.of(line.getElementsByClass("glyphicon").first());

			if (equalsIgnoreCase(text, "Версия ПО")) {
				version = value;
				String description = (settings.isUseLocalUTM() ? "" : settings.getUTMHost() + ":" + settings.getUTMPort() + " ") +
					V.L("Settings.UTM.Status.Version", version, "");

				items.put(StatusElementType.VERSION,
					new UTMStatusElement(V.L("Settings.UTM",
						settings.isUseLocalUTM() ? V.L("Settings.UTM.Status.Working") : V.L("Settings.UTM.Status.He.Available")),
						description, StatusType.SUCCESS));

			}

			// Appends to the VERSION description only if the Версия ПО row came earlier; otherwise
			// the build number is dropped.
			if (equalsIgnoreCase(text, "BuildNumber")) {
				UTMStatusElement item = items.get(StatusElementType.VERSION);
				if (item != null) {
					item.setDescription(item.getDescription() + "+" + value);
				}
			} else if (startsWith(text,"Проблемы")) {
				// A problem row that mentions RSA forces the RSA certificate item to FAIL, but
				// only for a certificate row that comes after it.
				rsaProblem = contains(text, "RSA");
				items.put(StatusElementType.PROBLEMS, new UTMStatusElement(text, value, status));
			} else if (endsWithIgnoreCase(text,"контур")) {
				items.put(StatusElementType.CIRCUIT,
					new UTMStatusElement(text, value, status));
			} else if (endsWithIgnoreCase(text,"Статус лицензии")) {
				// A licence value ending in не действует becomes a WARNING with a fixed note. Any
				// other value is SUCCESS.
				if (endsWithIgnoreCase(value,"не действует")) {
					items.put(StatusElementType.LICENSE,
						new UTMStatusElement(value, "Чеки не отправляются. Актуально при продаже акцизного алкоголя", StatusType.WARNING));
				} else {
					items.put(StatusElementType.LICENSE,
						new UTMStatusElement(value, "", StatusType.SUCCESS));
				}
			} else if (equalsIgnoreCase(text, "Неотправленные чеки")) {
				if (startsWithIgnoreCase(value, "Чеки не отправлялись с ")) {
					// This layout has no one-day threshold and no catch. Any such date becomes a
					// WARNING, and a parse failure leaves the constructor as an exception.
					ZonedDateTime date = ZonedDateTime.parse(substringAfter(value, "Чеки не отправлялись с "), DTF);

					text = V.L("Settings.UTM.Status.Unsent.Exists");
					value = "Дата самого старого неотправленного розничного документа: " +
							date.format(Pattern.DDMMYYYY_HHmm_dots_colon.formatter());

					status = StatusType.WARNING;
				} else {
					text = V.L("Settings.UTM.Status.Unsent.Absent");
					value = "";

					status = StatusType.SUCCESS;
				}
				items.put(StatusElementType.LAST_DOCUMENT_DATE,
					new UTMStatusElement(text, value, status));
			} else if (equalsIgnoreCase(text, "Сертификат RSA")) {
				String from = substringBetween(value,"Действителен с ", " +");
				String to = substringBetween(value," по ", " +");
				boolean available  = from != null && to != null;

				if (available)
					expirePKI = getDateTime(value);

				// The certificate name comes from the element with id RSA on the certificate tab,
				// taken after the RSA prefix.
				String tempStr = substringAfter(certificateTab.getElementById("RSA").text(), "RSA ");

				if (fsrarId == null)
					setFsrarId(substringBeforeLast(substringAfter(tempStr, "FSRAR-RSA-"), "_"));

				items.put(StatusElementType.CERTIFICATE_RSA,
						new UTMStatusElement(V.L("Settings.UTM.Status.Certificate.PKI",
												available ? tempStr : V.L("Settings.UTM.Status.He.Unavailable")),
									available ? formatRange(from, to) : "",
									available && !rsaProblem ? getUtmTokenCertificateExpirationType(Now.zonedDateTime(), expirePKI) : StatusType.FAIL));
			} else if (equalsIgnoreCase(text, "Сертификат ГОСТ")) {
				// The name is read before availability is checked, so the certificate tab must
				// contain a GOST element whenever this row appears.
				String tempStr = substringAfter(certificateTab.getElementById("GOST").text(), "ГОСТ ");
				String from = substringBetween(value,"Действителен с ", " +");
				String to = substringBetween(value," по ", " +");
				boolean available  = from != null && to != null;

				if (available)
					expireGOST = getDateTime(value);

				items.put(StatusElementType.CERTIFICATE_GOST,
						new UTMStatusElement(
							V.L("Settings.UTM.Status.Certificate.GOST",
								available ? tempStr : V.L("Settings.UTM.Status.He.Unavailable")),
							available ? formatRange(from, to) : "",
							available ? getUtmTokenCertificateExpirationType(Now.zonedDateTime(), expireGOST) : StatusType.FAIL));
			}
		}

		expire = getMinDate(expireGOST, expirePKI);
	}

	/**
	 * Reformats the start and end date-times from the page pattern to the display pattern. A blank
	 * bound prints as empty, and a bound in any other format throws.
	 */
	private String formatRange(String from, String to) {
		return String.format("Действителен c %s по %s",
				StringUtils.isBlank(from) ? "" :
					LocalDateTime.parse(from, Pattern.YYYYMMDD_HHmmss_dash_colon.formatter())
						.format(Pattern.DDMMYYYY_HHmm_dots_colon.formatter()),
					StringUtils.isBlank(to) ? "" :
						LocalDateTime.parse(to, Pattern.YYYYMMDD_HHmmss_dash_colon.formatter())
							.format(Pattern.DDMMYYYY_HHmm_dots_colon.formatter()));
	}

	private ZonedDateTime getDateTime(final String value) {
		try {
			// Unlike formatRange's bounds, which stop at " +", this slice runs from " по " to the
			// last " -" and is parsed with DTE. Any failure gives null.
			return ZonedDateTime.parse(substringBeforeLast(substringAfter(value, " по "), " -"), DTE);
		} catch (Exception ignored) {
			return null;
		}
	}

	private ZonedDateTime getMinDate(ZonedDateTime date1, ZonedDateTime date2) {
		// Example: a known RSA end date with no GOST end date gives null, not the RSA date.
		if (date1 == null || date2 == null) {
			return null;
		}

		return date1.isBefore(date2) ? date1 : date2;
	}

	@Override
	public String toString() {
		return String.format("UTMStatus: %s", items);
	}

	public UTMStatusElement getElement(final StatusElementType id) {
		return items.get(id);
	}

	public String getUTMVersion() {
		return version;
	}

	/**
	 * True when the UTM reports a version (e.g. "4.1.0 ", "4.2.0-2652") older than EgaisSettings.VERSION_EXPECTED;
	 * a missing or unreadable version asks for nothing.
	 */
	public boolean isNeedUpdateUTM() {
		try {
			// The version is cut at its first space, and only major, minor and patch take part in
			// the comparison, so a build suffix never changes the result.
			Version v = Version.of(substringBefore(trim(version), " "));
			return Version.of(v.getMajor(), v.getMinor(), v.getPatch()).lt(EgaisSettings.VERSION_EXPECTED);
		} catch (IllegalArgumentException e) {
			return false;
		}
	}

	String getFsrarId() {
		return fsrarId;
	}

	/**
	 * Every id change also rewrites the FSRAR_ID item, so the map and the field stay in step.
	 */
	private void setFsrarId(String fsrarId) {
		this.fsrarId = fsrarId;
		items.put(StatusElementType.FSRAR_ID, new UTMStatusElement(V.L("Settings.UTM.Status.FSRARID", this.fsrarId)));
	}

	ZonedDateTime getExpire() {
		return expire;
	}

	/**
	 * Matches against the CIRCUIT caption. On the old page that is the text before ". ", and on
	 * the new page it is the row label.
	 */
	boolean isTestCircuit() {
		UTMStatusElement element = getElement(StatusElementType.CIRCUIT);
		return element != null && containsIgnoreCase(element.getCaption(), "тестовый контур");
	}
}
