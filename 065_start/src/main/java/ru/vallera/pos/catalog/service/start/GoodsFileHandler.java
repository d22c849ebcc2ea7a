/*
 * Reads a text exchange file one line at a time and turns it into catalog, tax, discount and
 * cashier changes. A line starting with `$$$` selects the command that governs the data lines
 * after it. Void commands act at once and then fall back to the default command. Data lines go to
 * the parser for the current command. Some are applied straight away: users, manual discounts,
 * action deletions and rows handed to the import batch. The rest are gathered in maps, sets and
 * flags that `getDiscountsToSave`, `execute` and the getters expose once every line has been
 * handled. Line order matters: tax rates must come before the group rates that refer to them.
 */
package ru.vallera.pos.catalog.service.start;

import java.sql.SQLException;
import java.time.DayOfWeek;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.compress.utils.Sets;
import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.vallera.cards.common.CardRange;
import ru.vallera.discounts.ApplyMode;
import ru.vallera.loyal.check.discount.DiscountType;
import ru.vallera.pos.catalog.service.start.atolparser.AtolCommand;
import ru.vallera.pos.catalog.service.start.atolparser.AtolParserUtils;
import ru.vallera.pos.catalog.service.start.atolparser.parsers.AlcCodesParser;
import ru.vallera.pos.catalog.service.start.atolparser.parsers.AutoDiscCondsParser;
import ru.vallera.pos.catalog.service.start.atolparser.parsers.BarcodeParser;
import ru.vallera.pos.catalog.service.start.atolparser.parsers.DeleteAlcocodesByAlcocodeParser;
import ru.vallera.pos.catalog.service.start.atolparser.parsers.DeleteAlcocodesByGoodsCodeParser;
import ru.vallera.pos.catalog.service.start.atolparser.parsers.DeleteGoodsOrBarcodesParser;
import ru.vallera.pos.catalog.service.start.atolparser.parsers.DeleteMarketingActionParser;
import ru.vallera.pos.catalog.service.start.atolparser.parsers.FixDiscsParser;
import ru.vallera.pos.catalog.service.start.atolparser.parsers.GoodsParser;
import ru.vallera.pos.catalog.service.start.atolparser.parsers.MarketingActionParser;
import ru.vallera.pos.catalog.service.start.atolparser.parsers.MarketingConditionParser;
import ru.vallera.pos.catalog.service.start.atolparser.parsers.MarketingEventParser;
import ru.vallera.pos.catalog.service.start.atolparser.parsers.SettingsParser;
import ru.vallera.pos.catalog.service.start.atolparser.parsers.TaxGroupRateParser;
import ru.vallera.pos.catalog.service.start.atolparser.parsers.TaxRateParser;
import ru.vallera.pos.catalog.service.start.atolparser.parsers.UserParser;
import ru.vallera.pos.catalog.service.start.atolparser.parsers.WaresParamsParser;
import ru.vallera.pos.catalog.service.start.atolparser.types.AlcCodesParsed;
import ru.vallera.pos.catalog.service.start.atolparser.types.AutoDiscCondsParsed;
import ru.vallera.pos.catalog.service.start.atolparser.types.DataType;
import ru.vallera.pos.catalog.service.start.atolparser.types.DeleteGoodsOrBarcodesParsed;
import ru.vallera.pos.catalog.service.start.atolparser.types.DeleteMarketingActionParsed;
import ru.vallera.pos.catalog.service.start.atolparser.types.FixDiscsParsed;
import ru.vallera.pos.catalog.service.start.atolparser.types.GoodsParsed;
import ru.vallera.pos.catalog.service.start.atolparser.types.MarketingActionParsed;
import ru.vallera.pos.catalog.service.start.atolparser.types.MarketingConditionParsed;
import ru.vallera.pos.catalog.service.start.atolparser.types.MarketingEventParsed;
import ru.vallera.pos.catalog.service.start.atolparser.types.SettingsParsed;
import ru.vallera.pos.catalog.service.start.atolparser.types.TaxGroupRateParsed;
import ru.vallera.pos.catalog.service.start.atolparser.types.TaxRateParsed;
import ru.vallera.pos.catalog.service.start.atolparser.types.WaresParamsParsed;
import ru.vallera.pos.check.CheckService;
import ru.vallera.pos.egais.EgaisBridge;
import ru.vallera.pos.start.loyal.StartDiscountActionVO;
import ru.vallera.pos.start.loyal.StartLoyalService;
import ru.vallera.pos.user.UserVO;
import ru.vallera.utils.XMLUtils;
import ru.vallera.viki.dependencies.VikiBundleManager;
import ru.vallera.viki.user.UserInfo;
import ru.vallera.viki.user.VikiRight;
import ru.vallera.viki.user.VikiUserService;
import ru.cynelin.start.catalog.DataSource;
import ru.cynelin.start.catalog.Tax;
import ru.cynelin.start.server.kontur_market.KonturMarketConnector;
import ru.cynelin.utils.time.StopTimer;

