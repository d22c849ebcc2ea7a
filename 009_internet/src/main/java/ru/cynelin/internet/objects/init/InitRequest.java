/*
 * Session-creation request sent to /init_session under the base URL; its sign data comes from the
 * createsession element and the request number, so setCreateSession must be called before signing.
 */
package ru.cynelin.internet.objects.init;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

import ru.cynelin.internet.objects.base.BaseRequest;

/**
 * Запрос от ККТ о создании сессии с сервером.
 */
@XmlRootElement(name = "w3s.request")
public class InitRequest extends BaseRequest {

    @XmlElement(name = "createsession")
    private CreateSession createSession;

    @Override
    public String getUrl(String baseUrl) {
        return baseUrl + "/init_session";
    }

    @Override
    protected String getDataForSign() {
        // Puts a literal "0" between the POS id and the request number; throws
        // NullPointerException if createSession was never set.
        return createSession.getAgentId() +
                createSession.getPosId() +
                "0" + getReqNumber();
    }

    public void setCreateSession(CreateSession createSession) {
        this.createSession = createSession;
    }
}
