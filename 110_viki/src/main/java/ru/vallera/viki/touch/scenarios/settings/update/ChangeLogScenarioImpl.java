/*
 * Fetches the changelog from the update server and shows a page with the newest version and one
 * entry per year. Entries are grouped by year into a map sorted with later years first. Each year
 * entry leaves out the newest version, since that version has its own item. Tapping an item
 * converts the matching server entries into ChangelogItem objects and opens them in a changelog
 * dialog. The update server bridge is assigned by a callback registered in init and must be
 * present before executeSynced runs.
 */
package ru.vallera.viki.touch.scenarios.settings.update;

import com.google.gson.internal.LinkedTreeMap;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import ru.vallera.viki.core.scenarios.settings.update.ChangeLogScenario;
import ru.vallera.viki.dependencies.VikiBundleManager;
import ru.vallera.viki.gwt.core.client.dto.ChangelogInfo;
import ru.vallera.viki.gwt.core.client.dto.ChangelogItem;
import ru.vallera.viki.gwt.core.client.tasks.ShowChangelogTask;
import ru.vallera.viki.gwt.dialogs.DialogManager;
import ru.vallera.viki.gwt.entities.settings.RunnableSettingsItem;
import ru.vallera.viki.gwt.entities.settings.SettingsGroupItem;
import ru.vallera.viki.gwt.entities.settings.SettingsPageEntity;
import ru.vallera.viki.gwt.main.UI;
import ru.vallera.viki.gwt.places.settings.SettingsPlaceManager;
import ru.vallera.viki.lang.V;
import ru.cynelin.semver.Version;
import ru.cynelin.start.server.update.UpdateServerBridge;
import ru.cynelin.start.server.update.domain.changelog.ChangelogServerItem;
import ru.cynelin.utils.formatters.Pattern;

public class ChangeLogScenarioImpl implements ChangeLogScenario {

    /**
     * Null until the callback registered in init delivers the bridge.
     */
    private UpdateServerBridge updateServer;

    @UI
    private SettingsPlaceManager settingsManager;
    @UI
    private DialogManager dialogManager;

    @Override
    public void init() {
        VikiBundleManager.getBeanWhenAvailable(UpdateServerBridge.class, server -> updateServer = server);
    }

    @Override
    public String getHeaderTitle() {
        return V.L("Settings.ChangeLog");
    }

    @Override
    public void executeSynced() {
        // Запрашиваем список версий
        dialogManager.showSpinner(V.L("Settings.RemoteUpdate.RequestHistory"));
        // The request runs while the spinner is shown; the spinner is hidden once the list comes
        // back.
        List<ChangelogServerItem> changeLog = updateServer.getChangelog();
        dialogManager.hideSpinner();
        Map<Integer, List<ChangelogServerItem>> versionsByYear = getChangelog(changeLog);
        // The newest entry is picked by maximum Version using the version type's own ordering. It
        // is null when the list is empty.
        ChangelogServerItem lastChangeLogVersion = changeLog.stream().max(Comparator.comparing(ChangelogServerItem::getVersion)).orElse(null);
        Version lastVersion = lastChangeLogVersion != null ? lastChangeLogVersion.getVersion() : null;

        // With an empty changelog, the last-version item gets empty text and is hidden, and the
        // year group has no children.
        settingsManager.showSettingPage(new SettingsPageEntity(
            // Последняя версия в лог изменений
            new RunnableSettingsItem(V.L("Settings.ChangeLog.LastVersion"), lastVersion != null ? lastVersion.toString() : "", () -> showLastVersion(
                changeLog,
                lastVersion
            )).setVisible(lastVersion != null),
            // История изменений (по годам)
            new SettingsGroupItem(
                V.L("Settings.ChangeLog.LastUpdates"),
                versionsByYear.keySet()
                    .stream()
                    .map(
                        year -> new RunnableSettingsItem(
                            V.L("Settings.ChangeLog.Year", year),
                            getHint(versionsByYear.get(year), lastVersion),
                            () -> showHistory(versionsByYear, year, lastVersion)
                        )
                    )
                    .collect(Collectors.toList())
            )
        ));
    }

