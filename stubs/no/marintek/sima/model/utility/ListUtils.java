/*
 * Stand-in for the SIMA host (no.marintek.sima.model.utility): list helpers.
 */
package no.marintek.sima.model.utility;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.function.BiFunction;
import java.util.function.Function;
import java.util.stream.Collectors;

public final class ListUtils {

  private ListUtils() {
  }

  public static <T> String toString(Collection<? extends T> items, Function<? super T, String> toString,
      String separator) {
    return items.stream().map(toString).collect(Collectors.joining(separator));
  }

  public static <K, V> String toString(Map<K, V> map, BiFunction<? super K, ? super V, String> toString,
      String separator) {
    return map.entrySet().stream().map(e -> toString.apply(e.getKey(), e.getValue()))
        .collect(Collectors.joining(separator));
  }

  public static <T, R> List<R> map(Collection<? extends T> items, Function<? super T, R> mapper) {
    return items.stream().map(mapper).collect(Collectors.toList());
  }
}
