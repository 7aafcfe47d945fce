/*
 * Wraps a List, and convertLoad's function turns the first field into a Set.
 */
package kiv.fileio

import kiv.util.KivType

case class SavedSet[A](li : List[A]) extends KivType {}

object SavedSet {
  def convertLoad(): (Int, Array[Any] => Any) = {
    (1,(fields) => fields(0).asInstanceOf[List[Any]].toSet)
  }
}
