package ru.vallera.viki.gwt.main;

import java.util.function.Consumer;

import ru.vallera.viki.executors.VikiValueAwaiter;
import ru.vallera.viki.gwt.core.client.commons.HasEventSourceClient;
import ru.vallera.viki.gwt.core.client.eventsources.EventSource;

/**
 * Псевдо-атрибут, состоящий из двух методов - вставка/получение EventSource`а
 * в компонент. Особенность реализации в том, что EventSource получатель попадает только после того,
 * как будет помещен метод EventSource.
 * Для иных совместных задач, например получение стейта, рекомендуется использовать {@link VikiValueAwaiter}
 *
 * @param <T> тип EventSource, являющийся основным в компоненте
 */
public abstract class HasEventSourceClientImpl<T extends EventSource> implements HasEventSourceClient<T> {

    /**
     * One awaiter per instance, labelled with the concrete subclass name so waits can be told
     * apart.
     */
    private VikiValueAwaiter<T> eventSourceAwaiter = new VikiValueAwaiter<>(this.getClass().getSimpleName() + " event source");

    /**
     * {@inheritDoc}
     */
    @Override
    public void setEventSource(T eventsource) {
        eventSourceAwaiter.set(eventsource);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onEventSourceReady(Consumer<T> consumer) {
        // A consumer registered before setEventSource runs only once the value is set.
        eventSourceAwaiter.asyncAwait(consumer);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public T getEventSourceSync() {
        // Blocks until the value is available; if the awaiter yields nothing, it throws
        // IllegalStateException.
        return eventSourceAwaiter.waitForOptional().orElseThrow(IllegalStateException::new);
    }

}
