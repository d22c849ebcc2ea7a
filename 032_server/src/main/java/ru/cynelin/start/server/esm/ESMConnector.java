package ru.cynelin.start.server.esm;

import ru.vallera.pos.HardwareModule;
import ru.vallera.pos.start.CRPTProductGroup;
import ru.cynelin.server.exceptions.CRPTException;
import ru.cynelin.start.server.hub.domain.CISInfo;
import ru.cynelin.start.services.comproxy.ServiceState;

public interface ESMConnector extends HardwareModule {

	ServiceState getServiceState();

	boolean isAvailable();

	/**
	 * Looks up one barcode within a product group. Failures surface as CRPTException.
	 */
	CISInfo cisInfo(String barcode, CRPTProductGroup productGroup) throws CRPTException;

	/**
	 * Getter and setter of the same flag, despite the different parameter name.
	 */
	boolean isCheckMarkCodes();
	void setCheckMarkCodes(boolean makeCheckMarkCodes);

}
