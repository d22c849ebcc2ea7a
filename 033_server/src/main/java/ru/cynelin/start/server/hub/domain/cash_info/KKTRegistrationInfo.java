/*
 * Holds a device's registration details as a Serializable bean whose setters return this for
 * chaining. These cover registry number, tax modes, OFD provider, work modes, agents, the
 * autonomic flag and INN, plus the printer-side FFD settings filled for the ERP. Only the
 * registration fields take part in equality. The FFD version, the use flags and the OISM and FNS
 * settings play no part in equals or hashCode, so two records that differ only there are equal.
 */
package ru.cynelin.start.server.hub.domain.cash_info;

import java.io.Serializable;
import java.util.Collections;
import java.util.HashSet;
import java.util.Objects;
import java.util.Set;

import ru.vallera.pos.fiscalprinter.FFDVersion;
import ru.vallera.pos.fiscalprinter.TaxMode;
import ru.vallera.pos.ofd.OfdProvider;

public class KKTRegistrationInfo implements Serializable {

    private static final long serialVersionUID = -1000L;

    private String registryNumber;
    /**
     * Collections.emptySet() is immutable, so adding to taxModes or workMode throws
     * UnsupportedOperationException until a setter puts in a mutable set; agents starts as a
     * mutable HashSet instead.
     */
    private Set<TaxMode> taxModes = Collections.emptySet();
    /**
     * Boxed, so isAutonomic returns null when the flag was never set, which is distinct from
     * false.
     */
    private Boolean autonomic;
    private String autonomicInn;
    private String senderEmail;
    private OfdProvider ofdProvider;
    private Set<HubWorkMode> workMode = Collections.emptySet();
    private Set<HubAgent> agents = new HashSet<>();
    private String automaticDeviceNumber;
    /**
     * Filled from the printer for the ERP: FFD version, the FFD 1.2 work mode bits, the marking
     * check server (OISM) and the tax service site.
     */
    private FFDVersion ffdVersion;
    /**
     * These primitives start as false and change only through their setters below.
     */
    private boolean useMarking;
    private boolean useLombard;
    private boolean useInsurance;
    private boolean useFoodService;
    private boolean useWholeSale;
    private String oismHost;
    /**
     * Boxed port that stays null until setOismPort is called.
     */
    private Integer oismPort;
    private String fnsURL;

    public String getRegistryNumber() {
        return registryNumber;
    }

    public KKTRegistrationInfo setRegistryNumber(String registryNumber) {
        this.registryNumber = registryNumber;
        return this;
    }

    public Set<TaxMode> getTaxModes() {
        return taxModes;
    }

    public KKTRegistrationInfo setTaxModes(Set<TaxMode> taxModes) {
        // Stores the caller's set as given, which may be null or immutable; equals compares it
        // with Objects.equals, which accepts null.
        this.taxModes = taxModes;
        return this;
    }

    public Boolean isAutonomic() {
        return autonomic;
    }

    public KKTRegistrationInfo setAutonomic(Boolean autonomic) {
        this.autonomic = autonomic;
        return this;
    }

    public OfdProvider getOfdProvider() {
        return ofdProvider;
    }

    public KKTRegistrationInfo setOfdProvider(OfdProvider ofdProvider) {
        this.ofdProvider = ofdProvider;
        return this;
    }

    public Set<HubWorkMode> getWorkMode() {
        return workMode;
    }

    public KKTRegistrationInfo setWorkMode(Set<HubWorkMode> workMode) {
        this.workMode = workMode;
        return this;
    }

    public KKTRegistrationInfo setSenderEmail(String senderEmail) {
        this.senderEmail = senderEmail;
        return this;
    }

    public String getSenderEmail() {
        return senderEmail;
    }

    public Set<HubAgent> getAgents() {
        return agents;
    }

    public KKTRegistrationInfo setAgents(Set<HubAgent> agents) {
        this.agents = agents;
        return this;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        KKTRegistrationInfo that = (KKTRegistrationInfo) o;
        // Compares eight fields, including automaticDeviceNumber, which hashCode leaves out. Equal
        // records still get equal hashes, but records that differ only in device number share a
        // hash.
        return Objects.equals(autonomic, that.autonomic) &&
                Objects.equals(registryNumber, that.registryNumber) &&
                Objects.equals(taxModes, that.taxModes) &&
                Objects.equals(senderEmail, that.senderEmail) &&
                Objects.equals(ofdProvider, that.ofdProvider) &&
                Objects.equals(workMode, that.workMode) &&
                Objects.equals(agents, that.agents) &&
                Objects.equals(automaticDeviceNumber, that.automaticDeviceNumber);
    }

    @Override
    public int hashCode() {
        return Objects.hash(registryNumber, taxModes, autonomic, senderEmail, ofdProvider, workMode, agents);
    }

    public String getAutomaticDeviceNumber() {
        return automaticDeviceNumber;
    }

    public KKTRegistrationInfo setAutomaticDeviceNumber(String automaticDeviceNumber) {
        this.automaticDeviceNumber = automaticDeviceNumber;
        return this;
    }

    public String getAutonomicInn() {
        return autonomicInn;
    }

    public KKTRegistrationInfo setAutonomicInn(String autonomicInn) {
        this.autonomicInn = autonomicInn;
        return this;
    }

    /**
     * The FFD version is kept out of equals and hashCode, so changing it does not change how a
     * record matches others in a set or map.
     */
    public KKTRegistrationInfo setFfdVersion(FFDVersion ffdVersion) {
        this.ffdVersion = ffdVersion;
        return this;
    }

    public KKTRegistrationInfo setUseMarking(boolean useMarking) {
        this.useMarking = useMarking;
        return this;
    }

    public KKTRegistrationInfo setUseLombard(boolean useLombard) {
        this.useLombard = useLombard;
        return this;
    }

    public KKTRegistrationInfo setUseInsurance(boolean useInsurance) {
        this.useInsurance = useInsurance;
        return this;
    }

    public KKTRegistrationInfo setUseFoodService(boolean useFoodService) {
        this.useFoodService = useFoodService;
        return this;
    }

    public KKTRegistrationInfo setUseWholeSale(boolean useWholeSale) {
        this.useWholeSale = useWholeSale;
        return this;
    }

    public KKTRegistrationInfo setOismHost(String oismHost) {
        this.oismHost = oismHost;
        return this;
    }

    public KKTRegistrationInfo setOismPort(Integer oismPort) {
        this.oismPort = oismPort;
        return this;
    }

    public KKTRegistrationInfo setFnsURL(String fnsURL) {
        this.fnsURL = fnsURL;
        return this;
    }
}
