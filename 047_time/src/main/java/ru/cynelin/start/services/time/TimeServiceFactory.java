/*
 * Lazily creates a single TimeServiceImpl in a static field. Later calls return that instance and
 * ignore their CommandLine argument.
 */
package ru.cynelin.start.services.time;

import ru.cynelin.start.services.commandline.CommandLine;

public class TimeServiceFactory {

    private static TimeServiceImpl timeService;

    public TimeServiceImpl getInstance(CommandLine commandLineService) {
        if (timeService == null) {
            timeService = new TimeServiceImpl(commandLineService);
        }
        return timeService;
    }
}
