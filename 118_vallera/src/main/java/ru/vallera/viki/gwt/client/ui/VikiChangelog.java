/*
 * Dialog that lists a ShowChangelogTask's entries: a title header followed by one disabled
 * VikiChangelogItem per entry. Everything sits inside a scroll panel, so the header scrolls with
 * the list. It has no properties to bind, and a request to close on an outside click does nothing.
 */
package ru.vallera.viki.gwt.client.ui;

import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.event.dom.client.ClickHandler;
import com.google.gwt.event.dom.client.DomEvent;

import gwt.material.design.client.ui.MaterialLabel;
import gwt.material.design.client.ui.MaterialDialogContent;

import ru.vallera.viki.gwt.client.ui.components.VikiScrollPanel;
import ru.vallera.viki.gwt.client.ui.dialogs.base.VikiDialogAbstract;
import ru.vallera.viki.gwt.core.client.dto.ChangelogItem;
import ru.vallera.viki.gwt.core.client.dto.Info;
import ru.vallera.viki.gwt.core.client.tasks.BaseDialogTask;
import ru.vallera.viki.gwt.core.client.tasks.ShowChangelogTask;

public class VikiChangelog extends VikiDialogAbstract<ShowChangelogTask, Info> implements IsOutClickClose {
    private MaterialLabel header;
    private MaterialDialogContent content;

    public VikiChangelog(ShowChangelogTask task) {
        super( task );

        // Clicks inside stop here and never reach handlers on enclosing elements.
        addDomHandler( (ClickHandler) DomEvent::stopPropagation, ClickEvent.getType() );
    }

    @Override
    protected void construct() {
        String headerText = task.getTitle();

        header = new MaterialLabel();
        // A null title gives an empty header rather than failing.
        header.setText( headerText != null ? headerText : "" );

        VikiScrollPanel scrollPane = new VikiScrollPanel();
        scrollPane.add( header );
        content = new MaterialDialogContent();

        // Entries appear in the order getItems returns them.
        for ( ChangelogItem changelogItem: task.getItems() ) {
            VikiChangelogItem item = new VikiChangelogItem( changelogItem );
            item.setEnabled( false );

            content.add( item );
        }

        scrollPane.add( content );
        add( scrollPane.asWidget() );
    }

    @Override
    protected void stylize() {
        // Relies on construct having created header and content; called earlier, it would hit null
        // fields.
        setStyleName( "viki-changelog" );

        header.setStyleName( "changelog-header" );
        content.setStyleName( "changelog-content" );
    }

    @Override
    public void fireEventClose() {

    }

    @Override
    protected void registerProperties(ShowChangelogTask task) {

    }
}