    /**
     * Drops entries whose version equals excludeVersion and returns "" if none remain. For
     * example, if a year holds 3.2, 3.1 and 3.0 and 3.2 is excluded, the hint covers 3.0 through
     * 3.1.
     */
    private String getHint(List<ChangelogServerItem> changelog, Version excludeVersion) {
        List<ChangelogServerItem> log = changelog.stream().filter(item -> !excludeVersion.equals(item.getVersion())).collect(Collectors.toList());
        if (log.isEmpty()) {
            return "";
        }
        // The last entry is used as the lower bound and the first as the upper bound. The range
        // reads correctly only when the server lists newer entries first, since the year lists
        // keep the server's order.
        return String.format("Версии с %s по %s", log.get(log.size() - 1).getVersion(), log.get(0).getVersion());
    }

    private void showLastVersion(List<ChangelogServerItem> changeLog, Version lastVersion) {
        if (lastVersion == null) {
            return;
        }

        // Every entry equal to the newest version is kept, so duplicate entries for that version
        // all appear in the dialog.
        List<ChangelogItem> changelogServerItem = changeLog.stream()
            .filter(v -> v.getVersion().equals(lastVersion))
            .map(this::mapToChangelogItem)
            .collect(Collectors.toList());
        // No dialog opens if nothing matches.
        if (changelogServerItem.isEmpty()) {
            return;
        }

        ShowChangelogTask task = new ShowChangelogTask();
        task.setTitle(V.L("Settings.RemoteUpdate.LastVersion"));
        task.setItems(changelogServerItem);
        dialogManager.showChangelog(task);
    }

    /**
     * Builds the year's dialog from the same map the page was built from, minus the newest
     * version.
     */
    private void showHistory(Map<Integer, List<ChangelogServerItem>> versionsByYear, Integer year, Version excludeVersion) {
        ShowChangelogTask task = new ShowChangelogTask();
        task.setTitle(V.L("Settings.RemoteUpdate.ChangeLog.ByYear", year));
        task.setItems(getChangelogItems(versionsByYear, year, excludeVersion));
        dialogManager.showChangelog(task);
    }

    private Map<Integer, List<ChangelogServerItem>> getChangelog(List<ChangelogServerItem> versions) {
        // Keys are ordered by the reversed comparator, so a later year iterates before an earlier
        // one. That iteration order is the order of the year items on the page.
        Map<Integer, List<ChangelogServerItem>> result = new LinkedTreeMap<>(Comparator.reverseOrder(), true);
        // Get-or-create per year; put stores a new list and simply re-stores an existing one, and
        // entries keep their server order within each year.
        versions.forEach(item -> {
            int year = item.getDate().getYear();
            List<ChangelogServerItem> data = result.get(year);
            if (data == null) {
                data = new ArrayList<>();
            }
            data.add(item);

            result.put(year, data);
        });

        return result;
    }

    /**
     * Fails if the year has no list in the map; years passed here always come from the map's own
     * key set.
     */
    private List<ChangelogItem> getChangelogItems(Map<Integer, List<ChangelogServerItem>> versionsByYear, Integer year, Version excludeVersion) {
        return versionsByYear.get(year)
            .stream()
            .filter(item -> !excludeVersion.equals(item.getVersion()))
            .map(this::mapToChangelogItem)
            .collect(Collectors.toList());
    }

    /**
     * Copies only date, version and info blocks; the version label is prefixed with "Start " and
     * the date is formatted with the D_MMMM_YYYY pattern.
     */
    private ChangelogItem mapToChangelogItem(ChangelogServerItem serverItem) {
        ChangelogItem item = new ChangelogItem();
        item.setDate(Pattern.D_MMMM_YYYY.formatter().format(serverItem.getDate()));
        item.setNumber("Start " + serverItem.getVersion());
        item.setInfo(
            serverItem.getInfo()
                .stream()
                .map(i -> {
                    ChangelogInfo info = new ChangelogInfo();
                    info.setHeader(i.getHeader());
                    info.setContent(i.getContent());
                    return info;
                })
                .collect(Collectors.toList())
        );
        return item;
    }
}
