package ru.cynelin.start.services.time;

import ru.cynelin.start.services.commandline.CommandLine;

public class TimeServiceFactory {

    /**
     * The field is static, so all factories share one service. The argument is used only on the
     * first call.
     */
    private static TimeServiceImpl timeService;

    public TimeServiceImpl getInstance(CommandLine commandLineService) {
        if (timeService == null) {
            timeService = new TimeServiceImpl(commandLineService);
        }
        return timeService;
    }

}
