package ru.cynelin.internet.objects.init;

import javax.xml.bind.annotation.XmlRootElement;

import ru.cynelin.internet.objects.base.BaseResponse;

/**
 * Ответ на запрос ККТ о создании сессии (InitRequest).
 */
@XmlRootElement(name = "w3s.response")
public class InitResponse extends BaseResponse {
}
