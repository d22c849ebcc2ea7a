/*
 * Mirrors the other provider but with its own static context and listener map, so beans posted
 * here reach only consumers queued here. Spring sets the context through setApplicationContext,
 * and each bean leaving initialization is offered to consumers registered under its runtime class
 * or one of its interfaces. addListener hands over an already available bean at once and otherwise
 * queues the consumer, without reporting which happened.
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

public class ApplicationContextProvider implements ApplicationContextAware, BeanPostProcessor {
  private static ApplicationContext context;
  private static final Map<Class, Collection<Consumer>> listeners = new ConcurrentHashMap<>();

  public ApplicationContextProvider() {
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
    // A bean type with no queued consumers is skipped; consumers are never removed, so one may run
    // several times.
    Stream.concat(Stream.of(bean.getClass()), ClassUtils.getAllInterfaces(bean.getClass()).stream())
            .forEach(cls -> Optional.ofNullable(listeners.get(cls))
                    .ifPresent(listeners -> listeners.forEach(c -> c.accept(bean))));

  }

  static <T> T getBean(Class<T> requiredType) throws BeansException {
    // Yields null until the context is set; once it is set, lookup failures surface as
    // BeansException.
    return context == null ? null : context.getBean(requiredType);
  }

  @Override
  public void setApplicationContext(ApplicationContext ctx) {
    context = ctx;
  }

  static <T> void addListener(Class<T> cls, Consumer<T> consumer) {
    //Перед добавление нового слушателя. Проверяем что нужный бин еще не доступе. Если доступен, значит скорее всего запрос пришел полсе момента вызова addListener. Сразу отдаем его
    //слушателю
    T bean = null;
    try{
      bean = getBean(cls);
    } catch (Exception e){
    }
    if (bean != null) consumer.accept(bean);
    else{
      listeners.computeIfAbsent(cls, k -> new CopyOnWriteArrayList<>())
              .add(consumer);
    }
  }
}
