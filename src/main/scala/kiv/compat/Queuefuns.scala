/*
 * Appends every element of an Iterable to a queue, in iteration order.
 */
package kiv.compat

import scala.collection.mutable.Queue

object Queuefuns {
  def enqueueAll[T](q: Queue[T], iter: Iterable[T]): Unit = {
    q.enqueueAll(iter)
  }
}
