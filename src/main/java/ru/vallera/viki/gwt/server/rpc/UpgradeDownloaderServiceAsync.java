/*
 * Asynchronous form of the upgrade download call; the task is delivered to the callback instead of
 * being returned.
 */
package ru.vallera.viki.gwt.server.rpc;

import com.google.gwt.user.client.rpc.AsyncCallback;

import ru.vallera.viki.gwt.core.client.tasks.UpgradeDownloaderTask;

/**
 * Browser side of UpgradeDownloaderService.
 */
interface UpgradeDownloaderServiceAsync {
	void getTask(AsyncCallback<UpgradeDownloaderTask> callback);
}
