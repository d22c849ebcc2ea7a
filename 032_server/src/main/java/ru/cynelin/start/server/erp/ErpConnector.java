/*
 * Declares the contract for a hardware module that exchanges data with an ERP endpoint. Callers
 * send typed requests through processTasks and push documents and counters, invoices and products.
 * The module also carries its own ERP UUID, connection type, active and registered flags, a status
 * listener and a by-closed-shifts mode.
 */
package ru.cynelin.start.server.erp;

import com.fasterxml.jackson.databind.JsonNode;

import java.util.UUID;
import java.util.function.Consumer;
import java.util.function.Predicate;

import ru.vallera.pos.HardwareModule;
import ru.vallera.pos.expirable.HubSendingDocument;
import ru.cynelin.domain.BaseRequest;
import ru.cynelin.domain.BaseRequestData;
import ru.cynelin.server.ConnectionType;
import ru.cynelin.start.server.hub.domain.HubBaseResponse;

public interface ErpConnector extends HardwareModule {

	boolean isActive();
	void setActive(boolean active);

	boolean isRegistered();
	boolean isNotRegistered();

	/**
	 * Convenience overload that delegates with an error filter returning false for every
	 * connector.
	 */
	default <T extends HubBaseResponse, R extends BaseRequest<T>> T processTasks(R request) {
		return processTasks(request, i -> false);
	}

	/**
	 * Отправка задачи в ЕРП.
	 * @param request задача
	 * @param errorFilter фильтр ошибок
	 * @return ответ
	 */
	<T extends HubBaseResponse, R extends BaseRequest<T>> T processTasks(R request, Predicate<ErpConnector> errorFilter);

	UUID getErpUUID();
	void setErpUUID(UUID uuid);

	JsonNode prepareData(BaseRequestData data);

	ConnectionType getConnectionType();
	void setConnectionType(ConnectionType connectionType);

	/**
	 * The listener receives the open/close, connect/disconnect and outgoing/incoming callbacks
	 * declared in StatusListener.
	 */
	void setStatusListener(StatusListener listener);

	// Отправка документов и счетчиков
	void sendDocumentsAndCounters(boolean force);

	// Отправка накладной
	void sendInvoice(HubSendingDocument invoice, Consumer<HubSendingDocument> afterSend);

	// Отправка номенклатуры
	void sendProducts();

	boolean isByClosedShifts();
	void setByClosedShifts(boolean byClosedShifts);

}
