package ru.vallera.viki.gwt.client;

import com.google.gwt.core.client.EntryPoint;

/**
 * Основной класс Vici клиента, отвечающий за запуск процедуры загрузки страницы в отладочном режиме
 */
public class MaterialVikiDebug extends MaterialVikiBase implements EntryPoint {
}
