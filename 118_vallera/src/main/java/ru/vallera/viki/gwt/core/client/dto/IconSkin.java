/*
 * Describes an icon by name, color class, spin flag and optional pixel size, and builds a
 * gwt-material widget from that description when asWidget is called. A known IconType is drawn as
 * a MaterialIcon. Names starting with "mdi-" or "viki-" become a MaterialPanel carrying CSS
 * classes. Any other name is looked up as a gwt-material style name, with an "mdi-help-circle"
 * icon shown for unknown names. Setters return this so settings can be chained before rendering.
 */
package ru.vallera.viki.gwt.core.client.dto;

import com.google.gwt.user.client.rpc.IsSerializable;

import gwt.material.design.client.base.MaterialWidget;
import gwt.material.design.client.constants.IconPosition;
import gwt.material.design.client.constants.IconType;
import gwt.material.design.client.ui.MaterialIcon;
import gwt.material.design.client.ui.MaterialPanel;

public class IconSkin implements IsSerializable {
    /**
     * The CSS name of the icon; createIcon uses its prefix to choose how to draw it.
     */
    private String name;
    /**
     * Holds a ready CSS class. The public two-argument constructor stores it with a "viki-"
     * prefix, or as "" when the color is null.
     */
    private String color;
    private boolean spin;
    /**
     * Set only by the IconType constructor; when non-null it wins over name in createIcon.
     */
    private IconType iconType;
    private IconPosition iconPosition = IconPosition.LEFT;
    private int width;
    private int height;


    // GWT
    @SuppressWarnings("UnusedDeclaration")
    public IconSkin() {
    }

    public IconSkin(String icon, String color) {
        this.name = icon;
        // For example, a color of "red" becomes the class "viki-red", and a null color becomes ""
        // so no color class is added.
        this.color = color != null? "viki-" + color : "";
    }

    IconSkin(IconType iconType) {
        this.iconType = iconType;
        this.name = iconType.getCssName();
        this.color = "";
    }

    public IconSkin(ExtendedIconType extendedIconType, String color) {
        this(extendedIconType.getCssClass(), color);
    }
    public IconSkin(ExtendedIconType extendedIconType) {
        this(extendedIconType.getCssClass(), null);
    }

    public IconSkin setSpin(boolean spin) {
        this.spin = spin;
        return this;
    }

    /**
     * The checks run in order: a stored IconType, then the "mdi-" prefix, then the "viki-" prefix,
     * then a gwt-material lookup by style name. The last step falls back to "mdi-help-circle" when
     * the lookup returns IconType.DEFAULT.
     */
    private MaterialWidget createIcon(String icon){
        if (this.iconType != null) {
            return createMaterialIcon(iconType);
        } else if (icon.startsWith("mdi-")){
            return createExtendedMaterialIcon(icon, "mdi");
        } else if (icon.startsWith("viki-")){
            return createExtendedMaterialIcon(icon, "viki");
        } else {
            IconType iconType = IconType.fromStyleName(icon);
            if (iconType == IconType.DEFAULT){
                return createExtendedMaterialIcon("mdi-help-circle", "mdi");
            } else
                return createMaterialIcon(iconType);
        }
    }

    private MaterialWidget createExtendedMaterialIcon(String icon, String additional) {
        // The spin flag adds "viki-spin"; without it an empty string is passed in its place, as is
        // an empty color.
        return new MaterialPanel(new String[]{"viki-icon", "material-icons", additional,
                icon, color, (spin ? "viki-spin" : "")});
    }

    /**
     * Size in pixels the icon is drawn with (0: its own size).
     */
    public IconSkin setDimension(int width, int height) {
        this.width = width;
        this.height = height;
        return this;
    }

    public MaterialWidget asWidget() {
        MaterialWidget widget = createIcon(name);
        // The size is applied only when both width and height are above zero, so setting one of
        // them alone leaves the icon at its own size.
        if (width > 0 && height > 0) {
            widget.setPixelSize(width, height);
        }
        return widget;
    }

    /**
     * The given value is used as the color class as is, without the "viki-" prefix. It replaces
     * the stored color for all later calls, and this overload does not apply the pixel size.
     */
    public MaterialWidget asWidget(String color) {
        this.color = color;
        return createIcon(name);
    }

    private MaterialIcon createMaterialIcon(IconType iconType) {
        MaterialIcon result = new MaterialIcon(iconType);
        result.addStyleName("viki-icon " + color);
        return result;
    }

    public String getName() {
        return name;
    }

    @Override
    public String toString() {
        return "IconSkin{" +
                "icon='" + name + '\'' +
                ((color == null || color.isEmpty()) ? "" :
                                ", color='" + color + '\'') +
                '}';
    }

    public IconPosition getIconPosition() {
        return iconPosition;
    }

    public IconSkin setIconPosition(IconPosition iconPosition) {
        this.iconPosition = iconPosition;
        return this;
    }

}
