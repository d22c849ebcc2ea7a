/*
 * Bundles the client's PNG images into one generated resource set. GWT.create builds the
 * implementation at compile time, and each accessor returns an ImageResource for the file named in
 * its Source annotation, resolved relative to this package, with top-level pictures under img/ and
 * dialog pictures under img/dialogs/. Widgets reach the images through the shared INSTANCE, either
 * by calling an accessor or, since the bundle extends ClientBundleWithLookup, by asking for a
 * resource by its accessor name. A Source path that names no existing file stops the GWT compile
 * rather than failing at run time.
 */
package ru.vallera.viki.gwt.client;

import com.google.gwt.core.client.GWT;
import com.google.gwt.resources.client.ClientBundle;
import com.google.gwt.resources.client.ClientBundleWithLookup;
import com.google.gwt.resources.client.ImageResource;

public interface VikiResources extends ClientBundleWithLookup {
    /**
     * Interface fields are implicitly static and final, so every caller shares this single
     * generated instance, created once when the interface is first initialized.
     */
    VikiResources INSTANCE =  GWT.create(VikiResources.class);

    /**
     * Lookup through ClientBundleWithLookup goes by accessor name, so the key here is the method
     * name viki_logo; renaming a method changes the key even though the file path stays the same.
     */
    @ClientBundle.Source("img/viki_logo.png")
    ImageResource viki_logo();

    @ClientBundle.Source("img/cynelin_logo.png")
    ImageResource cynelin_logo();

    @ClientBundle.Source("img/tobacco_screensaver.png")
    ImageResource tobacco_screensaver();

    @ClientBundle.Source("img/cynelin_key.png")
    ImageResource cynelin_key();

    @ClientBundle.Source("img/cynelin_key_screensaver.png")
    ImageResource cynelin_key_screensaver();

    @ClientBundle.Source("img/alert.png")
    ImageResource alert();

    @ClientBundle.Source("img/viki_logo_small.png")
    ImageResource viki_logo_small();

    /**
     * Two accessors read files both named tobacco.png: this one reads the copy under img/dialogs/,
     * while tobacco_banner reads the one directly under img/, so the folder, not the file name,
     * picks the picture.
     */
    @ClientBundle.Source("img/dialogs/tobacco.png")
    ImageResource tobacco();

    @ClientBundle.Source("img/tobacco.png")
    ImageResource tobacco_banner();

    @ClientBundle.Source("img/dialogs/cat_half_bag.png")
    ImageResource cat_half_bag();

    @ClientBundle.Source("img/dialogs/cat.png")
    ImageResource cat();

    @ClientBundle.Source("img/dialogs/barcode.png")
    ImageResource barcode();

    @ClientBundle.Source("img/dialogs/barcode_alert.png")
    ImageResource barcode_alert();

    @ClientBundle.Source("img/dialogs/alco_restriction.png")
    ImageResource alco_restriction();

    @ClientBundle.Source("img/dialogs/internet_banking_hint.png")
    ImageResource internet_banking_hint();

    @ClientBundle.Source("img/dialogs/internet_banking.png")
    ImageResource internet_banking();

    @ClientBundle.Source("img/dialogs/alco.png")
    ImageResource alco();

    @ClientBundle.Source("img/dialogs/alcohol.png")
    ImageResource alcohol();

    @ClientBundle.Source("img/dialogs/bad.png")
    ImageResource bad();

    @ClientBundle.Source("img/dialogs/bank.png")
    ImageResource bank();

    @ClientBundle.Source("img/dialogs/beer.png")
    ImageResource beer();

    @ClientBundle.Source("img/dialogs/bubbly.png")
    ImageResource bubbly();

    @ClientBundle.Source("img/dialogs/card_and_slips.png")
    ImageResource card_and_slips();

    @ClientBundle.Source("img/dialogs/change.png")
    ImageResource change();

    @ClientBundle.Source("img/dialogs/cognac.png")
    ImageResource cognac();

    @ClientBundle.Source("img/dialogs/delete_user.png")
    ImageResource delete_user();

    @ClientBundle.Source("img/dialogs/not_found.png")
    ImageResource not_found();

    @ClientBundle.Source("img/dialogs/ok.png")
    ImageResource ok();

    @ClientBundle.Source("img/dialogs/passport.png")
    ImageResource passport();

    @ClientBundle.Source("img/dialogs/printer.png")
    ImageResource printer();

    @ClientBundle.Source("img/dialogs/fn.png")
    ImageResource fn();

    @ClientBundle.Source("img/dialogs/products_warn.png")
    ImageResource products_warn();

    @ClientBundle.Source("img/dialogs/scales.png")
    ImageResource scales();

    @ClientBundle.Source("img/dialogs/scales_empty.png")
    ImageResource scales_empty();

    @ClientBundle.Source("img/dialogs/scales_error.png")
    ImageResource scales_error();

    @ClientBundle.Source("img/dialogs/scales_not_found.png")
    ImageResource scales_not_found();

    @ClientBundle.Source("img/dialogs/scales_scream.png")
    ImageResource scales_scream();