/**
 * No method clears the collected maps, sets or flags, so one instance holds the results of one run
 * of `handle` calls.
 */
public class GoodsFileHandler {

    private static final Logger log = LoggerFactory.getLogger(GoodsFileHandler.class);

    /**
     * A line that begins with this prefix, `COMMAND_PREFIX_2` or `COMMAND_PREFIX_3` is dropped
     * whole in `handle`, before the command prefix is checked.
     */
    private static final String COMMENT_PREFIX = "//";
    /**
     * When a line starts with this prefix, every `$` anywhere in the line is stripped before the
     * command name is looked up, not just the leading three.
     */
    private static final String COMMAND_PREFIX = "$$$";
    private static final String COMMAND_PREFIX_2 = "#";
    private static final String COMMAND_PREFIX_3 = "@";
    /**
     * This command is in force before the first command line and again after each void command, so
     * data lines that follow a void command are handled under it.
     */
    private static final AtolCommand DEFAULT_COMMAND = AtolCommand.ADDQUANTITY;

    private final ImportProductsBatch importProductsBatch;
    private final StartLoyalService loyalService;

    /**
     * Maps a rate code to its tax, filled by `TAX_RATES` lines. `putIfAbsent` keeps the first rate
     * seen for a code and ignores later duplicates.
     */
    private final Map<Integer, Tax> taxByTaxRateCode = new HashMap<>();
    /**
     * Maps a group code to its tax, looked up through `taxByTaxRateCode`, so a group can only
     * refer to a rate loaded earlier in the same run.
     */
    private final Map<Integer, Tax> taxByTaxGroupCode = new HashMap<>();
    /**
     * The goods parser is given the group map at construction, while it is still empty. Entries
     * appear in it only as `TAX_GROUP_RATES` lines are handled.
     */
    private final GoodsParser goodsParser = new GoodsParser(taxByTaxGroupCode);
    private final AlcCodesParser alcCodesParser = new AlcCodesParser();
    private final BarcodeParser barcodeParser = new BarcodeParser();
    private final AutoDiscCondsParser autoDiscCondsParser = new AutoDiscCondsParser();
    /**
     * The two delete parsers are instances of one class and differ only in the `DataType` passed
     * in.
     */
    private final DeleteMarketingActionParser deleteMarketingActionParser = new DeleteMarketingActionParser(DataType.DELETEMARKETINGACTIONSBYCODE);
    private final DeleteMarketingActionParser deleteMarketingEventsActionParser =
            new DeleteMarketingActionParser(DataType.DELETEALLMARKETINGEVENTSBYACTIONCODE);
    private final MarketingActionParser marketingActionParser = new MarketingActionParser();
    private final MarketingEventParser marketingEventParser = new MarketingEventParser();
    private final MarketingConditionParser marketingConditionParser = new MarketingConditionParser();
    private final SettingsParser settingsParser = new SettingsParser();
    private final FixDiscsParser fixDiscsParser = new FixDiscsParser();
    private final WaresParamsParser waresParamsParser = new WaresParamsParser();
    private final DeleteGoodsOrBarcodesParser deleteGoodsOrBarcodesParser = new DeleteGoodsOrBarcodesParser();
    private final DeleteAlcocodesByGoodsCodeParser deleteAlcocodesByGoodsCodeParser = new DeleteAlcocodesByGoodsCodeParser();
    private final DeleteAlcocodesByAlcocodeParser deleteAlcocodesByAlcocodeParser = new DeleteAlcocodesByAlcocodeParser();
    private final TaxGroupRateParser taxGroupRateParser = new TaxGroupRateParser();
    private final TaxRateParser taxRateParser = new TaxRateParser();
    private final UserParser userParser = new UserParser();

