/*
 * Builds a Bearer-authorized request for one page of the MOD list at the relative path
 * v3/true-api/mods/list, with the page number sent as a query parameter.
 */
package ru.cynelin.start.server.crpt.domain;

import ru.cynelin.domain.BaseRequest;

public class MODListRequest extends BaseRequest<MODListResponse> {
    public MODListRequest(String token, int page) {
        super(MODListResponse.class, String.format("%s/true-api/mods/list", "v3"));
        getHeaderParameters().put("Authorization", "Bearer " + token);
        getQueryParameters().put("page", String.valueOf(page));
    }
}
