/*
 * Holds one fiscal data operator's connection record: display name, INN, server host and port,
 * receipt check URL, an optional sender e-mail and an optional marking check service host and
 * port. A provider's id is either given directly or worked out from its host. Three known hosts
 * map to fixed ids, and any other host is looked up among the providers kept in settings, falling
 * back to the custom id. The static factory `of` instead picks a provider by INN when no host is
 * given.
 */
package ru.vallera.pos.ofd;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;
import java.util.LinkedList;
import java.util.List;
import java.util.Objects;

import org.apache.commons.lang3.StringUtils;

import ru.vallera.pos.settings.OfdProviderSettings;
import ru.vallera.pos.settings.SettingsManager;
import ru.vallera.viki.lang.V;

/**
 * Getter detection is switched off so Jackson takes properties from the annotated fields and their
 * snake_case names, and methods such as isValid, isNull or getVisibleName do not become JSON
 * properties.
 */
@JsonAutoDetect(getterVisibility=JsonAutoDetect.Visibility.NONE, isGetterVisibility=JsonAutoDetect.Visibility.NONE)
public class OfdProvider implements Serializable {
	private static final long serialVersionUID = -1000L;
	private static final String CUSTOM_PROVIDER_ID = "custom";
	public static final String KABINET_PROVIDER_ID = "kabinet";
	public static final String CYNELIN_PROVIDER_ID = "cynelin";
	private static final String TAXCOM_TEST_ID = "taxcom_test";
	private static final String CYNELIN_TEST_ID = "cynelin_test";
	/**
	 * Shared instance with only the custom id set; both lookups return it when nothing in settings
	 * matches.
	 */
	public static final OfdProvider CUSTOM_PROVIDER = new OfdProvider().setId(CUSTOM_PROVIDER_ID);
	public static final OfdProvider TAXCOM_TEST = new OfdProvider(TAXCOM_TEST_ID, 100, "Такском тест", "7704211201", "f1test.taxcom.ru", 7778, "https://receipt.taxcom.ru/");
	public static final OfdProvider CYNELIN_TEST = new OfdProvider(CYNELIN_TEST_ID, 100, "Дримкас тест", "7802870820", "beta-ofd.cynelin.ru", 21101, "https://ofd.cynelin.ru/check/");

	/**
	 * id and order are excluded from JSON, so an instance built by deserialization keeps a null id
	 * and order 0 unless they are set afterwards.
	 */
	@JsonIgnore
	private String id;
	@JsonIgnore
	private int order;
	@JsonProperty("name")
	private String name;

	@JsonProperty("inn")
	private String inn;

	@JsonProperty("server_host")
	private String host;

	@JsonProperty("server_port")
	private int port;
	
	@JsonProperty("check_url")
	private String url;

	/**
	 * These three private fields carry no annotation and getters are hidden, so Jackson does not
	 * pick them up; they are filled only by the ten-argument constructor.
	 */
	private String senderEmail;

	private String oismHost;

	private Integer oismPort;

	public OfdProvider() {}

	/**
	 * The id is derived from the host, which may read the provider list from settings.
	 */
	public OfdProvider(String name, String inn, String host, int port, String url) {
		this(getIdByAddress(host), 0, name, inn, host, port, url);
	}

	public OfdProvider(String id, String name, String inn, String host, int port, String url) {
		this(id, 0, name, inn, host, port, url);
	}
	
	public OfdProvider(String id, int order, String name, String inn, String host, int port, String url) {
		this.id = id;
		this.order = order;
		this.name = name;
		this.inn = inn;
		this.host = host;
		this.port = port;
		this.url = url;
	}

	/**
	 * With the sender e-mail of receipts and the marking check service (OISM) of this OFD.
	 */
	public OfdProvider(String id, int order, String name, String inn, String host, int port, String url, String senderEmail,
			String oismHost, Integer oismPort) {
		this(id, order, name, inn, host, port, url);
		this.senderEmail = senderEmail;
		this.oismHost = oismHost;
		this.oismPort = oismPort;
	}

	public String getSenderEmail() {
		return senderEmail;
	}

	public String getOismHost() {
		return oismHost;
	}

	public Integer getOismPort() {
		return oismPort;
	}

	/**
	 * A blank host (null, empty or whitespace) switches to lookup by INN: the first settings
	 * provider whose INN matches ignoring case is returned, or else the shared CUSTOM_PROVIDER,
	 * and the passed name, port and url are dropped. Otherwise a new instance is built with order
	 * 0.
	 */
	public static OfdProvider of(String name, String inn, String host, int port, String url) {
		return StringUtils.isBlank(host)?
			SettingsManager.getSettings(OfdProviderSettings.class).getAllProviders()
				.filter(p -> StringUtils.equalsIgnoreCase(p.getInn(), inn))
				.findFirst()
				.orElse(CUSTOM_PROVIDER):
				new OfdProvider(getIdByAddress(host),0, name, inn, host, port, url);
	}


