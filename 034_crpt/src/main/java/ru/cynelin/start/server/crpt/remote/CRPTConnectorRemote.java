/*
 * Runs the connector module with substitutes for its outside dependencies and lets a remote caller
 * steer it over RMI. The constructor supplies a do-nothing ERP connector and a RemoteDadata, and
 * installs a TestHelper as the helper. start publishes this object under the CRPTRemote interface
 * name. Remote calls then store responses parsed from JSON in the TestHelper or set the KPP that
 * RemoteDadata returns. Signing passes data through, and the INN comes from shop settings.
 */
package ru.cynelin.start.server.crpt.remote;

import java.io.IOException;
import java.rmi.RemoteException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.vallera.pos.CashException;
import ru.vallera.pos.catalog.VikiCatalogService;
import ru.vallera.pos.settings.SettingsManager;
import ru.vallera.pos.settings.TestSettings;
import ru.cynelin.start.server.crpt.CRPTConnectorModule;
import ru.cynelin.start.server.crpt.domain.CodesCheckResponse;
import ru.cynelin.start.server.crpt.domain.FullInfoResponse;
import ru.cynelin.start.server.hub.HubServerBridge;
import ru.cynelin.start.services.db.DBService;
import ru.cynelin.utils.RMIUtils;

public class CRPTConnectorRemote extends CRPTConnectorModule implements CRPTRemote {
    private static final Logger log = LoggerFactory.getLogger(CRPTConnectorRemote.class);
    private final TestHelper testHelper;
    private Exception nextException;

    public CRPTConnectorRemote(HubServerBridge hubServerBridge, VikiCatalogService catalogService, DBService dbService) {
        super(hubServerBridge, new ErpConnectorStub(), new RemoteDadata(), catalogService, dbService, null, null);
        // The TestHelper is also kept in its own typed field, so the setters below reach its
        // response setters on the same instance the module uses as helper.
        helper = testHelper = new TestHelper(mapper);
        log.info("CRPTConnectorRemote created");
    }

    @Override
    public void start() throws CashException {
        // Exceptions while reading the port or publishing are only logged, so start does not throw
        // for them and the module keeps running without a binding.
        try {
            int port = SettingsManager.getSettings(TestSettings.class).getCRPTRemotePort();
            RMIUtils.publishRMI(this, CRPTRemote.class.getSimpleName(), port);
            log.info("CRPTConnectorRemote RMI on {} has bind", port);
        } catch (Exception e) {
            log.error("CRPTConnectorRemote init error", e);
        }
    }

    @Override
    protected String getCertificateINN() {
        return cashSettings.getShopINN();
    }

    @Override
    protected String getCertificateORGNIP() {
        return null;
    }

    @Override
    protected byte[] sign(byte[] data, boolean detached) {
        // Returns the input unchanged for both detached and attached signing.
        return data;
    }

    @Override
    public void setNextException(Exception e) throws RemoteException {
        nextException = e;
    }

    /**
     * Relies on dadata being the RemoteDadata passed to the parent constructor.
     */
    @Override
    public void setDadataKpp(String s) throws RemoteException {
        ((RemoteDadata) dadata).setKpp(s);
    }

    @Override
    public void setCodesCheckResponse(String s) throws RemoteException {
        try {
            // The JSON is parsed with the module's mapper, and a parse failure becomes a
            // RemoteException carrying only the message.
            testHelper.setCodesCheckResponse(mapper.getMapper().readValue(s, CodesCheckResponse.class));
        } catch (IOException e) {
            throw new RemoteException(e.getMessage());
        }
    }

    @Override
    public void setFullInfoResponse(String s) throws RemoteException {
        try {
            testHelper.setFullInfoResponse(mapper.getMapper().readValue(s, FullInfoResponse.class));
        } catch (IOException e) {
            throw new RemoteException(e.getMessage());
        }
    }
}
