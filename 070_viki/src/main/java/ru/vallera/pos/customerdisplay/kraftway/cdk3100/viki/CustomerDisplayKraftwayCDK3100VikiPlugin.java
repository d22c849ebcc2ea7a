/*
 * Extends the CDK3100 customer display plugin: setPort turns /dev/ paths into canonical device
 * paths before handing them to the serial port adapter, and open reports the outcome of opening
 * through update.
 */
package ru.vallera.pos.customerdisplay.kraftway.cdk3100.viki;

import java.io.File;
import java.io.IOException;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.SystemUtils;

import ru.vallera.pos.customerdisplay.exception.CustomerDisplayPluginException;
import ru.vallera.pos.customerdisplay.kraftway.cdk3100.CustomerDisplayKraftwayCDK3100PluginImpl;

public class CustomerDisplayKraftwayCDK3100VikiPlugin extends CustomerDisplayKraftwayCDK3100PluginImpl {

    public void setPort(String port) {
        String p = port;
        // Resolve device symlinks to the real port path
        if (StringUtils.startsWith(port, "/dev/")) {
            try {
                p = new File(port).getCanonicalPath();
            } catch (IOException e) {
                // On failure p still holds the given port, so the adapter gets the unresolved
                // path.
                log.warn("Unable to get real port by symlink " + port, e);
            }
        }
        serialPortAdapter.setPort(p);
    }

    @Override
    public void open() throws CustomerDisplayPluginException {
        try {
            super.open();
            // Reached only if super.open() did not throw.
            update(null, true);
        } catch (CustomerDisplayPluginException ex) {
            if (!SystemUtils.IS_OS_WINDOWS) {
                log.error(ex.getMessage(), ex);
            }
            // The exception is swallowed here, so open never throws and only signals failure
            // through update.
            update(null, false);
        }
    }
}
