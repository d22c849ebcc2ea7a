package ru.cynelin.start.server.localcrpt.domain;

import ru.vallera.pos.start.CRPTProductGroup;
import ru.cynelin.edo.ParsedExciseBarcode;
import ru.cynelin.start.server.kabinet.domain.BasicAuthRequest;
import ru.cynelin.start.server.localcrpt.CRPTLocalConst;

public class GetCisFromDatabaseRequest extends BasicAuthRequest<GetCisFromDatabaseResponse> {

    private String cis;
    private Integer productGroup;

    public GetCisFromDatabaseRequest (String login, String password, String exciseBarcode,
                                      boolean isNewCRPTLocal) {
        // isNewCRPTLocal picks the outCheck path over the older check path.
        super(GetCisFromDatabaseResponse.class, isNewCRPTLocal ? CRPTLocalConst.CIS_DB : CRPTLocalConst.CIS_DB_OLD);
        // The raw excise barcode is reduced to its check string before it is sent as the cis query
        // parameter.
        getQueryParameters().put("cis", ParsedExciseBarcode.of(exciseBarcode).getCheckString());
        setLogin(login);
        setPassword(password);
    }

    /**
     * The old module's check (before 1.2.0): a GET with the code as query parameter.
     */
    public GetCisFromDatabaseRequest(String login, String password, String exciseBarcode) {
        this(login, password, exciseBarcode, false);
    }

    /**
     * The check of module 1.2.0 and newer: a POST of the code and the product group to the path of
     * the given API version.
     */
    public GetCisFromDatabaseRequest(String apiVersion, String login, String password, String exciseBarcode,
                                     CRPTProductGroup productGroup, boolean isNewCRPTLocal) {
        super(GetCisFromDatabaseResponse.class, CRPTLocalConst.path(apiVersion, isNewCRPTLocal ? CRPTLocalConst.CIS_DB : CRPTLocalConst.CIS_DB_OLD));
        this.cis = ParsedExciseBarcode.of(exciseBarcode).getCheckString();
        this.productGroup = productGroup != null ? productGroup.getCrptCode() : null;
        setLogin(login);
        setPassword(password);
    }
}
