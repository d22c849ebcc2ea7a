package ru.cynelin.lottery.domain;

import ru.cynelin.domain.BaseRequest;
import ru.cynelin.lottery.domain.objects.LotteryProduct;

/**
 * Запрос деталей продукта
 */
public class GetProductRequest extends BaseRequest<LotteryProduct> {

    /**
     * @param productCode  признак товара по классификатору ГС1
     */
    public GetProductRequest(String productCode){
        // productCode goes as a query parameter, not in the body. The response is deserialized
        // straight into LotteryProduct.
        super(LotteryProduct.class, "partners/getProduct");
        getQueryParameters().put("productCode", productCode);
    }

}
