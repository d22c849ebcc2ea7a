/*
 * Builds a search screen entity whose text box is fed by keyboard input. A KeyboardAccumulator
 * writes typed text into the input property, and a second string property bound to it forwards
 * changes to the caller's inputListener. The header, items and click action are set through
 * chained setters and read only when generateTask runs. That method packs them, with the
 * registered input property and click action, into a SearchTask. generateShadow hands the same
 * keyboard listener to the shadow, so key events reach the accumulator.
 */
package ru.vallera.viki.gwt.entities.search;

import java.util.function.Consumer;

import ru.vallera.viki.gwt.core.client.dto.SearchInfo;
import ru.vallera.viki.gwt.core.client.dto.TableItem;
import ru.vallera.viki.gwt.core.client.tasks.SearchTask;
import ru.vallera.viki.gwt.entities.Entity;
import ru.vallera.viki.gwt.entities.KeyboardListener;
import ru.vallera.viki.gwt.entities.RunnableAction;
import ru.vallera.viki.gwt.entities.VikiProperty;
import ru.vallera.viki.gwt.entities.VikiStringProperty;
import ru.vallera.viki.gwt.entities.dialog.KeyboardAccumulator;
import ru.vallera.viki.gwt.entities.dialog.entry.numpad.ShadowWithAccumulator;

public class SearchEntity extends Entity<SearchTask, ShadowWithAccumulator, SearchInfo> {
    private final VikiProperty<String> input = VikiStringProperty.of("");
    private final KeyboardListener keyboardListener;

    private RunnableAction onClickSearchBox;
    private TableItem searchHeader;
    private TableItem[] items;

    public SearchEntity(SearchInfo searchInfo, Consumer<String> inputListener, Consumer<String> onMainButtonAction) {
        // No add-button handler is passed, so the accumulator receives null for it.
        this(searchInfo, inputListener, onMainButtonAction, null);
    }

    public SearchEntity(SearchInfo searchInfo, Consumer<String> inputListener, Consumer<String> onMainButtonAction, Runnable onAddButtonAction) {
        super(searchInfo);

        keyboardListener = new KeyboardAccumulator(input::set, onMainButtonAction, onAddButtonAction);
        VikiStringProperty listener = VikiStringProperty.of("");
        listener.setServerListener(inputListener);
        // The listener property's server listener is inputListener, so binding it to input is how
        // typed text reaches the caller; input itself gets no server listener here.
        listener.bind(input);
    }

    @Override
    protected SearchTask generateTask(ShadowWithAccumulator shadow) {
        return new SearchTask()
                .setSearchHeader(searchHeader)
                .setItems(items)
                .setInput(shadow.registerClientProperty(input))
                .setAction(shadow.registerSimpleAction(onClickSearchBox));
    }


    @Override
    protected ShadowWithAccumulator generateShadow(int entityId) {
        return new ShadowWithAccumulator(keyboardListener, getId());
    }

    public SearchEntity setSearchHeader(TableItem searchHeader) {
        this.searchHeader = searchHeader;
        return this;
    }

    public SearchEntity setOnClickSearchBox(RunnableAction onClickSearchBox) {
        this.onClickSearchBox = onClickSearchBox;
        return this;
    }

    public VikiProperty<String> getInput() {
        return input;
    }

    public SearchEntity setItems(TableItem[] items) {
        this.items = items;
        return this;
    }

}
