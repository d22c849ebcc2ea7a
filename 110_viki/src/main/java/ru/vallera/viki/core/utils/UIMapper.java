/*
 * Converts purchase, position, EGAIS and EDO document data into the DTOs the UI renders, as
 * stateless static methods. Purchase positions are mapped one by one and then marked with discount
 * names from an optional loyalty transaction, with quantity labels formatted by one shared
 * WeightFormatter. The document mappers build EgaisDocumentPositionItem rows whose click action
 * raises an EventManager selection event with the row's key, and whose alert and wrong flags are
 * suppliers evaluated when asked, not values fixed at mapping time. Totals mapping fills only the
 * fields that apply to the purchase's prepayment and settlement type.
 */
package ru.vallera.viki.core.utils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.NotNull;

import ru.vallera.discount.processing.entity.LoyTransactionEntity;
import ru.vallera.pos.catalog.ProductSpiritsEntity;
import ru.vallera.pos.check.ManualAdvertisingActionEntity;
import ru.vallera.pos.check.PositionEntity;
import ru.vallera.pos.check.PositionSpiritsEntity;
import ru.vallera.pos.check.PurchaseEntity;
import ru.vallera.pos.check.SettlementType;
import ru.vallera.pos.egais.EgaisReplyNATTN;
import ru.vallera.pos.egais.EgaisWayBillPosition;
import ru.vallera.pos.egais.rests.EgaisProducer;
import ru.vallera.pos.egais.rests.EgaisRestsActPosition;
import ru.vallera.pos.egais.rests.EgaisRestsDAO;
import ru.vallera.pos.egais.rests.EgaisUnitType;
import ru.vallera.pos.weight.WeightUtils;
import ru.vallera.viki.core.EventManager;
import ru.vallera.viki.gwt.core.client.dto.IconSkin;
import ru.vallera.viki.gwt.core.client.dto.Position;
import ru.vallera.viki.gwt.core.client.dto.PurchaseTotals;
import ru.vallera.viki.gwt.core.client.dto.header.MenuInfo;
import ru.vallera.viki.gwt.entities.acceptance.EgaisDocumentPositionItem;
import ru.vallera.viki.gwt.entities.slidemenu.MenuServerAction;
import ru.vallera.viki.lang.V;
import ru.cynelin.edo.EdoWayBillPosition;
import ru.cynelin.utils.formatters.WeightFormatter;

public class UIMapper {
    /**
     * Also prefixes the measure code in every quantity label, e.g. " kg".
     */
    private static final String SPACE = " ";
    // a thin space separates the quantity from the delimiter
    private static final WeightFormatter weightFormat = new WeightFormatter('\u2009' + V.L("Purchase.QuantityDelimiter") + SPACE);

    /**
     * Positions are keyed by number so loyalty discounts, which point at positions by order, can
     * find them; duplicate numbers make toMap throw IllegalStateException, and the returned list
     * follows map order, not the purchase order.
     */
    public static List<Position> mapPurchaseToUIPositions(@NotNull PurchaseEntity purchase, LoyTransactionEntity loyTransaction) {
        Map<Long, Position> positions = purchase.getPositions().stream()
                .map(p -> mapToUIPosition(p, purchase.isTareOpening(), purchase.isRefundByCheck()))
                .collect(Collectors.toMap(Position::getNumber, p -> p));
        if (loyTransaction != null) {
            loyTransaction.getDiscountPositions().forEach(pos -> {
                // The order is widened to long because the map keys are Long and an Integer key
                // would never match; discounts whose number has no position are ignored.
                Position position = positions.get((long) pos.getPositionOrder());
                if (position != null) {
                    position.setHasDiscount(true);
                    // Each discount appends its action name in guillemets, so a position with two
                    // discounts collects both names.
                    position.addDiscountName('«' + pos.getAdvAction().getActionName() + '»');
                }
            });
        }
        return new ArrayList<>(positions.values());
    }

