/*
 * Describes one CDN host together with two runtime values kept out of JSON: the latency measured
 * for it and a time until which it is to be skipped. getParameterString gives a compact
 * semicolon-joined form and toString a readable one, both printing the skip time with the same
 * day-first pattern. setSkipTillTime returns the instance so it can be chained after construction.
 */
package ru.cynelin.start.server.crpt.objects;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.time.Duration;
import java.time.LocalDateTime;
import java.util.Optional;
import java.util.StringJoiner;

import org.apache.commons.lang3.time.DurationFormatUtils;

import ru.cynelin.utils.formatters.Pattern;

/**
 * CDN info
 */
public class CdnInfo {
    /**
     * Host name of CDN
     */
    private String host;
    /**
     * To store CDN latency during CDN urls initialization
     * Not saved to config file
     */
    @JsonIgnore
    private Duration latency;
    /**
     * To store CDN temporally disable time
     * If present CDN will be skipped
     * Not saved to config file
     */
    @JsonIgnore
    private LocalDateTime skipTillTime;

    public CdnInfo() {
    }

    public CdnInfo(String host) {
        this.host = host;
    }

    public CdnInfo(String host, Duration latency) {
        this.host = host;
        this.latency = latency;
    }

    public String getHost() {
        return host;
    }

    public void setLatency(Duration latency) {
        this.latency = latency;
    }

    public Duration getLatency() {
        return latency;
    }

    /**
     * Passing null clears the skip, which toString then shows as clear and getParameterString
     * omits.
     */
    public CdnInfo setSkipTillTime(LocalDateTime skipTillTime) {
        this.skipTillTime = skipTillTime;
        return this;
    }

    public LocalDateTime getSkipTillTime() {
        return skipTillTime;
    }

    @JsonIgnore
    public String getParameterString() {
        // Host must be non-null, since StringBuilder rejects a null string. Each optional value is
        // added after a semicolon only when set, so host a with 250 ms latency and no skip time
        // gives a;250, and with neither value just a.
        StringBuilder result = new StringBuilder(host);
        if (latency != null) {
            result.append(";").append(latency.toMillis());
        }
        if (skipTillTime != null) {
            result.append(";").append(skipTillTime.format(Pattern.DDMMYYYY_HHmm_dots_colon.formatter()));
        }
        return result.toString();
    }

    @Override
    public String toString() {
        // Latency is shown as seconds and milliseconds, so 1250 ms reads 1,250 seconds; a missing
        // latency leaves the value empty and a missing skip time reads clear.
        return new StringJoiner(", ", CdnInfo.class.getSimpleName() + "[", "]")
                .add("host='" + host + "'")
                .add("latency=" + Optional.ofNullable(latency)
                        .map(d -> DurationFormatUtils.formatDuration(d.toMillis(), "s,SSS") + " seconds")
                        .orElse(""))
                .add("skipTillTime=" + Optional.ofNullable(skipTillTime)
                        .map(t -> t.format(Pattern.DDMMYYYY_HHmm_dots_colon.formatter()))
                        .orElse("clear"))
                .toString();
    }
}
