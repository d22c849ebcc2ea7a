package ru.vallera.viki.gwt.client.ui;

public interface IsOutClickClose {
    /**
     * При нажатии на область вне элемента требуется вызвать этот метод
     */
    void fireEventClose();

    /**
     * Показывать ли кнопку close
     *
     * @return - true - кнопка видна, по умолчанию false
     */
    default boolean isCloseVisible() {
        // Close button stays hidden unless an implementer overrides this.
        return false;
    }
}
