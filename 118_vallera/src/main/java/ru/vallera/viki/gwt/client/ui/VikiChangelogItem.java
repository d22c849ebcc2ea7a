/*
 * Shows one changelog entry as a header row (version number, then a note icon, then the date),
 * followed by one VikiChangelogInfo block per info entry in list order.
 */
package ru.vallera.viki.gwt.client.ui;

import com.google.gwt.dom.client.Document;
import com.google.gwt.user.client.ui.Label;

import gwt.material.design.client.base.MaterialWidget;
import gwt.material.design.client.constants.IconType;
import gwt.material.design.client.ui.MaterialIcon;
import gwt.material.design.client.ui.html.Div;

import ru.vallera.viki.gwt.core.client.dto.ChangelogItem;

public class VikiChangelogItem extends MaterialWidget {
    private final ChangelogItem item;

    public VikiChangelogItem(ChangelogItem item) {
        super( Document.get().createDivElement() );

        this.item = item;

        construct();
        // stylize touches the widgets that construct makes, so it has to run second.
        stylize();
    }

    private Div headerWrapper;
    private Label date, version;
    /**
     * Created in its initializer, which runs before the constructor body, so it already exists
     * when construct adds it.
     */
    private final MaterialIcon dateIcon = new MaterialIcon( IconType.EVENT_NOTE );

    private void construct() {
        headerWrapper = new Div();
        version = new Label( item.getNumber() );

        headerWrapper.add( version );

        date = new Label( item.getDate() );

        headerWrapper.add( dateIcon );
        headerWrapper.add( date );

        add( headerWrapper );

        item.getInfo().forEach(i -> add( new VikiChangelogInfo( i ) ));
    }

    private void stylize() {
        setStyleName( "viki-changelog-item" );

        headerWrapper.setStyleName( "item-header-wrapper" );
        version.setStyleName( "item-version" );
        date.setStyleName( "item-date" );
        dateIcon.setStyleName( "item-icon" );
    }
}
