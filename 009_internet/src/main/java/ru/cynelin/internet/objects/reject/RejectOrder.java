package ru.cynelin.internet.objects.reject;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

import ru.cynelin.internet.objects.base.Order;

/**
 * Элемент-обертка для объекта отмены.
 */
@XmlType(name = "rejectorder")
@XmlAccessorType(XmlAccessType.FIELD)
public class RejectOrder extends Order {
}
