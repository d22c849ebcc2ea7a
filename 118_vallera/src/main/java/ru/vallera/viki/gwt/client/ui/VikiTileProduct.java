/*
 * Renders the card for a non-empty tile, either a product or a group. The constructor first reads
 * the product item or the group id from the tile's data, and the rest of the setup depends on
 * which one was set. It then fills the labels, applies the styles and builds the layout. A null
 * item picks the group layout: a folder icon and a two-letter abbreviation, with the name nested
 * inside three panels. A non-null item shows just the abbreviation and the name. The clear button
 * is exposed so the owning wrapper can attach its listener.
 */
package ru.vallera.viki.gwt.client.ui;

import com.google.gwt.dom.client.Document;
import com.google.gwt.dom.client.Style;
import com.google.gwt.event.dom.client.DomEvent;

import gwt.material.design.client.base.MaterialWidget;
import gwt.material.design.client.constants.IconPosition;
import gwt.material.design.client.constants.IconSize;
import gwt.material.design.client.constants.IconType;
import gwt.material.design.client.constants.TextAlign;
import gwt.material.design.client.constants.WavesType;
import gwt.material.design.client.ui.MaterialButton;
import gwt.material.design.client.ui.MaterialLabel;
import gwt.material.design.client.ui.MaterialPanel;
import gwt.material.design.client.ui.html.Div;

import ru.vallera.viki.gwt.client.utils.GwtUtils;
import ru.vallera.viki.gwt.core.client.dto.ExtendedIconType;
import ru.vallera.viki.gwt.core.client.dto.GroupTile;
import ru.vallera.viki.gwt.core.client.dto.ProductTile;
import ru.vallera.viki.gwt.core.client.dto.Tile;
import ru.vallera.viki.gwt.core.client.dto.TileData;
import ru.vallera.viki.gwt.core.client.dto.TileGroup;
import ru.vallera.viki.gwt.core.client.dto.TileProduct;

public class VikiTileProduct extends MaterialWidget {

    private MaterialButton btnClear = new MaterialButton();
    private Div nameWrapper = new Div("__name-wrapper");
    private MaterialLabel shortName = new MaterialLabel();
    private MaterialLabel subShortName = new MaterialLabel();
    private MaterialLabel nameLabel = new MaterialLabel();
    /**
     * Set only for ProductTile, and groupId only for GroupTile. A tile of any other type leaves
     * both null, so it gets the group layout but not the viki-tile-group style.
     */
    private String item;
    private Integer groupId;

    /**
     * The order matters: item and groupId must be set before updateName, stylize and construct,
     * because all three branch on them.
     */
    VikiTileProduct(Tile tile) {
        super(Document.get().createDivElement());
        if (tile instanceof ProductTile) {
            TileProduct product = (TileProduct) ((ProductTile) tile).getTileData();
            item = product.getItem();
        } else if (tile instanceof GroupTile) {
            TileGroup group = (TileGroup) ((GroupTile) tile).getTileData();
            groupId = group.getGroupId();
        }
        updateName(tile.getTileData());
        stylize();
        construct();
    }

    public void stylize() {
        setStyleName("viki-tile-product");

        if (groupId != null) {
            addStyleName("viki-tile-group");
        }

        setShadow(1);
        shortName.addStyleName("__short-name");
        if (item == null) {
            shortName.addStyleName("group");
        }

        subShortName.addStyleName("__sub-short-name");
        nameLabel.setStyleName("__name");
        btnClear.addStyleName("__clear valign-wrapper white");
    }

    public void construct() {
        btnClear.setWaves(WavesType.RED);
        btnClear.setIconType(IconType.CLEAR);
        btnClear.setIconSize(IconSize.SMALL);
        btnClear.setTextAlign(TextAlign.CENTER);
        btnClear.setFloat(Style.Float.LEFT);
        btnClear.setIconPosition(IconPosition.NONE);
        // keeps the clear button from triggering the tile action
        btnClear.addMouseUpHandler(DomEvent::stopPropagation);

        // Group layout: the subShortName label is added as well, and the name sits three panels
        // deep inside nameWrapper.
        if (item == null) {
            MaterialPanel lbl1 = new MaterialPanel();
            MaterialPanel lbl2 = new MaterialPanel();
            MaterialPanel lbl3 = new MaterialPanel();
            nameWrapper.add(lbl1);
            lbl1.add(lbl2);
            lbl2.add(lbl3);
            lbl3.add(nameLabel);
            add(subShortName);
        } else {
            nameWrapper.add(nameLabel);
        }

        add(shortName);
        add(nameWrapper);
        add(btnClear);
    }

    /**
     * The full name always goes to nameLabel. Only the short label changes between the image case
     * and the text case.
     */
    private void updateName(TileData product) {
        String name = product.getName();
        if (product.getImageBase64() != null) {
            // The image string is placed as-is inside the CSS url(...), and no abbreviation text
            // is set in this case.
            shortName.getElement().getStyle().setBackgroundImage("url(" + product.getImageBase64() + ")");
        } else {
            String trimmed = GwtUtils.trimToEmpty(name);
            // Takes at most the first two characters of the trimmed name. For example, "  Coffee "
            // gives "Co", "A" gives "A", and an empty trimmed name gives an empty string, with no
            // index error.
            String abbreviation = trimmed.substring(0, Math.min(2, trimmed.length()));
            if (item != null) {
                shortName.setText(abbreviation);
            } else {
                subShortName.setText(abbreviation);
                // For groups the large label shows the folder glyph, and the abbreviation moves to
                // the smaller label.
                shortName.setText(ExtendedIconType.FOLDER.getChar());
            }
        }
        nameLabel.setText(name);
    }

    /**
     * Package-private, so VikiTile can attach its clear listener to the button.
     */
    MaterialButton getBtnClear() {
        return btnClear;
    }
}
