/*
 * Drives the touchscreen tile-editing mode. It switches the tile grid into editing and turns taps
 * on empty, product and group tiles into the matching edit scenarios. Each change is written to
 * the shared catalog tile model, and the tile is then redrawn through the tiles manager. The model
 * and the start catalog service arrive asynchronously from the bundle manager in init, so the tile
 * handlers depend on both beans having been delivered. Opening a group tile enters a sub mode and
 * remembers the parent grid in subGroupId; finishing, or going idle, first leaves that sub mode
 * and only then returns to sale mode. Inserting storage that holds JSON files offers a tile
 * import.
 */
package ru.vallera.viki.touch.scenarios.catalog;

import java.io.IOException;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.function.Consumer;
import java.util.stream.Collectors;
import java.util.stream.StreamSupport;

import ru.vallera.pos.catalog.ProductTileEntity;
import ru.vallera.pos.start.catalog.StartCatalogService;
import ru.vallera.viki.catalog.CatalogTileModel;
import ru.vallera.viki.catalog.VikiCatalogServiceImpl;
import ru.vallera.viki.catalog.tiles.CatalogTile;
import ru.vallera.viki.catalog.tiles.CatalogTileGroup;
import ru.vallera.viki.core.annotations.Use;
import ru.vallera.viki.core.events.FinishEventListener;
import ru.vallera.viki.core.events.TileEventListener;
import ru.vallera.viki.core.events.TileGroupEventListener;
import ru.vallera.viki.core.events.USBStorageEventListener;
import ru.vallera.viki.core.scenarios.catalog.EditCatalogMode;
import ru.vallera.viki.core.scenarios.catalog.EditTileGroupScenario;
import ru.vallera.viki.core.scenarios.catalog.EditTileScenario;
import ru.vallera.viki.core.scenarios.catalog.EditTileSubGroupScenario;
import ru.vallera.viki.core.scenarios.catalog.ExportTilesScenario;
import ru.vallera.viki.core.scenarios.catalog.ImportTilesScenario;
import ru.vallera.viki.core.scenarios.catalog.SelectTileTypeScenario;
import ru.vallera.viki.core.scenarios.common.CatalogSearchResult;
import ru.vallera.viki.core.scenarios.common.CatalogSearchScenario;
import ru.vallera.viki.core.scenarios.purchase.products.errors.NotFoundProductParams;
import ru.vallera.viki.core.scenarios.purchase.products.errors.NotFoundProductScenario;
import ru.vallera.viki.core.scenarios.purchase.sale.SaleMode;
import ru.vallera.viki.core.utils.UIMapper;
import ru.vallera.viki.dependencies.VikiBundleManager;
import ru.vallera.viki.gwt.core.client.dto.BaseTile;
import ru.vallera.viki.gwt.core.client.dto.DialogImage;
import ru.vallera.viki.gwt.core.client.dto.GroupTile;
import ru.vallera.viki.gwt.core.client.dto.ProductTile;
import ru.vallera.viki.gwt.core.client.dto.Tile;
import ru.vallera.viki.gwt.core.client.dto.TileGroup;
import ru.vallera.viki.gwt.core.client.dto.TileProduct;
import ru.vallera.viki.gwt.dialogs.DialogManager;
import ru.vallera.viki.gwt.dialogs.collection.DialogsCommons;
import ru.vallera.viki.gwt.entities.header.HeaderMenuTools;
import ru.vallera.viki.gwt.entities.header.HeaderToolServerAction;
import ru.vallera.viki.gwt.entities.header.TileGroupServerAction;
import ru.vallera.viki.gwt.entities.slidemenu.MenuServerAction;
import ru.vallera.viki.gwt.main.UI;
import ru.vallera.viki.gwt.places.sale.CommonPurchasePlaceManager;
import ru.vallera.viki.gwt.places.sale.PurchaseManager;
import ru.vallera.viki.gwt.places.sale.TilesManager;
import ru.vallera.viki.lang.V;
import ru.vallera.viki.lang.VikiLang;

/**
 * Реализация режима настройки тачскрина
 */
