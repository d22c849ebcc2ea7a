package ru.vallera.viki.gwt.client.ui.components;

import com.google.gwt.dom.client.Element;
import com.google.gwt.event.dom.client.MouseDownEvent;
import com.google.gwt.event.dom.client.MouseDownHandler;
import com.google.gwt.event.dom.client.MouseMoveEvent;
import com.google.gwt.event.dom.client.MouseMoveHandler;
import com.google.gwt.event.dom.client.MouseUpEvent;
import com.google.gwt.event.dom.client.MouseUpHandler;
import com.google.gwt.event.dom.client.MouseWheelEvent;
import com.google.gwt.event.dom.client.MouseWheelHandler;
import com.google.gwt.user.client.ui.HasEnabled;
import com.google.gwt.user.client.ui.HasWidgets;
import com.google.gwt.user.client.ui.IsWidget;
import com.google.gwt.user.client.ui.Widget;

import java.util.Date;
import java.util.Optional;
import java.util.function.Consumer;

import ru.vallera.viki.gwt.client.ui.IsVikiScrollWidget;
import ru.vallera.viki.gwt.core.client.tasks.gwtevents.custom.VikiScrollEvent;

/**
 * Скрол-панель для виджетов, созданных в приложении
 * Синтаксис такой же как материаловская панель
 * + Поддержка кинетики для планшетов
 * + Поддержка обработки кликов
 */
