/*
 * Reads product cards from the catalog reply. Both accessors look only at the first non-null card.
 */
package ru.cynelin.start.server.crpt.domain;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.util.List;
import java.util.Objects;
import java.util.Optional;

import org.apache.commons.lang3.StringUtils;

import ru.cynelin.start.server.crpt.objects.FullInfo;
import ru.cynelin.start.server.crpt.objects.GoodsAttribute;

/**
 * Product cards; the first one gives the name and the shelf life after the keg is opened
 * (attribute 23052, in days), returned in hours.
 */
public class FullInfoResponse extends BaseResponse {
    /**
     * Catalog attribute id whose value gives the shelf life after opening, in days.
     */
    private static final int EXPIRATION_AFTER_OPEN_ATTRIBUTE = 23052;

    private List<FullInfo> result;

    public List<FullInfo> getResult() {
        return result;
    }

    public FullInfoResponse setResult(List<FullInfo> result) {
        this.result = result;
        return this;
    }

    private Optional<FullInfo> first() {
        // Empty when result is null or holds only null entries.
        return Optional.ofNullable(result).flatMap(list -> list.stream().filter(Objects::nonNull).findFirst());
    }

    @JsonIgnore
    public String getGoodsName() {
        // null when there is no card.
        return first().map(FullInfo::getGoodName).orElse(null);
    }

    @JsonIgnore
    public Integer getExpirationDuration() {
        // Takes the first attribute 23052 that has any digit. getDigits keeps all digits, so "30
        // days" gives "30" and then 720 hours, and "1-2" would give "12". Values without digits
        // are skipped, a digit string beyond int range throws NumberFormatException, and null
        // means no such attribute.
        return first().map(FullInfo::getGoodAttrs).flatMap(attrs -> attrs.stream()
                .filter(a -> a.getAttrId() != null && a.getAttrId() == EXPIRATION_AFTER_OPEN_ATTRIBUTE)
                .map(GoodsAttribute::getAttrValue)
                .map(v -> StringUtils.getDigits(v))
                .filter(StringUtils::isNotEmpty)
                .map(days -> Integer.parseInt(days) * 24)
                .findFirst()).orElse(null);
    }
}
