/*
 * Register list answer; getKkt returns a fresh empty list when none came.
 */
package ru.cynelin.start.server.esm.domain;

import java.util.ArrayList;
import java.util.List;

public class DkktListResponse {
    private List<DkktInfo> kkt;

    public List<DkktInfo> getKkt() {
        return kkt == null ? new ArrayList<>() : kkt;
    }
}