public class EditCatalogModeImpl implements EditCatalogMode, 
		FinishEventListener, TileEventListener, TileGroupEventListener, 
		USBStorageEventListener {
	
	@Use
	private SaleMode saleMode;
	@Use
	private EditTileScenario editTile;
	@Use
	private EditTileGroupScenario editTileGroupScenario;
	@Use
	private EditTileSubGroupScenario editTileSubGroupScenario;
	@Use
	private CatalogSearchScenario search;
	@Use
	private SelectTileTypeScenario selectTileType;
	@Use
	private NotFoundProductScenario notFoundProductScenario;
	@Use
	private ExportTilesScenario exportTilesScenario;
	@Use
	private ImportTilesScenario importTilesScenario;
	
	@UI
	private CommonPurchasePlaceManager placeManager;
	@UI
	private PurchaseManager purchaseManager;
	@UI
	private TilesManager tilesManager;
	@UI
	private DialogManager dialogManager;
	
	/**
	 * Assigned by the callback registered in init and shared with the other catalog scenarios;
	 * null until the catalog bean is available.
	 */
	private CatalogTileModel tileModel;
	
	/**
	 * Assigned asynchronously in init; findProduct uses it to look up the scanned or searched
	 * item.
	 */
	private StartCatalogService catalogService;
	
	/**
	 * Grid number that contained the group tile last opened, so onFinishEvent can redraw that
	 * parent grid and tileSubGroupSelectedToEdit can find the group tile in it.
	 */
	private int subGroupId;

	private List<MenuServerAction> kebabActions;
	
	@Override
	public void init() {
		// Only registers callbacks, so tileModel and catalogService are filled whenever the beans
		// appear, possibly after init returns.
		VikiBundleManager.getBeanWhenAvailable(VikiCatalogServiceImpl.class, (vikiCatalog) -> this.tileModel = vikiCatalog.getCatalogTileModel());
		VikiBundleManager.getBeanWhenAvailable(StartCatalogService.class, (cs) ->this.catalogService = cs);
		// The list is built once, and getKebabActions hands out this same instance on every call.
		kebabActions = Arrays.asList(
			UIMapper.createKebabAction(V.L("Export.Tiles.Caption"), exportTilesScenario::run),
			UIMapper.createKebabAction(V.L("Import.Tiles.Caption"), importTilesScenario::run)
		);
	}
	
	@Override
	public void onActivateMode() {
		// Sets the texts and image shown while the tile grid is empty and turns off the tare and
		// deferred options for this mode.
		purchaseManager
				.setEmptyTitle(VikiLang.getString("Tiles.SetFastTiles"))
				.setEmptyDescription(VikiLang.getString("Tiles.SetProductsToTilesForFastAccess"))
				.setEmptyImage("edit_tiles")
				.setOpenTare(false)
				.setDefer(false);
	}

	@Override
	public List<MenuServerAction> getKebabActions() {
		return kebabActions;
	}
	
	@Override
	public HeaderMenuTools getHeaderMenuButton() {
		return HeaderMenuTools.BACKWARD;
	}

	@Override
	public void showMode() {
		// Switched back to false in onFinishEvent just before sale mode is reactivated.
		tileModel.withoutSummarizeModeProperty().set(true);
		placeManager.show("edit_tiles");
	}

	@Override
	public void beforeIdle() {
		// Going idle is handled like pressing back: in sub mode only the parent grid is restored,
		// otherwise the mode ends and sale mode takes over.
		onFinishEvent();
	}

	private void editTile(BaseTile tile) {
		// An empty result, for example a cancelled dialog or a group tile, leaves the model and
		// the screen untouched.
		editTile.runWith(tile).ifPresent(editResult ->{
			tileModel.updateTileShortName(tile, editResult.getTileName(), editResult.getTileAmount());
			// The model keeps the amount only through updateTileShortName, so the tile's own data
			// is updated too before it is redrawn.
			tile.getTileData().setAmount(editResult.getTileAmount());
			tilesManager.updateTile(tile);
		});
	}
	
	@Override
	public String getHeaderTitle() {
		return tileModel.getHeaderTitle();
	}
	
	@Override
	public void productTilePressed(ProductTile tile) {
		// The name is refreshed from the database first, so the edit dialog starts from the stored
		// name.
		editTile(tileModel.refreshTileNameFromDB(tile));
	}
	
	@Override
	public void groupTilePressed(GroupTile groupTile) {
		// getGroup is the grid holding the tapped tile, while the group id from the tile data is
		// the grid it opens; the first is kept so back can return to it.
		subGroupId = groupTile.getGroup();
		Integer groupId = groupTile.getTileData().getGroupId();
		tilesManager.updateTilesGroup(groupId,tileModel.getTiles(groupId));
		tileModel.setSubMode(true);
		tileModel.setHeaderTitle(groupTile.getTileData().getName());
		tileModel.setGroupId(groupId);
		updateHead();
	}
	
	@Override
	public void onFinishEvent() {
		// Two levels only: from a sub group, back returns to the grid saved in subGroupId; from
		// the top grid it leaves the mode entirely.
		if(tileModel.isSubMode()){
			tileModel.setSubMode(false);
			// Clearing the title makes getHeaderTitle fall back to whatever the model reports when
			// no sub group is open.
			tileModel.setHeaderTitle(null);
			tilesManager.updateTilesGroup(subGroupId,tileModel.getTiles(subGroupId));
			updateHead();
		} else {
			tileModel.withoutSummarizeModeProperty().set(false);
			saleMode.activate();
		}
	}
	
	@Override
	public void clearTile(Tile tile) {
		// The model addresses tiles by grid, row and column, so the cleared slot is described by
		// the same three values.
		CatalogTile catalogTile = new CatalogTile(tile.getGroup(), tile.getRow(), tile.getColumn());
		if(tile instanceof GroupTile){
			GroupTile groupTile = (GroupTile)tile;
			// For a group tile the model also receives the group id it points to, alongside the
			// position.
			catalogTile.setGroupId(groupTile.getTileData().getGroupId());
		}
		tileModel.resetTile(catalogTile);
		// The screen tile is reset and redrawn after the model has been changed.
		tile.reset();
		tilesManager.updateTile(tile);
	}

	@Override
	public void emptyTilePressed(Tile emptyTile) {
		assignProductOnTile(emptyTile);
	}
	
	@Override
	public void onTileGroupChange(Integer groupId) {
		tilesManager.updateTilesGroup(groupId, tileModel.getTiles(groupId));
	}

	private void assignProductOnTile(Tile tile) {
		// Grids below 5 may hold either a product or a group tile, so the user first chooses the
		// type; grids from 5 upwards skip that choice.
		if(tile.getGroup() < 5){
			selectTileType.run().ifPresent(result ->{
				switch (result.getTileType()) {
					case PRODUCT:
						search.run().ifPresent(findProduct(tile));
						break;
					case GROUP:
						TileGroup tileGroup = new TileGroup();
						tileGroup.setName(result.getGroupName());
						// The new group takes the model's next free id, and no amount is stored
						// for it, hence the null passed below.
						tileGroup.setGroupId(tileModel.getNextGroupId());
						// Built from the empty tile so the group tile takes over its position.
						GroupTile newTile = new GroupTile(tile, tileGroup);
						tileModel.updateTileShortName(newTile, tileGroup.getName(), null);
						tilesManager.updateTile(newTile);
						break;
					default:
						break;
				}
			});
		} else{
			//если тачка ведет к товару, то искать мы в любом случае хотим товар
			search.run().ifPresent(findProduct(tile));
		}
	}

	/**
	 * Returns a callback rather than running immediately so it can be passed to ifPresent; a
	 * cancelled search never reaches it.
	 */
	private Consumer<CatalogSearchResult> findProduct(Tile tile) {
	    return searchResult -> {
		String item = searchResult.getItem();
		ProductTileEntity productTile = catalogService.searchTileProduct(item);
		// An unknown item opens the not-found scenario and leaves the tile empty.
		if (productTile == null) {
		    notFoundProductScenario.executeSynced(NotFoundProductParams.byItem(item));
		} else {
		    updateTile(tile).accept(productTile);
		}
	    };
	}

	/**
	 * Copies item, name, price, amount, URL and image from the catalog entity into a new product
	 * tile built from the target slot, then saves its short name and amount in the model.
	 */
	private java.util.function.Consumer<ProductTileEntity> updateTile(Tile tile) {
	    return productTile -> {
		ProductTile newTile = new ProductTile(tile, new TileProduct().setItem(productTile.getItem())
			.setName(productTile.getName()).setPrice(productTile.getPrice()).setAmount(productTile.getAmount()).setUrl(productTile.getUrl())
			.setImageBase64(productTile.getImageContent()));			
		tileModel.updateTileShortName(newTile, productTile.getName(), productTile.getAmount());
		tilesManager.updateTile(newTile);
	    };
	}

	@Override
	public void tileGroupSelectedToEdit(TileGroupServerAction action) {
		editTileGroupScenario.runWith(action);
	}
	
	@Override
	public void tileSubGroupSelectedToEdit(HeaderToolServerAction action) {
			// Uses the group id stored by groupTilePressed, so this works only while a sub group
			// is open.
			CatalogTileGroup group = tileModel.getGroupById(tileModel.getGroupId());
			editTileSubGroupScenario.runWith(group);
			// The header title is set again after the edit so a renamed sub group shows its new
			// name.
			tileModel.setHeaderTitle(group.getName());
			// The group tile in the parent grid is found by matching its group id against the
			// group's order number, and only that one tile is redrawn.
			tileModel.getTiles(subGroupId)
				.stream().filter(t -> t instanceof GroupTile
										&& ((GroupTile)t).getTileData().getGroupId().intValue() == group.getOrderNumber())
				.findFirst()
				.ifPresent(tilesManager::updateTile);
			updateHead();
	}

	@Override
	public void eventInsert(Path root) {
		// Only the top level of the inserted root is scanned, and only files ending in .json are
		// taken.
		try (DirectoryStream<Path> stream = Files.newDirectoryStream(root, "*.json")) {
		    Set<Path> files = StreamSupport.stream(stream.spliterator(), false).collect(Collectors.toSet());
		    // Storage without JSON files raises no dialog at all.
		    if (files.isEmpty()) {
			return;
		    }
		    dialogManager.showDialog(DialogsCommons.warnConfirmation(DialogImage.PRODUCTS_WARN,
			    VikiLang.getString("Common.Buttons.Load"),
			    VikiLang.getString("Import.Tiles.Confirmation"),
			    files.size() == 1 ? V.L("Import.Tiles.Description", files.iterator().next().getFileName()) : null,
			    importTilesScenario::run,
			    dialogManager::closeDialog));
		} catch (IOException e) {

		}
	}
}
