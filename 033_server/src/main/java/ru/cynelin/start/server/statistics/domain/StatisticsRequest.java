/*
 * Builds the statistics request sent to the server. The base request is bound to
 * StatisticsResponse as its reply type and to the STATISTICS method name, and it carries the
 * caller's request id and a StatisticsRequestData payload. This class adds version and model
 * strings for the device and the kkt.
 */
package ru.cynelin.start.server.statistics.domain;

import java.util.UUID;

import ru.cynelin.domain.BaseRequest;
import ru.cynelin.start.server.statistics.StatisticsMethodMapping;

public class StatisticsRequest extends BaseRequest<StatisticsResponse> {

    private final String version;
    private final String model;
    private final String readableModel;
    private final String kktModel;
    private final String kktReadableModel;

    public StatisticsRequest(UUID requestId, String version, String model, 
            String readableModel, String kktModel, String kktReadableModel, StatisticsRequestData requestData) {
        super(StatisticsResponse.class, StatisticsMethodMapping.STATISTICS.getMethod(), requestId, requestData);
        this.version = version;
        this.model = model;
        this.readableModel = readableModel;
        this.kktModel = kktModel;
        this.kktReadableModel = kktReadableModel;
    }
}
