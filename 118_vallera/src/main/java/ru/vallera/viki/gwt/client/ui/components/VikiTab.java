package ru.vallera.viki.gwt.client.ui.components;

import com.google.gwt.user.client.ui.Widget;

import gwt.material.design.client.ui.MaterialTab;
import gwt.material.design.client.ui.MaterialTabItem;

/**
 * Виджет, отображающий табы и запоминающий выбранную вкладку.
 */
public class VikiTab extends MaterialTab {

    /**
     * Выбранная вкладка.
     */
    private MaterialTabItem selected;

    /**
     * The argument must not be null. Only VikiTabItem children get the "selected" class updated.
     */
    public void selectTab(MaterialTabItem selected) {
        selected.selectTab();
        this.selected = selected;
        stylizeSelected(selected);
    }

    /**
     * При необходимости принудительно отрисуем стили дл вкладки.
     *
     * @param selected - новая вкладка которую нужно отрисовать
     */
    private void stylizeSelected(MaterialTabItem selected) {
        for (Widget c : getChildren()) {
            if (c instanceof VikiTabItem) {
                VikiTabItem tab = (VikiTabItem) c;
                // Tabs are compared by identity, so only the exact selected instance keeps the
                // class.
                if (tab != selected) tab.removeStyleName("selected");
                else tab.addStyleName("selected");
            }
        }
    }

    /**
     * Убирает состояние "Редактирование" со всех табов
     */
    public void deselectAllTabs() {
        // This clears editing on VikiTabItem children only and leaves the selection unchanged.
        for (int i = 0; i < getWidgetCount(); i++) {
            Widget widget = getWidget(i);
            if (widget instanceof VikiTabItem) {
                ((VikiTabItem) widget).setEditing(false);
            }
        }
    }

    /**
     * Метод, позволящий узнать имеется ли у нас такая вкладка.
     * Так же вкладка должна быть видимой
     *
     * @param id - идентификатор вкладки, который мы ищем
     * @return true если вкладка видна, false - если ее нет или она не видна
     */
    public boolean hasTab(String id) {
        // Every child must be a MaterialTabItem, and id must not be null. A hidden tab with the id
        // counts as absent.
        for (int i = 0; i < this.getWidgetCount(); i++) {
            MaterialTabItem tab = (MaterialTabItem) getWidget(i);
            if (id.equals(tab.getId()) && tab.isVisible()) return true;
        }

        return false;
    }

    /**
     * This is false until selectTab is first called. deselectAllTabs does not reset it.
     */
    public boolean hasSelected() {
        return selected != null;
    }

    public MaterialTabItem getSelected() {
        return selected;
    }
}
