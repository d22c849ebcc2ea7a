package ru.vallera.viki.gwt.server.rpc;

import com.google.gwt.user.client.rpc.RemoteService;
import com.google.gwt.user.client.rpc.RemoteServiceRelativePath;

import ru.vallera.viki.gwt.Services;

/**
 * Acceptance place: its servlet only sends events to the browser.
 */
@RemoteServiceRelativePath(Services.ACCEPTANCE)
public interface AcceptanceService extends RemoteService {
}
