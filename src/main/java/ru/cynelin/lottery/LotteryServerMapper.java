package ru.cynelin.lottery;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.PropertyAccessor;

import ru.cynelin.start.server.DefaultServerMapper;

/**
 * JSON mapping of the lottery partner API: requests are written from their fields (most have no
 * getters), absent fields left out.
 */
public class LotteryServerMapper extends DefaultServerMapper {

	public LotteryServerMapper() {
		mapper.setSerializationInclusion(JsonInclude.Include.NON_NULL)
				.setVisibility(PropertyAccessor.FIELD, JsonAutoDetect.Visibility.ANY);
	}
}
