package ru.cynelin.start.server.crpt.settings;

import java.nio.file.Path;
import java.time.Duration;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

import ru.cynelin.start.configuration.SafeConfiguration;
import ru.cynelin.start.server.crpt.objects.CdnInfo;
import ru.cynelin.utils.formatters.Pattern;
import ru.cynelin.utils.time.Now;
import ru.vallera.pos.settings.Settings;

/**
 * Marking service (CRPT) settings kept in crpt.properties: the API addresses, the cached tokens and
 * the CDN hosts with their latency and skip marks (one "host[;latencyMillis][;skipTill]" entry per
 * host, as CdnInfo.getParameterString writes it).
 */
public class CRPTSettings implements Settings<CRPTSettings> {
	public static final DateTimeFormatter TIME_FORMATTER = Pattern.DDMMYYYY_HHmm_dots_colon.formatter();
	private final Path path = CONFIG_PATH.resolve("crpt.properties");
	private SafeConfiguration settings;
	private final Map<String, CdnInfo> cdnInfoList = new LinkedHashMap<>();

	@Override
	public CRPTSettings load() {
		settings = SafeConfiguration.loadProperties(path);
		cdnInfoList.clear();
		for (String entry : settings.getStringArray("cdnList")) {
			String[] fields = entry.split(";");
			CdnInfo cdn = new CdnInfo(fields[0].trim());
			for (int i = 1; i < fields.length; i++) {
				if (fields[i].matches("\\d+")) {
					cdn.setLatency(Duration.ofMillis(Long.parseLong(fields[i])));
				} else {
					cdn.setSkipTillTime(LocalDateTime.parse(fields[i], TIME_FORMATTER));
				}
			}
			cdnInfoList.put(cdn.getHost(), cdn);
		}
		return this;
	}

	@Override
	public SafeConfiguration getConfig() {
		return settings;
	}

	@Override
	public void save() {
		settings.setProperty("cdnList", cdnInfoList.values().stream().map(CdnInfo::getParameterString).toArray());
		SafeConfiguration.writeProperties(path, settings);
	}

	public String getBaseURL() {
		return settings.getString("baseURL");
	}

	public String getCDNBaseURL() {
		return settings.getString("cdnBaseURL");
	}

	public String getFiasId() {
		return settings.getString("fiasId");
	}

	/**
	 * Stored in seconds.
	 */
	public Duration getDocumentStatusTimeout() {
		return Duration.ofSeconds(settings.getLongSafe("documentStatusTimeout", 60));
	}

	public boolean getUseSendLogsToCRPT() {
		return settings.getBooleanSafe("useSendLogsToCRPT", false);
	}

	public void setUseSendLogsToCRPT(boolean value) {
		settings.setProperty("useSendLogsToCRPT", value);
		save();
	}

	public String getLongToken() {
		return settings.getString("longToken");
	}

	public void setLongToken(String token) {
		settings.setString("longToken", token);
		save();
	}

	public String getShortToken() {
		return settings.getString("shortToken");
	}

	public void setShortToken(String token) {
		settings.setString("shortToken", token);
		save();
	}

	/**
	 * The CDN hosts by host name, in the order they were stored.
	 */
	public Map<String, CdnInfo> getCdnInfoList() {
		return cdnInfoList;
	}

	/**
	 * A list with other hosts than the stored one is a new fetch, and its time is kept.
	 */
	public void setCdnInfoList(Collection<CdnInfo> list) {
		boolean fetched = list.size() != cdnInfoList.size() || !list.stream().allMatch(cdn -> cdnInfoList.containsKey(cdn.getHost()));
		cdnInfoList.clear();
		list.forEach(cdn -> cdnInfoList.put(cdn.getHost(), cdn));
		if (fetched) {
			settings.setString("lastCdnInfoTime", Now.localDateTime().toString());
		}
		save();
	}

	/**
	 * When the CDN list was last fetched; null if never.
	 */
	public LocalDateTime getLastCdnInfoTime() {
		String time = settings.getString("lastCdnInfoTime");
		return time != null ? LocalDateTime.parse(time) : null;
	}

	public void setCDNSkipTime(String host, LocalDateTime skipTillTime) {
		CdnInfo cdn = cdnInfoList.get(host);
		if (cdn != null) {
			cdn.setSkipTillTime(skipTillTime);
			save();
		}
	}
}
