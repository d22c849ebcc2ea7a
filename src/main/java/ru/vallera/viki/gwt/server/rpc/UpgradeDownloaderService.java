/*
 * Declares the upgrade download place's single RPC call at the Services.UPGRADE_DOWNLOADER path,
 * which returns its UpgradeDownloaderTask. App keeps one async proxy, made by GWT.create on the
 * first request.
 */
package ru.vallera.viki.gwt.server.rpc;

import com.google.gwt.core.client.GWT;
import com.google.gwt.user.client.rpc.RemoteService;
import com.google.gwt.user.client.rpc.RemoteServiceRelativePath;

import ru.vallera.viki.gwt.Services;
import ru.vallera.viki.gwt.core.client.tasks.UpgradeDownloaderTask;

/**
 * Download of an upgrade.
 */
@RemoteServiceRelativePath(Services.UPGRADE_DOWNLOADER)
public interface UpgradeDownloaderService extends RemoteService {

	UpgradeDownloaderTask getTask();

	class App {
		private static UpgradeDownloaderServiceAsync ourInstance = null;

		/**
		 * Lazy, synchronized creation: the check and the assignment happen under the class lock,
		 * so only one proxy is made.
		 */
		public static synchronized UpgradeDownloaderServiceAsync getInstance() {
			if (ourInstance == null) {
				ourInstance = GWT.create(UpgradeDownloaderService.class);
			}
			return ourInstance;
		}
	}
}
