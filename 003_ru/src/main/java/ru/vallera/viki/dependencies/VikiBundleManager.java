/*
 * Gives static access to beans, checking ApplicationContextProvider first and falling back to
 * ApplicationBaseContextProvider. The deprecated methods go through BundleManager instead.
 */
package ru.vallera.viki.dependencies;

import java.util.Optional;
import java.util.function.Consumer;
import java.util.function.Function;

import ru.vallera.bundles.BundleManager;

public class VikiBundleManager {

  @Deprecated
  public static <T> void acceptIfAvailable(Class<T> cls, Consumer<T> consumer) {
    Optional.ofNullable(get(cls))
            .ifPresent(consumer);
  }

  public static <T> void acceptIfBeanAvailable(Class<T> cls, Consumer<T> consumer) {
    Optional.ofNullable(getBean(cls))
            .ifPresent(consumer);
  }

  @Deprecated
  public static <T, R> Optional<R> applyIfAvailable(Class<T> cls, Function<T, R> consumer) {
    return Optional.ofNullable(get(cls))
            .map(consumer);
  }

  @Deprecated
  public static <T> T get(Class<T> cls) {
    return BundleManager.get(cls);
  }

  @Deprecated
  public static <T> void getWhenAvailable(Class<T> cls, Consumer<T> consumer) {
    // The BundleManager callback takes no argument, so the object is fetched again with get.
    BundleManager.addListener(cls, () -> consumer.accept(get(cls)));
  }

  /**
   * Exceptions from either lookup propagate here, unlike getBeanOptional, which turns any
   * exception into an empty result.
   */
  public static <T> T getBean(Class<T> cls) {
    T bean = ApplicationContextProvider.getBean(cls);
    if (bean != null) return bean;
    else return ApplicationBaseContextProvider.getBean(cls);
  }

  public static <T> Optional<T> getBeanOptional(Class<T> cls){
    try{
      Optional<T> bean = Optional.ofNullable(ApplicationContextProvider.getBean(cls));
      return  bean.isPresent() ? bean : Optional.ofNullable(ApplicationBaseContextProvider.getBean(cls));
    } catch (Exception e) { return Optional.empty();}
  }

  /**
   * True when a bean of every given type can be had from one of the contexts.
   */
  public static boolean isBeansReady(Class<?>... classes) {
    // An empty argument list returns true.
    for (Class<?> cls : classes) {
      if (!getBeanOptional(cls).isPresent()) return false;
    }
    return true;
  }

  /**
   * If the base provider does not find the bean, the consumer is also registered with the other
   * provider while staying queued in the base one, so it can run more than once.
   */
  public static <T> void getBeanWhenAvailable(Class<T> cls, Consumer<T> listener) {
    boolean exist = ApplicationBaseContextProvider.addListener(cls, listener);
    if (!exist) ApplicationContextProvider.addListener(cls, listener);
  }
}
