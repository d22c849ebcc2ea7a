/*
 * Holds the server-side state of a header: menu buttons, tabs and tools as server actions, plus
 * description, description-editing, summarize and edit-mode properties that all start empty or
 * false. The constructor turns the button and tool holders into their actions, while the tab list
 * is kept as passed. generateTask registers every action and property with the given shadow and
 * chains the resulting handles into a HeaderTask. setDescriptionEditingAction should be called
 * before generateTask, because the editing action is registered with whatever value the field
 * holds at that moment.
 */
package ru.vallera.viki.gwt.entities.header;

import java.util.List;
import java.util.stream.Collectors;

import ru.vallera.viki.gwt.core.client.dto.Info;
import ru.vallera.viki.gwt.core.client.tasks.header.HeaderTask;
import ru.vallera.viki.gwt.entities.BaseShadow;
import ru.vallera.viki.gwt.entities.Entity;
import ru.vallera.viki.gwt.entities.VikiBooleanProperty;
import ru.vallera.viki.gwt.entities.VikiProperty;
import ru.vallera.viki.gwt.entities.VikiStringProperty;

public class HeaderEntity extends Entity<HeaderTask, BaseShadow, Info> {

    private final List<HeaderToolServerAction> tools;
    private final List<TileGroupServerAction> tabs;
    private final List<HeaderToolServerAction> buttons;
    private final VikiProperty<String> description;
    private final VikiProperty<Boolean> descriptionEditing;
    /**
     * Not final and not set by the constructor, so it stays null until setDescriptionEditingAction
     * is called.
     */
    private HeaderToolServerAction descriptionEditingAction;
    private final VikiProperty<Boolean> summarize;
    private final VikiProperty<Boolean> editMode;


    /**
     * Passes null as the info to the base entity. HeaderTools gives each constant one shared
     * action, so two headers built from the same constant use the same action object.
     */
    public HeaderEntity(List<TileGroupServerAction> tabs, List<HeaderMenuTools> buttons, List<HeaderTools> tools) {
        super(null);
        this.tools = tools.stream().map(HeaderTools::getAction).collect(Collectors.toList());
        this.buttons = buttons.stream().map(HeaderMenuTools::getAction).collect(Collectors.toList());
        this.tabs = tabs;
        this.description = VikiStringProperty.empty();
        this.descriptionEditing = VikiBooleanProperty.of(false);
        this.summarize = VikiBooleanProperty.of(false);
        this.editMode = VikiBooleanProperty.of(false);
    }

    @Override
    protected HeaderTask generateTask(BaseShadow shadow) {
        HeaderTask headerTask = new HeaderTask();
        // Each list is mapped through shadow.registerAction in its own order. The full tab list is
        // used here, not the filtered getTabs(), so tabs in summarize mode are still sent to the
        // client.
        return headerTask
                .setMenuActions(buttons.stream().map(shadow::registerAction).collect(Collectors.toList()))
                .setTabs(tabs.stream().map(shadow::registerAction).collect(Collectors.toList()))
                .setTools(tools.stream().map(shadow::registerAction).collect(Collectors.toList()))
                .setDescription(shadow.registerClientProperty(description))
                .setDescriptionEditing(shadow.registerClientProperty(descriptionEditing))
                .setHeaderEditingAction(shadow.registerAction(descriptionEditingAction))
                .setSummarize(shadow.registerClientProperty(summarize)).
                setEditModeProperty(shadow.registerClientProperty(editMode));
    }

    @Override
    protected BaseShadow generateShadow(int key) {
        return new BaseShadow(key);
    }

    /**
     * Returns the same property instance that generateTask registers with the shadow, not a
     * snapshot of its value.
     */
    public VikiProperty<String> getDescription() {
        return description;
    }

    public VikiProperty<Boolean> getDescriptionEditing() {
        return descriptionEditing;
    }

    public VikiProperty<Boolean> getSummarize() {
        return summarize;
    }

    public VikiProperty<Boolean> getEditMode() {
        return editMode;
    }

    public void setDescriptionEditingAction(HeaderToolServerAction descriptionEditingAction) {
        this.descriptionEditingAction = descriptionEditingAction;
    }

    /**
     * Builds a new list holding only the tabs whose group reports notSummarizeMode(). The stored
     * tab list is left unchanged.
     */
    public List<TileGroupServerAction> getTabs() {
        return tabs.stream().filter(t -> t.getGroup().notSummarizeMode()).collect(Collectors.toList());
    }
}
