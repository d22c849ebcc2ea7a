/*
 * Writes example JSON files and a JSON Schema file for one Java type per generate call. Both use
 * the same WelcomeServerMapper object mapper, so examples and schema share serialization settings.
 * The output folder is mutable state set between calls: examples are resolved from it and the
 * schema is placed in it. Schemas come from the victools generator with the Swagger 2 module, with
 * @JsonIgnore exclusion, a default step for BigDecimal and @JsonProperty index ordering.
 */
package ru.cynelin.loyalty.welcome.api;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.github.victools.jsonschema.generator.FieldScope;
import com.github.victools.jsonschema.generator.Option;
import com.github.victools.jsonschema.generator.OptionPreset;
import com.github.victools.jsonschema.generator.SchemaGenerator;
import com.github.victools.jsonschema.generator.SchemaGeneratorConfig;
import com.github.victools.jsonschema.generator.SchemaGeneratorConfigBuilder;
import com.github.victools.jsonschema.generator.SchemaVersion;
import com.github.victools.jsonschema.module.swagger2.Swagger2Module;

import io.swagger.v3.oas.annotations.media.Schema;

import java.io.File;
import java.io.IOException;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Optional;
import java.util.function.Function;

import org.apache.commons.io.FileUtils;

import ru.cynelin.loyalty.welcome.WelcomeServerMapper;

public class ApiGenerator {

    /**
     * Defaults to the working directory until setApiFolder is called.
     */
    private Path apiFolder = Paths.get(".");
    private final WelcomeServerMapper mapper = new WelcomeServerMapper();

    public void setApiFolder(Path apiFolder) {
        this.apiFolder = apiFolder;
    }

    @SafeVarargs
    public final <T> void generate(Class<T> type, Function<Path, Example>... objectSuppliers) {
        try {
            generateExamples(objectSuppliers);
            generateSchema(type);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    private void generateExamples(Function<Path, Example>[] objectSuppliers) throws IOException {
        for (Function<Path, Example> supplier : objectSuppliers) {
            // The supplier gets the current folder and picks its own file name; the Example's path
            // is then used as given.
            var example = supplier.apply(apiFolder);

            var serialize = mapper.getMapper().writerWithDefaultPrettyPrinter().writeValueAsString(example.getObject());
            FileUtils.writeStringToFile(example.getFilePath().toFile(), serialize, StandardCharsets.UTF_8);
        }
    }

    private <T> void generateSchema(Class<T> type) throws IOException {
        Swagger2Module module = new Swagger2Module();

        SchemaGeneratorConfigBuilder builder = new SchemaGeneratorConfigBuilder(mapper.getMapper(), SchemaVersion.DRAFT_2020_12, OptionPreset.PLAIN_JSON);
        builder.forFields()
                .withNumberMultipleOfResolver(ApiGenerator::resolveMultipleOf)
                .withIgnoreCheck(ApiGenerator::isIgnored);

        // Properties are ordered by @JsonProperty index
        builder.forTypesInGeneral()
                .withPropertySorter((one, two) -> {
                    // A field without @JsonProperty counts as index 0. An annotation with no
                    // explicit index yields Jackson's default of -1, so such fields sort ahead of
                    // unannotated ones.
                    int oneIndex = Optional.ofNullable(one.getAnnotation(JsonProperty.class)).map(JsonProperty::index).orElse(0);
                    int twoIndex = Optional.ofNullable(two.getAnnotation(JsonProperty.class)).map(JsonProperty::index).orElse(0);

                    return Integer.compare(oneIndex, twoIndex);

                });

        SchemaGeneratorConfig config = builder
                .with(module)
                .with(Option.EXTRA_OPEN_API_FORMAT_VALUES)
                .without(Option.FLATTENED_ENUMS_FROM_TOSTRING)
                .build();

        SchemaGenerator generator = new SchemaGenerator(config);
        ObjectNode jsonSchema = generator.generateSchema(type);

        // For an unannotated CalculationRequest this gives Schema_CalculationRequest.json; if an
        // @Schema annotation is present, its name replaces the simple name.
        String name = "Schema_" + Optional.ofNullable(type.getAnnotation(Schema.class)).map(Schema::name).orElse(type.getSimpleName());
        File schemaFile = apiFolder.resolve(name + ".json").toFile();
        FileUtils.writeStringToFile(schemaFile, mapper.getMapper().writerWithDefaultPrettyPrinter().writeValueAsString(jsonSchema), StandardCharsets.UTF_8);
    }

    private static BigDecimal resolveMultipleOf(FieldScope target) {
        if (target.getType().isInstanceOf(BigDecimal.class)) {
            // BigDecimal fields take multipleOf from their @Schema annotation, or 0.01 when there
            // is none, so money values default to two decimal places. For other types, returning
            // null adds no constraint.
            return Optional.ofNullable(target.getAnnotation(Schema.class)).map(annotation -> BigDecimal.valueOf(annotation.multipleOf())).orElse(BigDecimal.valueOf(0.01));
        }

        return null;
    }

    private static boolean isIgnored(FieldScope check) {
        return check.getAnnotation(JsonIgnore.class) != null;
    }
}
