/*
 * Sorts items by a string key using the collation rules of the default locale.
 */
package com.pelsavio.util

import java.text.Collator
import java.util.Locale

fun <T> Iterable<T>.sortedByLocaleAware(selector: (T) -> String): List<T> {
    val collator = Collator.getInstance(Locale.getDefault())
    return sortedWith { o1, o2 -> collator.compare(selector(o1), selector(o2)) }
}