	/**
	 * The three fixed hosts resolve without touching settings. For any other value, including
	 * null, the first settings provider whose host matches ignoring case supplies the id, and no
	 * match gives "custom".
	 */
	private static String getIdByAddress(String ofdAddress) {
		if ( StringUtils.equalsIgnoreCase(ofdAddress,"beta-ofd.cynelin.ru") )
			return CYNELIN_TEST_ID;
		if ( StringUtils.equalsIgnoreCase(ofdAddress,"ofd.cynelin.ru") )
			return CYNELIN_PROVIDER_ID;
		if ( StringUtils.equalsIgnoreCase(ofdAddress,"f1test.taxcom.ru") )
			return TAXCOM_TEST_ID;

		return SettingsManager.getSettings(OfdProviderSettings.class).getAllProviders()
				.filter(p -> StringUtils.equalsIgnoreCase(p.getHost(), ofdAddress))
				.findFirst()
				.orElse(CUSTOM_PROVIDER).getId();
	}

	public String getId() {
		return id;
	}

	public OfdProvider setId(String id) {
		this.id = id;
		return this;
	}

	public Integer getOrder() {
		return order;
	}

	public OfdProvider setName(String name) {
		this.name = name;
		return this;
	}

	public String getName() {
		return name;
	}

	public String getInn() {
		return inn;
	}

	public OfdProvider setInn(String inn) {
		this.inn = inn;
		return this;
	}

	public String getHost() {
		return host;
	}

	public void setHost(String host) {
		this.host = host;
	}

	public int getPort() {
		return port;
	}

	public void setPort(int port) {
		this.port = port;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	/**
	 * True when id is null or empty, for example after the no-argument constructor or
	 * deserialization.
	 */
	public boolean isNull(){
		return StringUtils.isEmpty(id);
	}
	
	/**
	 * url and the OISM fields are not required. For example, a provider with every string filled
	 * but port 0 is invalid.
	 */
	public boolean isValid() {
		return  port != 0 && StringUtils.isNotEmpty(id) && StringUtils.isNotEmpty(name) && StringUtils.isNotEmpty(inn) && StringUtils.isNotEmpty(host);
	}

	public boolean isInvalid() {
		return !isValid();
	}

	/**
	 * Returns localized labels in the order name, host, port, INN. id is not checked here, so an
	 * instance with an empty id can be invalid yet yield an empty list.
	 */
	public List<String> getInvalidFields() {
		final List<String> result = new LinkedList<>();
		if(StringUtils.isEmpty(name))
			result.add(V.L("Settings.OFD.Name"));
		if(StringUtils.isEmpty(host))
			result.add(V.L("Settings.OFD.Host"));
		if(port == 0)
			result.add(V.L("Settings.OFD.Port"));
		if(StringUtils.isEmpty(inn))
			result.add(V.L("Settings.OFD.ShortINN"));
		return result;
	}

	public boolean compareById(OfdProvider ofdProvider) {
		return Objects.equals(id, ofdProvider.getId());
	}

	/**
	 * Returns an empty string when there is no id. A non-custom provider shows its stored name. A
	 * custom one gets a localized label, which includes the name when it is not blank.
	 */
	public String getVisibleName(){
		if ( isNull() )
			return "";
		if ( !isCustom() )
			return this.getName();
		if ( StringUtils.isNotBlank(this.getName()) )
			return V.L("Settings.OFD.CustomProviderWithName", this.getName());

		return V.L("Settings.OFD.CustomProvider");
	}

	/**
	 * senderEmail and the OISM fields take no part in equality, and hashCode below uses the same
	 * seven fields.
	 */
	@Override public boolean equals(Object o) {
		if (this == o) return true;
		if ( o == null || getClass() != o.getClass() ) return false;

		OfdProvider that = (OfdProvider) o;

		if ( order != that.order ) return false;
		if ( port != that.port ) return false;
		if ( !Objects.equals(id, that.id) ) return false;
		if ( !Objects.equals(name, that.name) ) return false;
		if ( !Objects.equals(inn, that.inn) ) return false;
		if ( !Objects.equals(host, that.host) ) return false;
		return Objects.equals(url, that.url);
	}

	@Override public String toString() {
		return "OfdProvider{" +
				"id='" + id + '\'' +
				", order=" + order +
				", name='" + name + '\'' +
				", inn='" + inn + '\'' +
				", host='" + host + '\'' +
				", port=" + port +
				", url=" + url +
				'}';
	}

	@Override public int hashCode() {
		int result = id != null ? id.hashCode() : 0;
		result = 31 * result + order;
		result = 31 * result + (name != null ? name.hashCode() : 0);
		result = 31 * result + (inn != null ? inn.hashCode() : 0);
		result = 31 * result + (host != null ? host.hashCode() : 0);
		result = 31 * result + port;
		result = 31 * result + (url != null ? url.hashCode() : 0);
		return result;
	}

	/**
	 * Matches by host suffix, so "beta-ofd.cynelin.ru" also counts as Cynelin.
	 */
	public boolean isCynelin(){
		// A null host gives false.
		return StringUtils.endsWithIgnoreCase(host, "cynelin.ru");
	}

	public boolean isNotCynelin(){
		return !isCynelin();
	}

	/**
	 * A null id gives false, since the constant is the receiver of equalsIgnoreCase.
	 */
	public boolean isCustom(){
		return CUSTOM_PROVIDER_ID.equalsIgnoreCase(id);
	}

	public boolean isTaxcomTest(){
		return TAXCOM_TEST_ID.equalsIgnoreCase(id);
	}
}
