/*
 * Product-list response that is itself an ArrayList of LotteryProduct and holds no other fields.
 */
package ru.cynelin.lottery.domain;

import java.util.ArrayList;

import ru.cynelin.lottery.domain.objects.LotteryProduct;

public class GetProductListResponse extends ArrayList<LotteryProduct> {

    private static final long serialVersionUID = 774449637625689434L;

}
