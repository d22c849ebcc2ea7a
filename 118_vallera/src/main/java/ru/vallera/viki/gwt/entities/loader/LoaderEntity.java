/*
 * Progress loader entity with a percent property and a description property. generateTask
 * registers both with the entity's shadow and places the handles in a LoaderTask. The chaining
 * setters update those same property instances.
 */
package ru.vallera.viki.gwt.entities.loader;

import ru.vallera.viki.gwt.core.client.dto.LoaderInfo;
import ru.vallera.viki.gwt.core.client.dto.LoaderTask;
import ru.vallera.viki.gwt.entities.BaseShadow;
import ru.vallera.viki.gwt.entities.Entity;
import ru.vallera.viki.gwt.entities.VikiLongProperty;
import ru.vallera.viki.gwt.entities.VikiStringProperty;

public class LoaderEntity extends Entity<LoaderTask, BaseShadow, LoaderInfo> {

    private final VikiLongProperty percent;
    private final VikiStringProperty description;

    public LoaderEntity(LoaderInfo info) {
        super(info);
        // Percent starts at zero and description at an empty string, whichever constructor is
        // used.
        percent = VikiLongProperty.of(0L);
        description = VikiStringProperty.of("");
    }

    /**
     * Delegates to the info constructor, which sets the description to an empty string, and then
     * overwrites it with the given text.
     */
    public LoaderEntity(String description) {
        this(new LoaderInfo(0L));
        this.description.set(description);
    }

    @Override
    protected LoaderTask generateTask(BaseShadow shadow) {
        LoaderTask task = new LoaderTask();
        task.setPercent(shadow.registerClientProperty(percent));
        task.setDescription(shadow.registerClientProperty(description));
        return task;
    }

    @Override
    protected BaseShadow generateShadow(int entityId) {
        return new BaseShadow(entityId);
    }


    /**
     * Any long is accepted, with no range check. Returns this so calls can chain, as in
     * setPercent(50).setDescription(text).
     */
    public LoaderEntity setPercent(long percent) {
        this.percent.set(percent);
        return this;
    }

    public LoaderEntity setDescription(String description) {
        this.description.set(description);
        return this;
    }
}
