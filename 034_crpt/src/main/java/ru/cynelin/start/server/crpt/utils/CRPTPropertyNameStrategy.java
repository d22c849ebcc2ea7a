/*
 * Jackson naming strategy that writes snake_case names but swaps two of them: crptData and
 * crptUuid map to data and uuid, while properties literally named data or uuid get a dropped_
 * prefix so they don't collide.
 */
package ru.cynelin.start.server.crpt.utils;

import com.fasterxml.jackson.databind.PropertyNamingStrategies;

import org.apache.commons.lang3.StringUtils;

public class CRPTPropertyNameStrategy extends PropertyNamingStrategies.SnakeCaseStrategy {

    private static final long serialVersionUID = 7516826162663314360L;

    @Override
    public String translate(String input) {
        // Matching ignores case, so Data or UUID also get the prefix.
        if (StringUtils.equalsAnyIgnoreCase(input, "data", "uuid")) {
            return super.translate("dropped_" + input);
        } else if ("crptData".equalsIgnoreCase(input)) {
            return super.translate("data");
        } else if ("crptUuid".equalsIgnoreCase(input)) {
            return super.translate("uuid");
        }
        return super.translate(input);
    }

}
