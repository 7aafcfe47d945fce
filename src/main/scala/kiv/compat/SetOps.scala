/*
 * Removes, in place, the set elements that fail a given predicate.
 */
package kiv.compat

object SetOps {
  def filterInPlace[A](x: scala.collection.mutable.Set[A], p: A => Boolean): Unit = x.filterInPlace(p)
}