    /**
     * These deletion requests are only collected here. The handler applies none of them and
     * exposes them through its getters.
     */
    private final Set<String> goodsToDelete = new HashSet<>();
    private final Set<String> barcodesToDeleteByGoodsCode = new HashSet<>();
    /**
     * Holds just the barcode value from a delete line that names one. A delete line without a
     * barcode adds its goods code to `barcodesToDeleteByGoodsCode` instead.
     */
    private final Set<String> barcodesToDeleteByGoodsCodeAndBarcode = new HashSet<>();
    private final Set<String> alcocodesToDeleteByGoodsCode = new HashSet<>();
    private final Set<String> alcocodesToDeleteByAlcocode = new HashSet<>();
    /**
     * Maps a scheme code to goods or group codes. It is fed by `WARES_PARAMS` lines, by the
     * optional code on `AUTODISCCONDS` lines and by the discount scheme on goods lines.
     * `getDiscountsToSave` attaches these codes to the scheme's actions.
     */
    private final Map<Long, Set<String>> groupOrGoodsCodesBySchema = new HashMap<>();
    /**
     * Maps a scheme code to the auto discount actions from `AUTODISCCONDS` lines; nothing is saved
     * until `getDiscountsToSave` runs.
     */
    private final Map<Long, Set<StartDiscountActionVO>> actionsBySchema = new HashMap<>();
    /**
     * Maps a marketing action to its events. A key may be a placeholder built from the action code
     * alone when events arrive before their action line.
     */
    private final Map<MarketingActionParsed, Set<MarketingEventParsed>> marketingEventsByMarketingActions = new HashMap<>();
    /**
     * Maps an event code to its conditions; they are joined to events by that code when the
     * discounts are built.
     */
    private final Map<Long, Set<MarketingConditionParsed>> marketingConditionsByEvent = new HashMap<>();

    /**
     * These three beans are filled by callbacks registered with the bundle manager in the
     * constructor, not passed in by the caller.
     */
    private EgaisBridge egais;
    private VikiUserService userService;
    private KonturMarketConnector konturMarket;

    /**
     * The command whose parser handles the next data line; each command line replaces it.
     */
    private AtolCommand currentCommand = DEFAULT_COMMAND;
    /**
     * Set only by void commands and read by the caller through the public getters. The handler
     * itself deletes nothing because of these flags.
     */
    private boolean needToDeleteAllBarcodes;
    private boolean needToDeleteAllGoods;
    private boolean needToDeleteAllAlcocodes;
    /**
     * Value of the `InternalDefaultSchmRecID` setting, where 0 means not set. A scheme with this
     * code keeps its actions even when no goods are linked to it.
     */
    private long autoDiscountSchemaCodeWithoutGoods;

    public GoodsFileHandler(ImportProductsBatch importProductsBatch, StartLoyalService loyalty) {
        this.importProductsBatch = importProductsBatch;
        this.loyalService = loyalty;
        VikiBundleManager.getBeanWhenAvailable(EgaisBridge.class, eb -> egais = eb);
        VikiBundleManager.getBeanWhenAvailable(VikiUserService.class, eb -> userService = eb);
        VikiBundleManager.getBeanWhenAvailable(KonturMarketConnector.class, eb -> konturMarket = eb);
        // The tax switch flag is fixed here. It comes from `needToSwitchTax22` when a
        // `CheckService` bean is present, and is false otherwise.
        taxRateParser.setNeedToSwitchTax22(VikiBundleManager.getBeanOptional(CheckService.class)
                .map(StartCatalogServiceImpl::needToSwitchTax22)
                .orElse(false));
    }

    /**
     * Обрабатывает строку из файла.
     *
     * @param rawLine сырая строка, полученная из файла
     */
    public void handle(String rawLine) {
        // The BOM is removed before trimming. `trimToNull` turns blank or whitespace-only lines
        // into null, which the next check drops.
        String line = StringUtils.trimToNull(XMLUtils.removeBOM(rawLine));

        if (line == null || line.startsWith(COMMENT_PREFIX) || line.startsWith(COMMAND_PREFIX_2)
                || line.startsWith(COMMAND_PREFIX_3)) {
            // пустые строки и комментарии пропускаем
            return;
        }

        if (line.startsWith(COMMAND_PREFIX)) {
            // если строка начинается с $$$, значит это строка с новой командой
            currentCommand = AtolCommand.getByName(line.replace("$", "")); // определим какая это команда
            // An unknown or unsupported command is still kept as current, so the data lines after
            // it are dispatched by its data type rather than by the previous command.
            if (currentCommand == AtolCommand.UNKNOWN_COMMAND) {
                log.warn("Unknown command {}", line);
            } else if (currentCommand.getDataType() == DataType.NOT_YET_SUPPORTED) {
                log.warn("Command {} not yet supported", currentCommand);
            } else if (currentCommand.getDataType() == DataType.VOID) {
                // A void command carries no data and runs on its own command line. A failure is
                // logged with the stack trace and does not stop the rest of the file.
                try {
                    processVoidOperation(currentCommand, line);
                } catch (Exception e) {
                    log.error("Error on processing command $$${}, {}", currentCommand, line, e);
                }
                // Reset so that data lines after a void command are not read as belonging to it.
                currentCommand = DEFAULT_COMMAND;
            }
        } else {
            // обработка данных из строки
            try {
                // An exception from parsing or storing a data line is logged with only its class
                // name and message. Handling goes on with the next line, and that line's data is
                // not kept.
                processDataOperation(line);
            } catch (Exception e) {
                log.error("Error on parsing line for command $$${}:\n{}\n{}.Message is '{}'",
                        currentCommand, line, e.getClass().getSimpleName(), e.getMessage());
            }
        }
    }

