package ru.vallera.pos.catalog.service.start.atolparser.fields;

/**
 * Интерфейс для описания полей в классах справочников
 * созданы для того, чтобы отвязаться от типа Enum у классов,
 * которые их используют, для сохранения типизации из разных источников
 */
public interface AbstractField {
    /**
     * Position of the field in a record. The enums here number positions from 1.
     */
    int getIndex();
    FieldType getType();
    AbstractField[] getValues();

    /**
     * Null means no default. An enum overrides this to supply one.
     */
    default Object getDefaultValue() {
        return null;
    }
}
