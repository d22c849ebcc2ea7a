/*
 * Deserialized JSON-RPC reply from the terminal library, with id, method, result, params and an
 * error map. Helpers turn the loosely typed params into a string map and into card data.
 */
package ru.cynelin.pos.bank.skypos.data;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.Collections;
import java.util.Map;
import java.util.StringJoiner;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;

import ru.vallera.pos.bank.datastruct.BankCard;
import ru.cynelin.utils.time.DateConverters;

public class Response {
    private String id;

    private String jsonrpc;

    private String method;

    private String result;

    private Map<String, Object> params;

    private Map<String, String> error;

    public String getId() {
        return id;
    }

    public String getJsonrpc() {
        return jsonrpc;
    }

    public Map<String, Object> getParams() {
        return params;
    }

    /**
     * Entries with null values are dropped and the rest are turned into strings with toString, so
     * callers can use containsKey to test for present values. Absent params give an empty map.
     * JsonIgnore keeps this view out of JSON mapping.
     */
    @JsonIgnore
    public @NotNull Map<String, String> getStringParams(){
        if(params == null)
            return Collections.emptyMap();

        return params.entrySet()
                .stream()
                .filter(e -> e.getValue() != null)
                .collect(Collectors.toMap(Map.Entry::getKey, v -> v.getValue().toString()));
    }

    public Map<String, String> getError() {
        return error;
    }

    public String getMethod() {
        return method;
    }

    @Override
    public String toString() {
        // Multi-line form used only for logging, with each field on its own tab-indented line.
        return new StringJoiner(",\n\t", Response.class.getSimpleName() + "[\n\t", "\n]")
                .add("id='" + id + "'")
                .add("jsonrpc='" + jsonrpc + "'")
                .add("method='" + method + "'")
                .add("result='" + result + "'")
                .add("params=" + params)
                .add("error=" + error)
                .toString();
    }

    /**
     * Fills only the fields that are present; a card with neither key stays empty.
     */
    @JsonIgnore
    public BankCard getBankCard(){
        BankCard cardData = new BankCard();
        if (params.containsKey("PAN")) {
            cardData.setCardNumber(params.get("PAN").toString());
        }
        if (params.containsKey("Expiry date")) {
            // The expiry comes as month/two-digit year, and day 1 is put in front to make a full
            // date. For example, 12/30 becomes 1/12/30, which is the first day of month 12, with
            // yy read in the 2000–2099 range.
            cardData.setExpiryDate(DateConverters.toDate(LocalDate.parse("1/" + params.get("Expiry date"),
                    DateTimeFormatter.ofPattern("d/MM/yy"))));
        }
        return cardData;
    }
}
