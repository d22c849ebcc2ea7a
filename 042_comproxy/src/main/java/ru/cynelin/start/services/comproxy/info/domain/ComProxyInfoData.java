/*
 * Holds status data read from JSON (version, a failed-send count, and virtual and physical port
 * details) and decides whether the reported version counts as old.
 */
package ru.cynelin.start.services.comproxy.info.domain;

import com.fasterxml.jackson.annotation.JsonAlias;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Optional;

import ru.cynelin.semver.Version;
import ru.cynelin.start.server.update.domain.UpdateBaseResponse;

public class ComProxyInfoData extends UpdateBaseResponse {
    private static final Version OLD_COMPROXY_VERSION = Version.of(2, 3, 7);

    /**
     * The alias with a trailing space lets that key spelling map to this field as well.
     */
    @JsonAlias({"Version ", "Version", "version"})
    private Version version;

    @JsonProperty("tcpFailSendCount_1")
    int tcpFailSendCount_1;

    @JsonProperty("virtualPort_1")
    private ComPortInfo virtualPort_1;

    @JsonProperty("physicalPort_1")
    private ComPortInfo physicalPort_1;

    public Version getVersion() {
        return version;
    }

    /**
     * Marked ignored so this derived flag is not treated as a JSON property.
     */
    @JsonIgnore
    public boolean isOldVersion() {
        // Old means at or below 2.3.7, so 2.3.7 is old and 2.3.8 is not; a missing version also
        // counts as old.
        return Optional.ofNullable(version)
            .map(v -> OLD_COMPROXY_VERSION.compareTo(v) >= 0)
            .orElse(true);
    }
}
