package com.calmenia.common.collections;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.stream.Collectors;

/**
 * An ArrayList with a few stream shortcuts.
 */
public class CList<E> extends ArrayList<E> {

  public CList() {
  }

  public CList(Collection<? extends E> items) {
    super(items);
  }

  @SafeVarargs
  public CList(E... items) {
    super(Arrays.asList(items));
  }

  public <R> CList<R> mapToList(Function<? super E, ? extends R> mapper) {
    return stream().map(mapper).collect(Collectors.toCollection(CList::new));
  }

  /**
   * Returns the first item that matches, or null when none matches.
   */
  public E getFirstOrNull(Predicate<? super E> predicate) {
    return stream().filter(predicate).findFirst().orElse(null);
  }

  /**
   * Joins the items' toString values, for example "a, b" with the separator ", ".
   */
  public String join(String separator) {
    return stream().map(String::valueOf).collect(Collectors.joining(separator));
  }

  public boolean isNotEmpty() {
    return !isEmpty();
  }
}
