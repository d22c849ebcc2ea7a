package ru.cynelin.internet.objects.reject;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

import ru.cynelin.internet.objects.base.BaseResponse;

/**
 * Ответ на запрос ККТ об отмене заказа (RejectOrderRequest).
 */
@XmlRootElement(name = "w3s.response")
@XmlAccessorType(XmlAccessType.FIELD)
public class RejectOrderResponse extends BaseResponse {
}
