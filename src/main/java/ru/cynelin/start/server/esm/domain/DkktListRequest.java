/*
 * Asks the ESM at the "dkkt" path; the answer is parsed as a DkktListResponse.
 */
package ru.cynelin.start.server.esm.domain;

import ru.cynelin.domain.BaseRequest;

public class DkktListRequest extends BaseRequest<DkktListResponse> {
    public DkktListRequest() {
        super(DkktListResponse.class, "dkkt");
    }
}
