/*
 * Holds one parsed record linking a goods code to a set of alcohol product codes; validate both
 * checks the lengths and rewrites the set into its stored form.
 */
package ru.vallera.pos.catalog.service.start.atolparser.types;

import java.util.HashSet;
import java.util.Set;
import java.util.stream.Collectors;

import ru.vallera.pos.catalog.service.start.CatalogParserException;

public class AlcCodesParsed implements ParsedDataType {


    /**
     * Limit applied to each alcohol code before the ALC marker is removed, so a code is measured
     * with its marker still on.
     */
    public static final int MAX_ALC_CODE_LENGTH = 64;
    private String code;
    private Set<String> alcoholCodes = new HashSet<>();

    @Override
    public void validate() {
        if (code == null) {
            throw new CatalogParserException("Alcode without product code or alcode");
        }
        if (code.length() > 30) {
            throw new CatalogParserException("Code too long (> 30)");
        }
        if (alcoholCodes.stream().anyMatch(alcCode -> alcCode.length() > MAX_ALC_CODE_LENGTH)) {
            throw new CatalogParserException("AlcoCode length is too long (> " + MAX_ALC_CODE_LENGTH + ")");
        } else {
            // codes starting with "ALC" are stored without that marker
            alcoholCodes = alcoholCodes.stream()
                    .map(alcCode -> alcCode.startsWith("ALC") ? alcCode.replace("ALC", "") : alcCode)
                    .collect(Collectors.toSet());
        }
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public Set<String> getAlcoholCodes() {
        return alcoholCodes;
    }

    public void setAlcoholCodes(Set<String> alcoholCodes) {
        this.alcoholCodes = alcoholCodes;
    }
}
