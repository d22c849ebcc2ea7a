/*
 * Configures the inherited mapper for ERP traffic. It registers Java time, semver and FFD version
 * modules and uses snake_case names. Dates are written as text, null fields are omitted, private
 * fields are read directly, and unknown incoming properties are ignored.
 */
package ru.cynelin.start.server.erp.server;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.PropertyAccessor;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.Module;
import com.fasterxml.jackson.databind.PropertyNamingStrategies;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.fasterxml.jackson.databind.util.StdDateFormat;
import com.fasterxml.jackson.datatype.jsr310.JavaTimeModule;

import ru.cynelin.start.server.DefaultServerMapper;
import ru.cynelin.start.server.FFDVersionModule;
import ru.cynelin.start.server.SemverJacksonModule;

public class ServerMapper extends DefaultServerMapper {

    public ServerMapper() {
        // Snake case turns a field such as taskResults into "task_results", the name
        // RequestWithJsonNode checks for. Field visibility ANY lets classes like ExceptionHolder
        // serialize without getters. Dates use StdDateFormat text instead of epoch numbers, and
        // parsed java.time values keep their own offset instead of being moved to the context
        // zone.
        mapper.registerModules(new Module[]{new JavaTimeModule(), SemverJacksonModule.simpleModule(), FFDVersionModule.simpleModule()})
                //отключение сериализации дат как timestamp
                .disable(DeserializationFeature.ADJUST_DATES_TO_CONTEXT_TIME_ZONE)
                .disable(SerializationFeature.WRITE_DATES_AS_TIMESTAMPS)
                .setDateFormat(StdDateFormat.getInstance())
                .setPropertyNamingStrategy(PropertyNamingStrategies.SNAKE_CASE)
                //NULL поля не сериализуются
                .setSerializationInclusion(JsonInclude.Include.NON_NULL)
                //включаем возможность сериализаци записи приватных полей наряду с методами get,set,is
                .setVisibility(PropertyAccessor.FIELD, JsonAutoDetect.Visibility.ANY)
                .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
    }
}
