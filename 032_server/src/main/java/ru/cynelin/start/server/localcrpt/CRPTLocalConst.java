package ru.cynelin.start.server.localcrpt;

public class CRPTLocalConst {
    /**
     * Older check path. GetCisFromDatabaseRequest picks it when isNewCRPTLocal is false.
     */
    public static final String CIS_DB_OLD = "api/v1/cis/check";
    public static final String CIS_DB = "api/v1/cis/outCheck";
    public static final String INIT_DB = "api/v1/init";
    public static final String LOAD_TOKEN = "api/v1/load";
    public static final String STATUS_DB = "api/v1/status";


    /**
     * One of the paths above for the given API version: ("v2", INIT_DB) gives "api/v2/init".
     */
    public static String path(String apiVersion, String path) {
        return path.replaceFirst("^api/v1/", "api/" + apiVersion + "/");
    }
}