    /**
     * Обработка строки с данными
     *
     * @param line строка для обработки
     */
    private void processDataOperation(String line) throws Exception {
        StopTimer timer = new StopTimer();
        // Catalog types (goods, barcodes, alcohol codes and their deletions, wares params, tax
        // rates and tax groups) are skipped while the Kontur Market connector reports itself
        // active. Discounts, marketing data, settings and users are handled either way.
        switch (currentCommand.getDataType()) {
            case GOODS:
                if (!konturMarket.isActive()) {
                    processAddGoodsCommand(line);
                }
                break;
            case BARCODES:
                if (!konturMarket.isActive()) {
                    processAddBarcodesCommand(line);
                }
                break;
            case ALCCODES:
                if (!konturMarket.isActive()) {
                    processAddAlcCodesCommand(line);
                }
                break;
            case DELETEALCCODESBYWARE:
                if (!konturMarket.isActive()) {
                    processDeleteAlcocodesByItemCommand(line);
                }
                break;
            case DELETEALCCODESBYALCCODE:
                if (!konturMarket.isActive()) {
                    processDeleteAlcocodesByAlcocodeCommand(line);
                }
                break;
            case AUTODISCCONDS:
                processAutoDiscCondsCommand(line);
                break;
            case FIXDISCS:
                processFixDiscsCommand(line);
                break;
            case DELETEMARKETINGACTIONSBYCODE:
                deleteMarketingActionsCommand(line);
                break;
            case DELETEALLMARKETINGEVENTSBYACTIONCODE:
                deleteMarketingEventsActionsCommand(line);
                break;
            case ADDMARKETINGACTIONS:
                processMarketingActionsCommand(line);
                break;
            case ADDMARKETINGEVENTS:
                processMarketingEventsCommand(line);
                break;
            case ADDMARKETINGCONDITIONS:
                processMarketingConditionsCommand(line);
                break;
            case WARES_PARAMS:
                if (!konturMarket.isActive()) {
                    processWaresParamsCommand(line);
                }
                break;
            case SETTINGS:
                processAddSettingsCommand(line);
                break;
            case DELETEBARCODESBYWARECODE:
                if (!konturMarket.isActive()) {
                    processDeleteBarcodesCommand(line);
                }
                break;
            case DELETEWARESBYWARECODE:
                if (!konturMarket.isActive()) {
                    processDeleteGoodsCommand(line);
                }
                break;
            case TAX_RATES:
                if (!konturMarket.isActive()) {
                    processAddTaxRateCommand(line);
                }
                break;
            case TAX_GROUP_RATES:
                if (!konturMarket.isActive()) {
                    processAddTaxGroupRateCommand(line);
                }
                break;
            case ADDUSERS:
                processCashierAddCommand(line);
                break;
            case DELETEUSERSBYCODE:
                processCashierDeleteCommand(line);
                break;
            // A data type without a case drops the line without a warning; only the debug timing
            // below is logged.
            default:
                break;
        }
        // Reached for skipped lines too, but not when a handler throws.
        log.debug("processDataOperation(\"{}\") for command '{}' complete in {}", line,
                currentCommand.getDataType().name(), timer.getElapsedTimeAsStringAndRestart());
    }

    /**
     * Updates or creates a user by tab number. An existing user found by tab number is updated;
     * otherwise a new `UserInfo` holding only the tab number is used. Name, hashed PIN, card and
     * INN are then taken from the line.
     */
    private void processCashierAddCommand(String line) {
        UserVO userVO = userParser.parse(line).getUserVO();
        // `orElse` builds the new `UserInfo` even when a user is found, but uses it only when the
        // lookup returned null.
        UserInfo userInfo = Optional.ofNullable(userService.findUserInfoByTabNumber(userVO.getTabNumber()))
                .orElse(new UserInfo().setTabNum(userVO.getTabNumber()));
        userInfo.setName(userVO.getName());
        userInfo.setHashedPin(userVO.getPasswordUnique());
        userInfo.setCardNumber(userVO.getSet10Card());
        userInfo.setInn(userVO.getInn());
        // Every add line passes the default cashier rights to `updateUser`, whether the user was
        // new or already existed.
        userService.updateUser(userInfo, VikiRight.getDefaultCashiersRights());
    }

