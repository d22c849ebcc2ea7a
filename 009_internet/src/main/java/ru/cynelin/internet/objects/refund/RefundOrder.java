package ru.cynelin.internet.objects.refund;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

import ru.cynelin.internet.objects.base.Order;

/**
 * Элемент-обертка для объекта возврата.
 */
@XmlType(name = "refundorder")
@XmlAccessorType(XmlAccessType.FIELD)
public class RefundOrder extends Order {
}
