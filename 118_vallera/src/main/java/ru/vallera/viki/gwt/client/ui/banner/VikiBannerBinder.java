/*
 * Binds the banner's UI template: one binder instance, made once by GWT.create, builds the widget
 * tree and fills the given banner's fields.
 */
package ru.vallera.viki.gwt.client.ui.banner;

import com.google.gwt.core.client.GWT;
import com.google.gwt.uibinder.client.UiBinder;
import com.google.gwt.user.client.ui.Widget;

interface VikiBannerBinder extends UiBinder<Widget, VikiBanner> {

    VikiBannerBinder uiBinder = GWT.create(VikiBannerBinder.class);

    static Widget create(VikiBanner vikiBanner) {
        return uiBinder.createAndBindUi(vikiBanner);
    }

}
