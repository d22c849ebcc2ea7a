package ru.vallera.viki.gwt.launcher.browser.test;

import java.util.LinkedList;
import java.util.List;

/**
 * Класс запускает тестовую версию браузера со строго заданным размером окна и
 * масштабированием страницы.
 */
public class TestBrowser extends AbstractTestBrowser {
    /**
     * Ширина границ окна, которых не учитывает хром в запрашиваемых размерах окна.
     */
    private static final int BORDER_WIDTH = 16;
    /**
     * Added only to the default size. A 1024x768 setting gives --window-size=1040,826.
     */
    private static final int BORDER_HEIGHT = 58;

    private boolean headless;

    public TestBrowser(boolean headless) {
        this.headless = headless;
    }

    @Override
    protected List<String> getBrowserParameters(String urlToOpen) {
        List<String> params = new LinkedList<>();
        // Headless mode passes the URL as a plain argument; otherwise it goes into --app.
        if (headless) {
            params.add("--headless");
            params.add(urlToOpen);
        } else {
            params.add("--app=" + urlToOpen);
        }
        // The system property replaces the whole value, so it must already include the borders.
        params.add("--window-size=" + System.getProperty("viki.browser.window-size",
                (getSettings().getWidth() + BORDER_WIDTH) + "," + (getSettings().getHeight() + BORDER_HEIGHT)));
        params.add("--window-position=" + System.getProperty("viki.browser.window-position", "0,0"));
        params.add("--no-sandbox");
        return params;
    }

}
