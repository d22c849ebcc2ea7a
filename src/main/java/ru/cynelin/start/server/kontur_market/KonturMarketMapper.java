package ru.cynelin.start.server.kontur_market;

import com.fasterxml.jackson.databind.PropertyNamingStrategy;

import ru.cynelin.start.server.DefaultServerMapper;

/**
 * JSON mapping of Kontur Market with the field naming chosen in the settings (none: Java names).
 */
public class KonturMarketMapper extends DefaultServerMapper {
	public KonturMarketMapper(PropertyNamingStrategy namingStrategy) {
		mapper.setPropertyNamingStrategy(namingStrategy);
	}
}
