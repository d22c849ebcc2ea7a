/*
 * Draws one settings row as three panels: an icon slot on each side and a body holding a title and
 * a description. The row is kept in step with a BaseSettingsAction. The constructor builds the
 * widgets first and then, when an action is given, registers one callback per action property with
 * PropertyRegistrator. These callbacks fill the labels, swap icons and CSS classes, and toggle
 * visibility and enabled state.
 */
package ru.vallera.viki.gwt.client.ui;

import com.google.gwt.dom.client.Document;
import com.google.gwt.user.client.ui.Widget;

import gwt.material.design.client.constants.IconPosition;
import gwt.material.design.client.constants.WavesType;
import gwt.material.design.client.ui.MaterialLabel;

import ru.vallera.viki.gwt.client.ui.components.VikiPanel;
import ru.vallera.viki.gwt.client.ui.components.VikiScrollWidget;
import ru.vallera.viki.gwt.client.utils.GwtUtils;
import ru.vallera.viki.gwt.core.client.dto.IconSkin;
import ru.vallera.viki.gwt.core.client.properties.PropertyRegistrator;
import ru.vallera.viki.gwt.core.client.settings.BaseSettingsAction;

public class VikiBaseSettingsItem extends VikiScrollWidget {
    private MaterialLabel lblTitle;
    private MaterialLabel lblDescription;
    protected VikiPanel body;
    protected VikiPanel left;
    protected VikiPanel right;
    private String oldAdditionalStyle;
    private String description;
    private String suffix;

    public VikiBaseSettingsItem(BaseSettingsAction action) {
        super( Document.get().createDivElement() );

        // Must come before registerProperties, since every callback writes into widgets that
        // construct creates.
        construct();

        if ( action != null ) {
            registerProperties( action );
        }
    }

    void registerProperties(BaseSettingsAction action) {
        PropertyRegistrator.registerTextProperty( lblTitle, action.getTitle() );
        // Description and suffix are kept in fields so that a change to either one redraws the
        // label from the latest values of both.
        PropertyRegistrator.registerProperty( action.getDescription(), value -> {
            description = (String) value;
            updateDescription();
        } );
        PropertyRegistrator.registerProperty( action.getSuffix(), value -> {
            suffix = (String) value;
            updateDescription();
        } );
        PropertyRegistrator.registerProperty( action.getIconSkin(), value -> {
            IconSkin skin = (IconSkin) value;
            if ( skin != null ) {
                // Any position other than LEFT lands on the right. Replacing clears the whole
                // panel, so widgets added through addToLeft or addToRight are dropped too, while a
                // null skin keeps whatever is already there.
                if ( skin.getIconPosition() == IconPosition.LEFT ) replaceLeft( skin.asWidget() );
                else replaceRight( skin.asWidget() );
            }
        } );

        PropertyRegistrator.registerProperty( action.getAdditionalStyle(), styleValue -> {
            String additionalStyle = (String) styleValue;
            // The previous class is removed before the new one is added, so values replace each
            // other: "a" then "b" leaves only "b", and null removes "a" and adds nothing.
            if ( oldAdditionalStyle != null ) removeStyleName( oldAdditionalStyle );
            if ( additionalStyle != null ) addStyleName( additionalStyle );

            oldAdditionalStyle = additionalStyle;
        } );
        PropertyRegistrator.registerVisibleProperty( this, action.getVisible() );
        PropertyRegistrator.registerEnabledProperty( this, action.getEnabled() );

        // The title is read only once, at registration: a row whose title value is null then gets
        // the hidden class, and later title changes do not touch it.
        setStyleName( "hidden", action.getTitle().getValue() == null );
    }

    /**
     * Left empty, so waves settings, including the one subclasses make in their constructors,
     * change nothing.
     */
    @Override
    public void setWaves(WavesType waves) {

    }

    protected void addToLeft(Widget w) {
        left.add( w );
    }

    private void replaceLeft(Widget w) {
        left.clear();
        left.add( w );
    }

    private void replaceRight(Widget w) {
        right.clear();
        right.add( w );
    }

    public void addToRight(Widget w) {
        right.add( w );
    }

    private void construct() {
        lblTitle = new MaterialLabel();
        lblDescription = new MaterialLabel();
        body = new VikiPanel( "viki-settings-body" );
        left = new VikiPanel( "viki-settings-left" );
        right = new VikiPanel( "viki-settings-right" );
        body.add( lblTitle );
        body.add( lblDescription );
        add( left );
        add( body );
        add( right );

        addStyleName( "viki-settings-item" );

        lblTitle.setStyleName( "title" );
        lblDescription.setStyleName( "description" );
    }

    private void updateDescription() {
        boolean hasDescription = GwtUtils.isNotEmpty( description );
        boolean hasSuffix = GwtUtils.isNotEmpty( suffix );

        // The suffix only counts with a description: "10" and "sec" give "10 sec", and "10" alone
        // gives "10". An empty description hides the label whatever the suffix, and its old text
        // stays unchanged.
        if ( hasDescription ) lblDescription.setText( description + (hasSuffix ? " " + suffix : "") );
        lblDescription.setVisible( hasDescription );
    }
}
