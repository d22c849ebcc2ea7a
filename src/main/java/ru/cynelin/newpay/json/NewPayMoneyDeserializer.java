package ru.cynelin.newpay.json;

import ru.cynelin.yandex.json.YandexPayMoneyDeserializer;

/**
 * Sums of the NewPay report ("123.45", '.' as the separator), read as Yandex Pay's.
 */
public class NewPayMoneyDeserializer extends YandexPayMoneyDeserializer {
}
