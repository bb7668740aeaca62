/*
 * Builds unmodifiable lists from two elements, three elements or an array by copying them into a
 * new ArrayList.
 */
package com.pelsavio.util;

import j$.util.DesugarCollections;
import j$.util.Objects;

import java.util.ArrayList;
import java.util.List;

public final /* synthetic */ class PopupManager$$ExternalSyntheticBackport0 {
  public static  List unmodifiableListOf(Object o0, Object o1) {
    return unmodifiableListOf(new Object[] { o0, o1 });
  }
  public static  List unmodifiableListOf(Object o0, Object o1, Object o2) {
    return unmodifiableListOf(new Object[] { o0, o1, o2 });
  }
  public static  List unmodifiableListOf(Object[] element) {
    final ArrayList list = new ArrayList(element.length);
    for (Object e : element) {
      // requireNonNull makes any null element throw NullPointerException before a list is
      // returned.
      list.add(Objects.requireNonNull(e));
    }
    return DesugarCollections.unmodifiableList(list);
  }
}