    public static Position mapToUIPosition(@NotNull PositionEntity positionEntity, boolean isTareOpening, boolean isRefundByCheck) {
        boolean isKeg = false;
        // Keg status is read only when both the position and its product are spirits entities;
        // otherwise it stays false.
        if (positionEntity instanceof PositionSpiritsEntity && positionEntity.getProduct() instanceof ProductSpiritsEntity) {
            isKeg = ((ProductSpiritsEntity) positionEntity.getProduct()).isKeg();
        }
        Position position = new Position();
        position.setName(positionEntity.getName());
        position.setPrice(positionEntity.calculateStartPositionSum());
        position.setDiscountSum(positionEntity.getSum());
        position.setCount(createCount(positionEntity, isTareOpening));
        // A keg opened as tare shows no price; every other position does.
        position.setHasPrice(!(isTareOpening && isKeg));
        position.setId(positionEntity.getId());
        position.setNumber(positionEntity.getNumber());
        // Positions without a parent use their own id, so parentId is filled whenever the id is.
        position.setParentId(positionEntity.getParentId() != null ? positionEntity.getParentId() : positionEntity.getId());
        // Manual advertising action names are joined with " или" and a line break between them,
        // and are left out for refunds by check.
        if (!isRefundByCheck && CollectionUtils.isNotEmpty(positionEntity.getManualAdvertisingActions())) {
            position.setAdvertise(positionEntity.getManualAdvertisingActions().stream().map(ManualAdvertisingActionEntity::getActionName).collect(Collectors.joining(" или\n")));
        }
        return position;
    }

    /**
     * Returns the quantity label, or null when the position needs none.
     */
    private static String createCount(PositionEntity positionEntity, boolean isTareOpening) {
        boolean isWeight = "ProductWeightEntity".equals(positionEntity.getProductType());
        double volume = (positionEntity instanceof PositionSpiritsEntity) ? ((PositionSpiritsEntity) positionEntity).getVolume() : 0;
        if (isWeight) {
            // Weight measures show at least three fraction digits and others at least one, with
            // three at most; the quantity is passed without the division by 1000 used below.
            int minFractionCount = WeightUtils.isWeight(positionEntity.getMeasure().getCode()) ? 3 : 1;
            return weightFormat
                    .format(positionEntity.getQnty(), 3, minFractionCount, SPACE + positionEntity.getMeasure().getCode());
        } else if (isTareOpening && !positionEntity.isExcise() && volume == 0 || positionEntity.getPrecision() != 1.0 || positionEntity.getQnty() != 1000) {
            int scale = positionEntity.getScale();
            return weightFormat
                    .format(positionEntity.getQnty() / 1000.0, scale, 0, SPACE + positionEntity.getMeasure().getCode());
        } else return null;
    }

    /**
     * A null action is replaced by a no-op so the item always has something to run; the item is
     * always enabled and visible.
     */
    public static MenuServerAction createKebabAction(String name, Runnable action, IconSkin iconSkin) {
        return new MenuServerAction(
                new MenuInfo().setEnabled(true).setVisible(true).setName(name).setIconSkin(iconSkin),
                Optional.ofNullable(action).orElse(() -> {
                }));
    }

    /**
     * Same as above with no icon skin.
     */
    public static MenuServerAction createKebabAction(String name, Runnable action) {
        return createKebabAction(name, action, null);
    }

    public static List<EgaisDocumentPositionItem> createRestsActItems(boolean change,
                                                                      Collection<EgaisRestsActPosition> positions,
                                                                      Predicate<EgaisRestsActPosition> wrongPredicate,
                                                                      Predicate<EgaisRestsActPosition> alertPredicate) {
        // Rows are sorted by identity as a number, so identity 2 comes before 10, which a string
        // sort would reverse.
        return positions.stream()
                .sorted(Comparator.comparing(EgaisRestsActPosition::getIdentityAsDouble))
                .map(pos -> createEgaisDocumentPositionItem(change, wrongPredicate, alertPredicate, pos))
                .collect(Collectors.toList());
    }

    public static EgaisDocumentPositionItem createEgaisDocumentPositionItem(boolean change, Predicate<EgaisRestsActPosition> wrongPredicate, Predicate<EgaisRestsActPosition> alertPredicate, EgaisRestsActPosition pos) {
        // In change mode the rest quantity fills the first quantity column and the act quantity
        // the second; otherwise the order is the reverse. UNPACKED units show as "дал", all others
        // as "шт".
        EgaisDocumentPositionItem result = new EgaisDocumentPositionItem(
                pos.getName(),
                change ? pos.getRestQuantity() : pos.getQuantity(),
                change ? pos.getQuantity() : pos.getRestQuantity(),
                pos.getExcisesLabel(),
                pos.getUnitType() == EgaisUnitType.UNPACKED ? "дал" : "шт",
                pos.getIdentity(), pos.getHint(), () -> alertPredicate.test(pos)
        ).setWrongSupplier(() -> wrongPredicate.test(pos))
                .setAction(() -> EventManager.eventEgaisDocumentPositionSelected(pos.getIdentity()));
        // The icon is set only while the act is not processed.
        if (pos.getAct().isNotProcessed())
            result.setIcon(pos.getIcon());
        return result;
    }

