/*
 * Asks the "partners/getProductList" path for products of one type. The status filter is always
 * ACTIVATED, because the field is final and set where it is declared. The caller gives only the
 * type, and it is stored without a null check.
 */
package ru.cynelin.lottery.domain;

import ru.cynelin.domain.BaseRequest;
import ru.cynelin.lottery.domain.objects.LotteryProductStatus;
import ru.cynelin.lottery.domain.objects.LotteryProductType;

/**
 * Запрос списка активных продуктов
 */
public class GetProductListRequest extends BaseRequest<GetProductListResponse> {

    //Условие для фильтрации списка продуктов по статусу
    private final LotteryProductStatus productStatus = LotteryProductStatus.ACTIVATED;

    //Тип продукта
    private final LotteryProductType productType;

    public GetProductListRequest(LotteryProductType productType) {
        super(GetProductListResponse.class, "partners/getProductList");
        this.productType = productType;
    }

    public LotteryProductStatus getProductStatus() {
        return productStatus;
    }

    public LotteryProductType getProductType() {
        return productType;
    }
}
