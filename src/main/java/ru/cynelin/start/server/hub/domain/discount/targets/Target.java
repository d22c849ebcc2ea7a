package ru.cynelin.start.server.hub.domain.discount.targets;

import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;

import ru.cynelin.start.server.hub.domain.discount.targets.products.ProductsTarget;

/**
 * What an automatic cabinet discount applies to; the JSON "type" picks the subclass.
 */
@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, include = JsonTypeInfo.As.EXISTING_PROPERTY, property = "type", visible = true)
@JsonSubTypes({@JsonSubTypes.Type(value = ProductsTarget.class, name = "PRODUCTS")})
public abstract class Target {
    private TargetType type;

    public TargetType getType() {
        return type;
    }

    public abstract Object getData();
}
