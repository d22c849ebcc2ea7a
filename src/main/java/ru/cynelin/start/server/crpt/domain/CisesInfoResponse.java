/*
 * Reads a reply whose top level is a JSON array of code entries into a list held by this object.
 */
package ru.cynelin.start.server.crpt.domain;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import ru.cynelin.start.server.crpt.objects.CisInfoItem;

/**
 * The bare JSON array of code entries.
 */
public class CisesInfoResponse implements NativeResponse {
    private List<CisInfoItem> cisInfo = new ArrayList<>();

    @Override
    public <T> T fill(ObjectMapper objectMapper, String jsonResponse) throws IOException {
        // Replaces the list each time, so "[]" gives an empty list, and a non-array reply throws.
        cisInfo = new ArrayList<>(Arrays.asList(objectMapper.readValue(jsonResponse, CisInfoItem[].class)));
        // The cast is unchecked, so the caller's chosen T must be this class.
        return (T) this;
    }

    public List<CisInfoItem> getCisInfo() {
        return cisInfo;
    }
}
