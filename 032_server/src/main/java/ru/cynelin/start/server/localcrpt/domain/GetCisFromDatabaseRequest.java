package ru.cynelin.start.server.localcrpt.domain;

import ru.cynelin.edo.ParsedExciseBarcode;
import ru.cynelin.start.server.kabinet.domain.BasicAuthRequest;
import ru.cynelin.start.server.localcrpt.CRPTLocalConst;

public class GetCisFromDatabaseRequest extends BasicAuthRequest<GetCisFromDatabaseResponse> {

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
}
