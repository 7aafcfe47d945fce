/*
 * Wraps a List, and convertLoad's function turns the first field into a mutable HashSet.
 */
package kiv.fileio

import kiv.util.KivType
import collection.mutable.HashSet

case class SavedHashSet[A](li : List[A]) extends KivType {}

object SavedHashSet {
  def convertLoad(): (Int, Array[Any] => Any) = {
    (1,(fields) => HashSet[Any]() ++ fields(0).asInstanceOf[List[Any]])
  }
}