public class VikiScrollPanel extends VikiPanel implements MouseDownHandler,
        MouseUpHandler, MouseMoveHandler, MouseWheelHandler {

    /**
     * Animation length in ms. The same value scales the inertia distance in calculateInertiaPower.
     */
    private static final int INERTIA_DURATION = 1500;
    private static final double REDUCE_COEFFICIENT = 3;
    /**
     * A press whose pointer moves less than this many px from its start still counts as a tap on a
     * child.
     */
    private static final int MAXIMUM_MOVED_PIXELS_FOR_ACTION = 10;
    /**
     * Inertia starts only if the last move step exceeded this many px.
     */
    private static final int MINIMUM_DELTA_FOR_INERTIA = 10;

    private int from;
    private int fromY;
    private boolean nowScrollable;
    private int lastY;
    private long lastTime;
    /**
     * deltaY is the last move step in px: positive when the pointer moves up, scrolling content
     * down. deltaTime is the ms since the previous move.
     */
    private int deltaY;
    private long deltaTime;
    /**
     * The child widget on which the current press began. It is cleared on every child mouse-up.
     */
    private Object readyToActionChild;
    private boolean canAction;
    private boolean scrollToBottomOnUpdate;
    private Runnable onScrollStartHandler;
    private boolean hiddenScrollBar;
    private Consumer<Integer> onScrollHandler;

    public VikiScrollPanel() {
        addStyleName("viki-scroll-panel");
        addMouseUpHandler(this);
        addMouseDownHandler(this);
        addMouseMoveHandler(this);
        addMouseWheelHandler(this);
    }

    public void hideScrollbar() {
        hiddenScrollBar = true;
        addStyleName("without-scrollbar");
    }

    @Override
    public void onMouseWheel(MouseWheelEvent event) {
        Optional.ofNullable(onScrollHandler)
                .ifPresent(e -> e.accept(getElement().getScrollTop()));
    }

    @Override
    public void onMouseDown(MouseDownEvent event) {
        // Records the start of a drag. Deltas are reset so that a press without movement never
        // starts inertia. Any running inertia is stopped.
        from = getElement().getScrollTop();
        fromY = event.getScreenY();
        lastY = fromY;
        deltaY = 0;
        deltaTime = 0;
        lastTime = new Date().getTime();
        nowScrollable = true;
        canAction = true;
        stopInertia(getElement());
    }

    @Override
    public void onMouseMove(MouseMoveEvent event) {
        // Moves without a press are ignored. A hidden scrollbar is shown only while dragging.
        if (!nowScrollable) {
            if (hiddenScrollBar) {
                addStyleName("without-scrollbar");
            }
            return;
        }
        if (hiddenScrollBar) {
            removeStyleName("without-scrollbar");
        }

        int toY = event.getScreenY();
        deltaY = lastY - toY;
        deltaTime = new Date().getTime() - lastTime;
        //предпросчёт на случай выполнения действия
        int scrollPosition = from + fromY - toY;
        // Updated before scrollToPosition, which compares lastY with fromY to decide whether this
        // is still a tap.
        lastY = toY;

        scrollToPosition(scrollPosition);

        //onScroll
        Optional.ofNullable(onScrollHandler)
                .ifPresent(e -> e.accept(scrollPosition));
    }

    @Override
    public void onMouseUp(MouseUpEvent event) {
        nowScrollable = false;
        // Only the last step counts, not the total drag, so a slow finish gives no inertia.
        if (Math.abs(deltaY) > MINIMUM_DELTA_FOR_INERTIA) {
            //инерция
            scrollTo(getElement().getScrollTop() + calculateInertiaPower(), INERTIA_DURATION, getElement());
        }
    }

    @Override
    public void add(Widget content) {
        super.add(content);
        //проверка и регистрация хендлеров для дочерних виджетов
        registerHandlers(content);
        if (scrollToBottomOnUpdate) {
            scrollToBottom();
        }
    }

    /**
     * Recurses into HasWidgets containers. Only children present at add time get handlers; widgets
     * added to a nested container later are not covered.
     */
    private void registerHandlers(IsWidget content) {
        if (content instanceof IsVikiScrollWidget) {
            IsVikiScrollWidget vikiscrollWidget = (IsVikiScrollWidget) content;
            vikiscrollWidget.activateScrollBehavior();
            vikiscrollWidget.addMouseDownHandler(event -> {
                // Only the first press target is kept until mouse-up clears it.
                if (readyToActionChild == null) {
                    //запомнить виджет, на котором началось нажатие
                    readyToActionChild = event.getSource();
                }
            });
            vikiscrollWidget.addMouseUpHandler(event -> {
                // Fires only if the press and release hit the same widget and the pointer never
                // moved MAXIMUM_MOVED_PIXELS_FOR_ACTION px or more.
                if (canAction && readyToActionChild == event.getSource()) {
                    VikiScrollEvent scrollEvent = new VikiScrollEvent();
                    scrollEvent.setNativeEvent(event.getNativeEvent());
                    scrollEvent.setRelativeElement(event.getRelativeElement());
                    startPropagation(scrollEvent, vikiscrollWidget.asWidget());
                }
                //после оповещения сбросить источник готовности к каким-либо действиям
                readyToActionChild = null;
            });
        }
        if (content instanceof HasWidgets) {
            HasWidgets container = (HasWidgets) content;
            for (Widget widget : container) {
                registerHandlers(widget);
            }
        }
    }

    /**
     * Генерация каскада событий
     */
    private void startPropagation(VikiScrollEvent ev, Widget widget) {
        // Walks up the parents while each is HasEnabled and enabled. It stops at the first one
        // that is not, and never fires on this panel.
        if (widget instanceof HasEnabled && ((HasEnabled) widget).isEnabled()) {
            widget.fireEvent(ev);
            Widget parent = widget.getParent();
            if (parent != null && parent != widget && parent != this) {
                startPropagation(ev, parent);
            }
        }
    }

    private int calculateInertiaPower() {
        // For example, deltaY=20 and deltaTime=16 give 20*(1500/48) = 625 px. With deltaTime 0 the
        // double division is infinite, and the int cast gives Integer.MAX_VALUE or MIN_VALUE.
        return (int) (deltaY * (INERTIA_DURATION / (deltaTime * REDUCE_COEFFICIENT)));
    }

    /**
     * Both natives work on a page-level easeOutCircData object shared by every panel, pointing it
     * at this element.
     */
    private native void stopInertia(Element element) /*-{
        var easeOutCircData = $wnd.easeOutCircData;
        easeOutCircData.target = element
        var duration = 1
        element.scrollTop = easeOutCircData.to + (easeOutCircData.to - element.scrollTop)
    }-*/;

    private native void startInertia(int to, int inertiaDuration, Element element) /*-{
        var easeOutCircData = $wnd.easeOutCircData;
        element.scrollTop = easeOutCircData.to + (easeOutCircData.to - element.scrollTop)
        easeOutCircData.target = element
        easeOutCircData.from = element.scrollTop
        easeOutCircData.to = to
        var duration = inertiaDuration
    }-*/;

    /**
     * The handler receives the target position before the animation starts, not the positions in
     * between.
     */
    private void scrollTo(int to, int inertiaDuration, Element element) {
        //onScroll
        Optional.ofNullable(onScrollHandler)
                .ifPresent(e -> e.accept(to));

        startInertia(to, inertiaDuration, element);
    }

    /**
     * Включить или выключить режим скроллинга в самый низ,
     * т.е. при каждом добавлении нового виджета скрол панель
     * будет скроллиться в самый низ
     */
    public void setScrollToBottomOnUpdate(boolean scrollToBottomOnUpdate) {
        this.scrollToBottomOnUpdate = scrollToBottomOnUpdate;
    }

    public void scrollToBottom() {
        // Animates for 500 ms toward scrollHeight.
        scrollTo(getElement().getScrollHeight(), 500, getElement());
    }

    /**
     * Метод добавления хендлера, который будет вызываться,
     * когда скролл панель начнет скроллиться, т.е. когда
     * палец сдвигается дольше чем MAXIMUM_MOVED_PIXELS_FOR_ACTION.
     * Важно! put-ит в один контейнер, операции для очистки-удаления не существует
     */
    public void addOnScrollStartHandler(Runnable onScrollStartHandler) {
        // Single slot: a new handler replaces the previous one.
        this.onScrollStartHandler = onScrollStartHandler;
    }

    /**
     * Метод добавления хендлера, который будет вызываться
     * при каждом скролле панели с новой позицией скролла.
     * Важно! put-ит в один контейнер, операции для очистки-удаления не существует
     */
    public void addOnScrollHandler(Consumer<Integer> onScrollHandler) {
        // Single slot: a new handler replaces the previous one.
        this.onScrollHandler = onScrollHandler;
    }

    public void scrollToPosition(int scrollPosition) {
        getElement().setScrollTop(scrollPosition);
        // Updating lastTime here makes deltaTime measure the gap between consecutive moves.
        lastTime = new Date().getTime();

        // Once canAction is false it stays false until the next mouse-down, so the start handler
        // runs at most once per press.
        if (!canAction) {
            return;
        }
        // With fromY=500, lastY=491 (9 px) is still a tap, and 490 (10 px) starts the scroll.
        canAction = Math.abs(lastY - fromY) < MAXIMUM_MOVED_PIXELS_FOR_ACTION;

        //если начали скроллиться, запустить обёрнутый экшен
        if (!canAction && onScrollStartHandler != null) {
            onScrollStartHandler.run();
        }
    }
}
