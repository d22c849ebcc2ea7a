/*
 * Keeps a Spring application context in a static field so static code can fetch beans, and lets
 * callers wait for a bean type. As a bean post-processor it passes each initialized bean to every
 * consumer queued under the bean's runtime class or any of its interfaces. addListener tries a
 * direct lookup first and queues the consumer only when no bean is found.
 */
package ru.vallera.viki.dependencies;

import java.util.Collection;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;
import java.util.stream.Stream;

import org.apache.commons.lang3.ClassUtils;
import org.springframework.beans.BeansException;
import org.springframework.beans.factory.config.BeanPostProcessor;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;

public class ApplicationBaseContextProvider implements ApplicationContextAware, BeanPostProcessor {
  private static ApplicationContext context;
  private static final Map<Class, Collection<Consumer>> listeners = new ConcurrentHashMap<>();

  public ApplicationBaseContextProvider() {
  }

  public void setApplicationContext(ApplicationContext ctx) {
    context = ctx;
  }

  public Object postProcessBeforeInitialization(Object bean, String beanName) throws BeansException {
    return bean;
  }

  public Object postProcessAfterInitialization(Object bean, String beanName) throws BeansException {
    Object o = bean;
    sendEvents(bean);
    return o;
  }

  private static void sendEvents(Object bean) {
    // Superclasses are not matched, only the exact class and the interfaces it or its superclasses
    // implement; queued consumers stay registered, so they run for each later matching bean.
    Stream.concat(Stream.of(bean.getClass()), ClassUtils.getAllInterfaces(bean.getClass()).stream())
            .forEach(cls -> Optional.ofNullable(listeners.get(cls))
                    .ifPresent(listeners -> listeners.forEach(c -> c.accept(bean))));

  }

  static <T> T getBean(Class<T> requiredType) throws BeansException {
    return context == null ? null : context.getBean(requiredType);
  }

  /**
   * Returns true when the bean was found and handed over at once, false when the consumer was
   * queued; any lookup exception counts as not found.
   */
  static <T> boolean addListener(Class<T> cls, Consumer<T> consumer) {
    Object bean = null;

    try{
      bean = getBean(cls);
    } catch (Exception e){}

    if (bean != null){
      consumer.accept((T) bean);
      return true;
    }

    listeners.computeIfAbsent(cls, k -> new CopyOnWriteArrayList<>())
            .add(consumer);

    return false;
  }

}
