package ru.cynelin.internet.objects.refund;

import javax.xml.bind.annotation.XmlRootElement;

import ru.cynelin.internet.objects.base.BaseResponse;

/**
 * Ответ на запрос ККТ о возврате (RefundRequest).
 */
@XmlRootElement(name = "w3s.response")
public class RefundResponse extends BaseResponse {
}
