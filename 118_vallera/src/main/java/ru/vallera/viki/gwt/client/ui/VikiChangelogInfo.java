/*
 * Renders one ChangelogInfo as a header label followed by one line per content string. Strings
 * starting with a sublist prefix become list items with that prefix replaced; the rest become
 * plain labels, and both kinds are styled info-content.
 */
package ru.vallera.viki.gwt.client.ui;

import com.google.gwt.dom.client.Document;
import com.google.gwt.user.client.ui.Label;

import gwt.material.design.client.base.MaterialWidget;
import gwt.material.design.client.ui.html.ListItem;

import ru.vallera.viki.gwt.client.utils.GwtUtils;
import ru.vallera.viki.gwt.core.client.dto.ChangelogInfo;

public class VikiChangelogInfo extends MaterialWidget {
    private final ChangelogInfo info;

    public VikiChangelogInfo(ChangelogInfo info) {
        super( Document.get().createDivElement() );

        this.info = info;

        construct();
        // stylize styles the header that construct creates, so this order matters.
        stylize();
    }

    private Label header;

    private void construct() {
        header = new Label( info.getHeader() );

        add( header );

        info.getContent().forEach(c -> {
            Label content = new Label();

            if ( GwtUtils.startsWithAny( c, GwtUtils.SUBLIST_PREFIX ) ) {
                ListItem listItem = new ListItem();
                // setInnerText inserts the content as text, so any markup in it is shown
                // literally, not parsed.
                listItem.getElement().setInnerText( GwtUtils.replaceEach( c, GwtUtils.SUBLIST_PREFIX,
                        GwtUtils.CLEAR_PREFIX ) );
                listItem.setStyleName( "info-content" );

                add( listItem );
            } else {
                content.setText( c );
                content.setStyleName( "info-content" );

                add( content );
            }
        });
    }

    private void stylize() {
        setStyleName( "viki-changelog-info" );

        header.setStyleName( "info-header" );
    }
}
