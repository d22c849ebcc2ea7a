/*
 * Answer of GetRegistrationInfo: whether the device is registered and, under the key regInfo, the
 * registration data.
 */
package ru.vallera.pos.fiscalprinter.mercury.commands.sessions;

import ru.vallera.pos.fiscalprinter.mercury.commands.Response;
import ru.vallera.pos.fiscalprinter.mercury.commands.objects.RegistrationInfo;

public class GetRegistrationInfoResponse extends Response {
    private boolean registered;
    /**
     * Null when the answer carries no regInfo.
     */
    private RegistrationInfo regInfo;

    public boolean isRegistered() {
        return registered;
    }

    public RegistrationInfo getRegistrationInfo() {
        return regInfo;
    }
}