    @ClientBundle.Source("img/dialogs/plate.png")
    ImageResource plate();

    @ClientBundle.Source("img/dialogs/scan.png")
    ImageResource scan();

    @ClientBundle.Source("img/dialogs/tequila.png")
    ImageResource tequila();

    @ClientBundle.Source("img/dialogs/update.png")
    ImageResource update();

    @ClientBundle.Source("img/dialogs/update_ok.png")
    ImageResource update_ok();

    @ClientBundle.Source("img/dialogs/update_bad.png")
    ImageResource update_bad();
    
    @ClientBundle.Source("img/dialogs/cash_dead.png")
    ImageResource cash_dead();

    @ClientBundle.Source("img/dialogs/vodka.png")
    ImageResource vodka();

    @ClientBundle.Source("img/dialogs/wine.png")
    ImageResource wine();

    @ClientBundle.Source("img/dialogs/usb_storage.png")
    ImageResource usb_storage();

    /**
     * Several pictures come in a plain and a _white variant, each a separate file compiled as its
     * own entry in the bundle.
     */
    @ClientBundle.Source("img/dialogs/usb_storage_white.png")
    ImageResource usb_storage_white();

    @ClientBundle.Source("img/dialogs/wifi_alert.png")
    ImageResource wifi_alert();

    @ClientBundle.Source("img/dialogs/wifi_alert_white.png")
    ImageResource wifi_alert_white();

    @ClientBundle.Source("img/menu_header.png")
    ImageResource menu_header();

    /**
     * Accessor names of the first-start set drop the _settings ending of their files, so lookups
     * by name use first_start_begin, first_start_finish and first_start_kabinet, not the file
     * names.
     */
    @ClientBundle.Source("img/first_start_begin_settings.png")
    ImageResource first_start_begin();

    @ClientBundle.Source("img/first_start_finish_settings.png")
    ImageResource first_start_finish();

    @ClientBundle.Source("img/first_start_kabinet_settings.png")
    ImageResource first_start_kabinet();

    @ClientBundle.Source("img/first_start_kabinet_success.png")
    ImageResource first_start_kabinet_success();

    @ClientBundle.Source("img/first_start_kabinet_warning.png")
    ImageResource first_start_kabinet_warning();

    @ClientBundle.Source("img/first_start_watch_sales.png")
    ImageResource first_start_watch_sales();

    @ClientBundle.Source("img/first_start_run_shop.png")
    ImageResource first_start_run_shop();

    @ClientBundle.Source("img/first_start_earn_more.png")
    ImageResource first_start_earn_more();

    @ClientBundle.Source("img/first_start_edit_goods.png")
    ImageResource first_start_edit_goods();

    /**
     * Name lookups use emptyPurchase, not cashier, because the key is the method name rather than
     * the file name.
     */
    @ClientBundle.Source("img/cashier.png")
    ImageResource emptyPurchase();

    @ClientBundle.Source("img/products.png")
    ImageResource products();

    /**
     * Here too the key and the file differ: the key is edit_tiles while the file is edit.png.
     */
    @ClientBundle.Source("img/edit.png")
    ImageResource edit_tiles();

    @ClientBundle.Source("img/open_tare.png")
    ImageResource open_tare();

    @ClientBundle.Source("img/card.png")
    ImageResource card();

    /**
     * vikiPrint and vikiKey use camel case where the files use underscores, so a lookup by the
     * file's spelling, viki_print, finds nothing.
     */
    @ClientBundle.Source("img/viki_print.png")
    ImageResource vikiPrint();
    
    @ClientBundle.Source("img/viki_key.png")
    ImageResource vikiKey();

    @ClientBundle.Source("img/dialogs/defer.png")
    ImageResource defer();

    @ClientBundle.Source("img/dialogs/officers.png")
    ImageResource officers();

    @ClientBundle.Source("img/dialogs/tara.png")
    ImageResource tara();

    /**
     * zero_disabled is its own image, not a styled form of zero, so showing the disabled look
     * means swapping the resource.
     */
    @ClientBundle.Source("img/dialogs/zero.png")
    ImageResource zero();

    @ClientBundle.Source("img/dialogs/zero_disabled.png")
    ImageResource zero_disabled();

    @ClientBundle.Source("img/dialogs/zero_little.png")
    ImageResource zero_little();

    @ClientBundle.Source("img/tiles_banner.png")
    ImageResource tiles_banner();

    @ClientBundle.Source("img/yandex_pay.png")
    ImageResource yandex_pay();

    @ClientBundle.Source("img/unmarked_beer.png")
    ImageResource unmarked_beer();

    @ClientBundle.Source("img/milk_banner.png")
    ImageResource milk_banner();

    @ClientBundle.Source("img/required_marked_banner.png")
    ImageResource required_marked_banner();

    @ClientBundle.Source("img/viki_box_banner.png")
    ImageResource viki_box_banner();

    /**
     * Adding an image means adding a file under img/ and an accessor here; the generated INSTANCE
     * picks it up at the next compile without other registration.
     */
    @ClientBundle.Source("img/utm.png")
    ImageResource utm();
}
