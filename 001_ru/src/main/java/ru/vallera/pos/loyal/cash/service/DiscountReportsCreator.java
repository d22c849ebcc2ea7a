/*
 * Builds a discount report for a purchase from its loyalty transaction. The constructor only
 * stores both inputs. createDiscountsReport walks the discount positions once, adding each amount
 * to the report total and filing it either under a purchase-level action grouped by GUID or as its
 * own position-level action.
 */
package ru.vallera.pos.loyal.cash.service;

import org.apache.commons.lang3.StringUtils;

import ru.vallera.discount.processing.entity.LoyAdvActionInPurchaseEntity;
import ru.vallera.discount.processing.entity.LoyDiscountPositionEntity;
import ru.vallera.discount.processing.entity.LoyTransactionEntity;
import ru.vallera.pos.check.PurchaseEntity;
import ru.vallera.pos.fiscalprinter.datastruct.documents.AdvertisingAction4Position;
import ru.vallera.pos.fiscalprinter.datastruct.documents.AdvertisingAction4Purchase;
import ru.vallera.pos.fiscalprinter.datastruct.documents.DiscountsReport;

class DiscountReportsCreator {

    private final PurchaseEntity purchase;
    private final LoyTransactionEntity loyTransactionEntity;

    DiscountReportsCreator(PurchaseEntity purchase, LoyTransactionEntity loyTransactionEntity) {
        this.purchase = purchase;
        this.loyTransactionEntity = loyTransactionEntity;
    }

    public DiscountsReport createDiscountsReport() {
        // Returns null instead of an empty report when there is no transaction, no discount
        // positions, or a total discount of zero or less.
        if (loyTransactionEntity == null || loyTransactionEntity.getDiscountPositions().isEmpty()
                || loyTransactionEntity.getDiscountValueTotal() <= 0) {
            return null;
        } else {
            DiscountsReport discountsReport = new DiscountsReport(purchase); // todo: а надо ли привязывать к чеку?
            for (LoyDiscountPositionEntity discountPosition : loyTransactionEntity.getDiscountPositions()) {
                // The total counts every position, including those later skipped for a blank good
                // code.
                discountsReport.setTotalDiscountSum(discountsReport.getTotalDiscountSum() + discountPosition.getDiscountAmount());
                LoyAdvActionInPurchaseEntity advAction = discountPosition.getAdvAction();

                if (discountPosition.isDiscountPurchase()) {
                    boolean needNewAction = true;
                    // Purchase-level discounts are merged by action GUID with a linear search, so
                    // positions of 5 and 7 under one GUID end up as one action holding both.
                    for (AdvertisingAction4Purchase action : discountsReport.getPurchaseActions()) {
                        if (action.getActionGuid().equals(advAction.getGuid())) {
                            action.addDiscountPosition(discountPosition.getDiscountAmount(), discountPosition.getPositionOrder());
                            needNewAction = false;
                            break;
                        }
                    }
                    if (needNewAction) {
                        AdvertisingAction4Purchase newAction =
                                new AdvertisingAction4Purchase(advAction.getGuid(), advAction.getActionName(),
                                        discountPosition.getDiscountAmount(), discountPosition.getPositionOrder());
                        discountsReport.getPurchaseActions().add(newAction);
                    }

                } else if (StringUtils.isBlank(discountPosition.getGoodCode())) {
                    // A non-purchase position without a good code gets no action entry, though its
                    // amount is already in the total.
                    continue;
                } else {
                    AdvertisingAction4Position action4Position =
                            new AdvertisingAction4Position(advAction.getGuid(), advAction.getActionName(),
                                    discountPosition.getDiscountAmount(), discountPosition.getPositionOrder());
                    // The quantity is stored as a long, and a null quantity falls back to a count
                    // of 1000.
                    action4Position.setCount(discountPosition.getQnty() != null ? discountPosition.getQnty().longValue() : 1000L); // todo: qnty = null?
                    discountsReport.getAllPositionActions().add(action4Position);
                    // Every position action goes into the full list, but only those with a
                    // positive amount also go into the position-action list.
                    if (discountPosition.getDiscountAmount() > 0) discountsReport.getPositionActions().add(action4Position);
                }
            }

            return discountsReport;
        }
    }
}
