/*
 * Pairs each stock location with a request path, a reply name and a display description.
 */
package ru.vallera.pos.egais;

public enum RestsType {
    WAREHOUSE ("/opt/in/QueryRests_v2", "/opt/out/ReplyRests_v2", "Склад"),
    SALESROOM ("/opt/in/QueryRestsShop_v2", "/opt/out/ReplyRestsShop_v2", "Торговый зал");

    private final String replyName;
    private final String requestUrl;
    private final String description;

    /**
     * The parameter order is request, reply, description, which differs from the field order, so
     * new constants must follow the parameters.
     */
    RestsType(String requestUrl, String replyName, String description) {
        this.requestUrl = requestUrl;
        this.replyName = replyName;
        this.description = description;

    }

    public String getReplyName() {
        return replyName;
    }

    public String getRequestUrl() {
        return requestUrl;
    }

    public String getDescription() {
        return description;
    }

}
