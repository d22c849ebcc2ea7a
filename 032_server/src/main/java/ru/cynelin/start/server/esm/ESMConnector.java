/*
 * Declares the contract for the module that checks marking codes through a local ESM service. It
 * covers availability checks, a per-barcode cisInfo lookup, start, restart and staged
 * initialisation, and the on/off flag. Service status comes from the ESMService the module
 * exposes.
 */
package ru.cynelin.start.server.esm;

import java.util.function.Consumer;

import ru.vallera.pos.HardwareModule;
import ru.vallera.pos.start.CRPTProductGroup;
import ru.cynelin.localcrpt.CRPTLocalModule;
import ru.cynelin.server.exceptions.CRPTException;
import ru.cynelin.start.server.esm.domain.InitState;
import ru.cynelin.start.server.esm.domain.Step;
import ru.cynelin.start.server.hub.domain.CISInfo;
import ru.cynelin.start.services.comproxy.ServiceState;

public interface ESMConnector extends HardwareModule {

	/**
	 * Reads the status straight from the ESM service's controller rather than keeping its own
	 * copy.
	 */
	default ServiceState getServiceState() {
		return getEsmService().getStatusEsmController();
	}

	boolean isAvailable();

	boolean isReady();

	CISInfo cisInfo(String barcode, CRPTProductGroup productGroup) throws CRPTException;

	/**
	 * Getter and setter of the same flag, despite the different parameter name: the older names of
	 * isUseEsmModule / setUseEsmModule.
	 */
	default boolean isCheckMarkCodes() {
		return isUseEsmModule();
	}

	default void setCheckMarkCodes(boolean makeCheckMarkCodes) {
		setUseEsmModule(makeCheckMarkCodes);
	}

	boolean startEsmModule();

	void restartEsmModule();

	/**
	 * Runs the full initialisation and reports each InitState to the listener. initFrom resumes
	 * from the given Step instead.
	 */
	boolean init(Consumer<InitState> listener);

	boolean initFrom(Step step, Consumer<InitState> listener);

	boolean isUseEsmModule();

	void setUseEsmModule(boolean useEsmModule);

	CRPTLocalModule getCrptLocalModule();

	ESMService getEsmService();

}