    /**
     * A tab number with no matching user leaves everything as it was.
     */
    private void processCashierDeleteCommand(String line) {
        Optional.ofNullable(userService.findUserInfoByTabNumber(userParser.parse(line).getUserVO().getTabNumber()))
                .ifPresent(userInfo -> userService.deleteUser(userInfo));
    }

    private void processAddTaxRateCommand(String line) {
        TaxRateParsed parsed = taxRateParser.parse(line);
        taxByTaxRateCode.putIfAbsent(parsed.getRateCode(), parsed.getRate());
    }

    /**
     * The rate code must have been loaded by an earlier `TAX_RATES` line, otherwise
     * `CatalogParserException` is thrown and `handle` logs it. For example, group 3 pointing at
     * rate 1 succeeds only after the line for rate 1. A group code that is already mapped keeps
     * its first tax.
     */
    private void processAddTaxGroupRateCommand(String line) {
        TaxGroupRateParsed parsed = taxGroupRateParser.parse(line);
        if (!taxByTaxRateCode.containsKey(parsed.getRateCode())) {
            throw new CatalogParserException("Нет соответствующей налоговой ставки");
        }
        taxByTaxGroupCode.putIfAbsent(parsed.getGroupCode(), taxByTaxRateCode.get(parsed.getRateCode()));
    }

    private void processDeleteGoodsCommand(String line) {
        DeleteGoodsOrBarcodesParsed parsed = deleteGoodsOrBarcodesParser.parse(line);
        goodsToDelete.add(parsed.getCode());
    }

    private void processDeleteBarcodesCommand(String line) {
        DeleteGoodsOrBarcodesParsed parsed = deleteGoodsOrBarcodesParser.parse(line);
        if (parsed.getBarcode() != null) {
            barcodesToDeleteByGoodsCodeAndBarcode.add(parsed.getBarcode());
        } else {
            barcodesToDeleteByGoodsCode.add(parsed.getCode());
        }
    }

    private void processDeleteAlcocodesByItemCommand(String line) {
        AlcCodesParsed parsed = deleteAlcocodesByGoodsCodeParser.parse(line);
        alcocodesToDeleteByGoodsCode.add(parsed.getCode());
    }

    /**
     * One line may name several alcohol codes, and all of them are queued.
     */
    private void processDeleteAlcocodesByAlcocodeCommand(String line) {
        AlcCodesParsed parsed = deleteAlcocodesByAlcocodeParser.parse(line);
        alcocodesToDeleteByAlcocode.addAll(parsed.getAlcoholCodes());
    }

    /**
     * Only `InternalDefaultSchmRecID` is understood. `toLong` gives 0 for a missing or non-numeric
     * value, so "12" becomes 12 and "abc" becomes 0, and 0 counts as unset later. A later line for
     * the same key replaces the earlier value.
     */
    private void processAddSettingsCommand(String line) {
        SettingsParsed parsed = settingsParser.parse(line);
        if (parsed.getKey().equals("InternalDefaultSchmRecID")) {
            autoDiscountSchemaCodeWithoutGoods = NumberUtils.toLong(parsed.getValue(), 0);
            log.warn("InternalDefaultSchmRecID set to {}", parsed.getValue());
        } else {
            log.warn("Unsupported setting [{}]", line);
        }
    }

    /**
     * Обработка команды, не требующей данных.
     *
     * @param command одна из команд, для которой требуется выполнение действия без данных
     * @param line    любой текст строки, сейчас не содержит данных
     */
    private void processVoidOperation(AtolCommand command, String line) {
        StopTimer timer = new StopTimer();
        // The effects differ by command. EGAIS data, loyalty actions and users are deleted at
        // once, while goods, barcodes and alcohol codes are only flagged for the caller.
        switch (command) {
            case CS_DELETE_EGAIS_DATA:
                log.info("All EGAIS data stored in DB will be deleted");
                egais.deleteAllDataInDB();
                break;
            case DELETEALLWARES:
                log.info("All goods will be deleted");
                setNeedToDeleteAllGoods();
                break;
            case DELETEALLBARCODES:
                log.info("All barcodes will be deleted");
                setNeedToDeleteAllBarcodes();
                break;
            case DELETEALLALCCODES:
                log.info("All alcocodes will be deleted");
                setNeedToDeleteAllAlcocodes();
                break;
            // Deleting all schemes and deleting all conditions lead to the same call.
            case DELETEALLAUTODISCSCHMS:
            case DELETEALLAUTODISCCONDS:
                log.info("All auto discounts will be deleted");
                loyalService.deleteAllAutoActions1S();
                break;
            case DELETEALLFIXDISCS:
                log.info("All manual discounts will be deleted");
                loyalService.deleteAllManualActions1S();
                break;
            // Removes both manual and auto actions, the union of the two cases above.
            case DELETEALLMARKETINGACTIONS:
                log.info("All discounts will be deleted");
                loyalService.deleteAllManualActions1S();
                loyalService.deleteAllAutoActions1S();
                break;
            case DELETEALLUSERS:
                log.info("All cashiers will be deleted");
                // Only visible users whose `isDeletable` returns true are removed.
                userService.getVisibleUsers().stream().filter(UserInfo::isDeletable).forEach(userService::deleteUser);
                break;
            // Void commands without a case are only logged.
            default:
                log.warn("Not yet supported void operation {}", line);
                break;
        }
        log.debug("processVoidOperation({}, \"{}\") complete in {}", command.name(), line,
                timer.getElapsedTimeAsStringAndRestart());
    }

