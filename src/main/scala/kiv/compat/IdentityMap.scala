/*
 * Builds a mutable map that compares keys by reference, not equals.
 */
package kiv.compat

import java.util.IdentityHashMap
import scala.collection.mutable
import scala.jdk.CollectionConverters._

object IdentityMap {
  def newIdentityMap[K, V](): mutable.Map[K, V] = {
    new IdentityHashMap[K, V]().asScala
  }
}
