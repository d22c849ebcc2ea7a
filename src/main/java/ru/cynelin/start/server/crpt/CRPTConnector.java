package ru.cynelin.start.server.crpt;

import ru.vallera.pos.HardwareModule;
import ru.vallera.pos.start.CRPTProductGroup;
import ru.cynelin.server.exceptions.CRPTException;
import ru.cynelin.start.server.hub.domain.CISInfo;

/**
 * The marking service ("Честный ЗНАК") as the sale sees it: checking a mark code.
 */
public interface CRPTConnector extends HardwareModule {

    /**
     * Checks a mark code for sale; requestExpireDuration also asks the shelf life after the keg is
     * opened.
     */
    CISInfo cisInfo(String inn, String exciseBarcode, boolean requestExpireDuration, CRPTProductGroup crptProductGroup)
            throws CRPTException;

    boolean isCheckMarkCodeOnSale();
}