    /**
     * Обрабатывает строку с автоматической скидкой, включая скидку и код товара или товарной группы, если он заявлен.
     *
     * @param line строка из файла
     */
    private void processAutoDiscCondsCommand(String line) {
        // Actions are grouped by scheme code here rather than saved. Goods are attached in
        // `getDiscountsToSave`, so `WARES_PARAMS` lines for the scheme may come before or after
        // this line.
        AutoDiscCondsParsed parsed = autoDiscCondsParser.parse(line);
        actionsBySchema
                .computeIfAbsent(parsed.getSchemeCode(), code -> new HashSet<>())
                .add(parsed.getDiscountActionVO());

        // привязка условия к скидке через WARES_PARAMS
        if (parsed.getGoodsOrGroupCode() != null) {
            addWaresParam(new WaresParamsParsed(parsed.getSchemeCode(), parsed.getGoodsOrGroupCode()));
        }
    }

    /**
     * Сохраняет в Старт ручную скидку из строки файла.
     *
     * @param line строка из файла
     */
    private void processFixDiscsCommand(String line) {
        // Manual discounts skip the deferred collections and go to the loyalty service as each
        // line is read.
        FixDiscsParsed parsed = fixDiscsParser.parse(line);
        loyalService.saveDiscountAction(parsed.getDiscountActionVO());
    }

    private void deleteMarketingActionsCommand(String line) {
        DeleteMarketingActionParsed parsed = deleteMarketingActionParser.parse(line);
        // формируем гуиды из кодов акций
        long begin = Long.parseLong(AtolParserUtils.calculateGuid(parsed.getCodeBegin(), 0));
        long end = Long.parseLong(AtolParserUtils.calculateGuid(
                ObjectUtils.defaultIfNull(parsed.getCodeEnd(), parsed.getCodeBegin()), 9_999_999_999L));
        loyalService.deleteActionByGuidRange(begin, end);
    }

    private void deleteMarketingEventsActionsCommand(String line) {
        DeleteMarketingActionParsed parsed = deleteMarketingEventsActionParser.parse(line);
        // формируем гуиды из кода акции
        long begin = Long.parseLong(AtolParserUtils.calculateGuid(parsed.getCodeBegin(), 0));
        long end = Long.parseLong(AtolParserUtils.calculateGuid(parsed.getCodeBegin(), 9_999_999_999L));
        loyalService.deleteActionByGuidRange(begin, end);
    }

    private void processMarketingActionsCommand(String line) {
        // `HashMap.put` with an equal key keeps the old key object. Removing first makes the newly
        // parsed action, with its dates and active flag, the key, while keeping events gathered
        // earlier under a placeholder. A repeated action line replaces the earlier action's data
        // but keeps its events.
        MarketingActionParsed parsed = marketingActionParser.parse(line);
        // если события по акции уже кэшированы, они сохраняются за обновлённой акцией
        Set<MarketingEventParsed> values = ObjectUtils.defaultIfNull(
                marketingEventsByMarketingActions.remove(parsed), new HashSet<>());
        marketingEventsByMarketingActions.put(parsed, values);
    }

    private void processMarketingEventsCommand(String line) {
        MarketingEventParsed parsed = marketingEventParser.parse(line);

        // This key holds only the action code. It finds an existing entry only if
        // `MarketingActionParsed` equality rests on the code. If no action line for the code is
        // ever read, this placeholder stays the key and its other fields feed the built discounts.
        MarketingActionParsed action = new MarketingActionParsed(parsed.getActionCode());
        Set<MarketingEventParsed> events = marketingEventsByMarketingActions.get(action);
        if (events != null) {
            // если события по акции уже кэшированы, по ссылке добавятся новые события
            events.add(parsed);
        } else {
            // `newHashSet` yields a mutable `HashSet`, so later events for the action are added to
            // it in place.
            marketingEventsByMarketingActions.put(action, Sets.newHashSet(parsed));
        }
    }