    public static List<EgaisDocumentPositionItem> createReplyNATTNItems(EgaisReplyNATTN egaisReplyNATTN, EgaisRestsDAO restsDAO) {
        // A null reply or a null position list gives an empty list.
        if (egaisReplyNATTN == null || egaisReplyNATTN.getPositions() == null) {
            return Collections.emptyList();
        }
        return egaisReplyNATTN.getPositions().stream()
                .map(pos -> {
                    // Each position looks its shipper up by registration id; when none is found
                    // the row shows a localized label built from that id.
                    EgaisProducer shipper = restsDAO.getProducerByRegId(pos.getShipperRegId());
                    // Selection here raises the event with the waybill registration id, not a
                    // position identity, and setNattn flags the row as this document type.
                    return new EgaisDocumentPositionItem(
                            shipper != null ? shipper.getShortName() : V.L("Acceptance.NATTN.Shipper", pos.getShipperRegId()),
                            pos.getTtnDate(),
                            pos.getTtnNumber(),
                            pos.getWbRegID()
                    )
                            .setAction(() -> EventManager.eventEgaisDocumentPositionSelected(pos.getWbRegID()))
                            .setNattn(true);
                })
                .collect(Collectors.toList());
    }

    public static List<EgaisDocumentPositionItem> createWaybillItems(Collection<EgaisWayBillPosition> positions,
                                                                     Predicate<EgaisDocumentPositionItem> alertPredicate) {
        return positions.stream()
                .map(pos -> {
                            EgaisDocumentPositionItem position;
                            position = new EgaisDocumentPositionItem(
                                    pos.getName(),
                                    pos.getQuantity(),
                                    pos.getRealQuantity(),
                                    pos.getExcisesLabel(),
                                    pos.getMeasureCode(),
                                    pos.getIdentity(),
                                    pos.getHint()
                            );
                            position.setAction(() -> EventManager.eventEgaisDocumentPositionSelected(pos.getIdentity()))
                                    .setAlertSupplier(() -> alertPredicate.test(position));
                            // Blank barcodes are left unset, unlike the EDO mapper below, which
                            // sets both barcodes as given.
                            if (StringUtils.isNotBlank(pos.getBarcode())) {
                                position.setBarcode(pos.getBarcode());
                            }
                            return position;
                        }
                )
                .collect(Collectors.toList());
    }

    public static List<EgaisDocumentPositionItem> createEdoWaybillItems(Collection<EdoWayBillPosition> positions, boolean checkMarkCodeOnAccept) {
        return positions.stream()
                .map(pos -> {
                            EgaisDocumentPositionItem position;
                            position = new EgaisDocumentPositionItem(
                                    pos.getProductName(),
                                    pos.getQuantity(),
                                    pos.getRealQuantity(),
                                    pos.getExcisesLabel(),
                                    pos.getMeasureUnit(),
                                    pos.getIdentity(),
                                    pos.getHint()
                            );
                            return position.setBarcode(pos.getSimpleBarcode())
                                    .setAdditionalBarcode(pos.getBlockBarcode())
                                    .setAction(() -> EventManager.eventEgaisDocumentPositionSelected(pos.getIdentity()))
                                    .setAlertSupplier(() -> pos.getQuantity().compareTo(pos.getRealQuantity()) != 0)
                                    .setWrongSupplier(() -> checkMarkCodeOnAccept && !pos.getErrors().isEmpty());
                        }
                )
                .collect(Collectors.toList());
    }

    public static PurchaseTotals toPurchaseSubtotal(PurchaseEntity purchase) {
        // Total payable is always set; prepayment and sum are set only when something was prepaid.
        PurchaseTotals result = new PurchaseTotals().setTotal(purchase.calculateTotalPayable());
        if (purchase.calculateTotalPrepaid() > 0) {
            result.setPrepayment(purchase.calculateTotalPrepaid());
            result.setSum(purchase.getTotalSum());
        }

        result.setDiscount(purchase.getDiscountValueTotal());
        // A full settlement returns here, leaving the settlement fields empty.
        if (purchase.getSettlementType() == SettlementType.FULL) {
            return result;
        }

        result.setSettlementType(purchase.getSettlementType().getDescription());
        // A partial settlement shows the settlement sum and any other non-full type the total sum;
        // sum is then set to the total even with no prepayment.
        result.setSettlement(purchase.getSettlementType().isPartial() ? purchase.getSettlementSum()
                : purchase.getTotalSum());
        result.setSum(purchase.getTotalSum());

        return result;
    }

}