    private void processMarketingConditionsCommand(String line) {
        // A condition may come before or after its event; the two are joined only when discounts
        // are built.
        MarketingConditionParsed parsed = marketingConditionParser.parse(line);
        marketingConditionsByEvent
                .computeIfAbsent(parsed.getEventCode(), code -> new HashSet<>())
                .add(parsed);
    }

    /**
     * Обрабатывает строку с привязкой к скидке товара или товарной группы.
     *
     * @param line строка из файла
     */
    private void processWaresParamsCommand(String line) {
        WaresParamsParsed wareParam = waresParamsParser.parse(line);
        addWaresParam(wareParam);
    }

    private void addWaresParam(WaresParamsParsed wareParam) {
        // The same code linked twice to a scheme is kept once.
        groupOrGoodsCodesBySchema
                .computeIfAbsent(wareParam.getSchemeCode(), code -> new HashSet<>())
                .add(wareParam.getGoodsOrGroupCode());
    }

    private void processAddBarcodesCommand(String line) throws SQLException {
        // The parsed barcode goes to the shared import batch, whose `SQLException` propagates to
        // the catch in `handle`.
        importProductsBatch.addToBatch(barcodeParser.parse(line));
    }

    private void processAddGoodsCommand(String line) throws SQLException {
        // Goods naming a discount scheme are also linked to it by goods code, exactly as a
        // `WARES_PARAMS` line would link them.
        GoodsParsed imported = goodsParser.parse(line);
        importProductsBatch.addToBatch(imported);

        if (imported.getDiscountScheme() != null) {
            addWaresParam(new WaresParamsParsed(imported.getDiscountScheme(), imported.getCode()));
        }
    }

    private void processAddAlcCodesCommand(String line) throws SQLException {
        AlcCodesParsed imported = alcCodesParser.parse(line);
        importProductsBatch.addToBatch(imported);
    }

    public boolean isNeedToDeleteAllBarcodes() {
        return needToDeleteAllBarcodes;
    }

    private void setNeedToDeleteAllBarcodes() {
        this.needToDeleteAllBarcodes = true;
    }

    public boolean isNeedToDeleteAllAlcocodes() {
        return needToDeleteAllAlcocodes;
    }

    private void setNeedToDeleteAllAlcocodes() {
        this.needToDeleteAllAlcocodes = true;
    }

    private void setNeedToDeleteAllGoods() {
        this.needToDeleteAllGoods = true;
    }

    public boolean isNeedToDeleteAllGoods() {
        return needToDeleteAllGoods;
    }

    /**
     * Hands off to the import batch that received the goods, barcodes and alcohol codes gathered
     * by `handle`.
     */
    public void execute() throws SQLException {
        importProductsBatch.execute();
    }

    /**
     * Скидки, которые нужно сохранить в Старт. Метод вызывается после обработки файла.
     *
     * @return действия процедурных скидок
     */
    public Set<StartDiscountActionVO> getDiscountsToSave() {
        // A new result set is built on each call. The scheme actions are the same objects every
        // time, and `setGoods` is applied to them again, whereas marketing discounts are built
        // anew.
        Set<StartDiscountActionVO> actionsToSave = new HashSet<>();

        // установим товары, к которым применяются скидки
        actionsBySchema.forEach((schemaCode, actions) -> {
            // Each scheme ends one of three ways. With linked codes, each action gets the code set
            // and is kept. With no codes but a code equal to the setting, the actions are kept
            // without goods. Otherwise they are dropped with a warning. For example, with the
            // setting at 5, scheme 5 with no wares params is kept and scheme 7 with none is
            // dropped.
            if (groupOrGoodsCodesBySchema.containsKey(schemaCode)) {
                Set<String> groupOrGoodsCodes = groupOrGoodsCodesBySchema.get(schemaCode);
                // All actions of one scheme receive the same set instance.
                actions.forEach(action -> action.setGoods(groupOrGoodsCodes));
                actionsToSave.addAll(actions);
            } else if (autoDiscountSchemaCodeWithoutGoods == schemaCode) {
                // для данной схемы не указаны товары, но код, указанный в InternalDefaultSchmRecID, совпадает с кодом схемы
                actionsToSave.addAll(actions);
            } else if (autoDiscountSchemaCodeWithoutGoods == 0) {
                log.warn("Schema {} with {} discounts rejected: has no goods and not set in InternalDefaultSchmRecID",
                        schemaCode, actions.size());
            } else {
                log.warn("Schema {} with {} discounts rejected: has no goods and not equal to InternalDefaultSchmRecID ({})",
                        schemaCode, actions.size(), autoDiscountSchemaCodeWithoutGoods);
            }
        });

        // возьмем заполненные события по акции и сформируем из них скидки Старта
        marketingEventsByMarketingActions.forEach((action, events) -> {
            // One discount is built per event. The action supplies part of the guid, the active
            // flag, dates and times; the event supplies the other part of the guid, the amount,
            // mode, name and goods.
            Set<StartDiscountActionVO> discountActions = events.stream()
                    .map(e -> {
                        StartDiscountActionVO discountActionVO = new StartDiscountActionVO();
                        // The guid joins the action code and the event code, in the same form as
                        // the bounds the delete commands compute from an action code.
                        discountActionVO.setGuid(AtolParserUtils.calculateGuid(action.getCode(), e.getCode()));
                        discountActionVO.setActive(action.isActive());
                        discountActionVO.setSource(DataSource.TXT);
                        discountActionVO.setDateBegin(action.getDateBegin());
                        discountActionVO.setDateEnd(action.getDateEnd());
                        // The time window is set only when both ends exist; a single end is
                        // ignored.
                        if (action.getTimeBegin() != null && action.getTimeEnd() != null) {
                            discountActionVO.setTimeBegin(action.getTimeBegin());
                            discountActionVO.setTimeEnd(action.getTimeEnd());
                        }
                        // Every weekday is the default; a condition that carries weekdays replaces
                        // it.
                        discountActionVO.setWeekDays(EnumSet.allOf(DayOfWeek.class));
                        // The value is scaled by 100 and truncated to a long. A percent of 12.5
                        // gives 1250 and a sum of 99.99 gives 9999, while 1.234 gives 123. The
                        // field for the other discount type stays null.
                        discountActionVO.setDiscountPercent(e.getDiscountType() == DiscountType.PERCENT
                                ? e.getDiscountValue().movePointRight(2).longValue() : null);
                        discountActionVO.setDiscountSum(e.getDiscountType() == DiscountType.SUM
                                ? e.getDiscountValue().movePointRight(2).longValue() : null);
                        discountActionVO.setManual(e.isManual());
                        discountActionVO.setName(e.getChequeText());
                        discountActionVO.setPositional(e.isPositional());
                        discountActionVO.setApplyMode(e.isManual() ? ApplyMode.MANUAL : ApplyMode.AUTOMATIC);
                        discountActionVO.setGoods(e.getGoodsCodes());
                        // Conditions are found by event code alone, without the action code.
                        Set<MarketingConditionParsed> conditions = marketingConditionsByEvent.get(e.getCode());
                        if (conditions != null) {
                            Set<CardRange> cardRanges = new HashSet<>();
                            for (MarketingConditionParsed condition : conditions) {
                                // Each condition overwrites the cheque sum bounds and, when
                                // present, the weekdays, so with several conditions these come
                                // from whichever one the `HashSet` yields last. Card ranges, in
                                // contrast, are gathered from all of them.
                                discountActionVO.setCheckSumBegin(condition.getChequeSumBegin());
                                discountActionVO.setCheckSumEnd(condition.getChequeSumEnd());
                                if (condition.getCardRange() != null) {
                                    cardRanges.add(condition.getCardRange());
                                }
                                if (condition.getWeekDays() != null) {
                                    discountActionVO.setWeekDays(condition.getWeekDays());
                                }
                            }
                            // Card ranges are set only when the event has conditions; an event
                            // without any leaves them untouched.
                            discountActionVO.setCardRanges(cardRanges);
                        }
                        return discountActionVO;
                    })
                    .collect(Collectors.toSet());
            // добавляем сформированные из события по акции действия Старта
            actionsToSave.addAll(discountActions);
        });

        return actionsToSave;
    }

    /**
     * These getters return the handler's own sets rather than copies, so a caller that changes
     * them changes this state.
     */
    public Set<String> getBarcodesToDeleteByGoodsCodeAndBarcode() {
        return barcodesToDeleteByGoodsCodeAndBarcode;
    }

    public Set<String> getBarcodesToDeleteByGoodsCode() {
        return barcodesToDeleteByGoodsCode;
    }

    public Set<String> getAlcocodesToDeleteByGoodsCode() {
        return alcocodesToDeleteByGoodsCode;
    }

    public Set<String> getAlcocodesToDeleteByAlcocode() {
        return alcocodesToDeleteByAlcocode;
    }

    public Set<String> getGoodsToDelete() {
        return goodsToDelete;
    }
}
