/*
 * Wraps pairs, and convertLoad's function builds an immutable Map from the first field.
 */
package kiv.fileio

import kiv.util.KivType

case class SavedMap[A, B](li : List[(A, B)]) extends KivType {}

object SavedMap {
  def convertLoad(): (Int, Array[Any] => Any) = {
    (1,(fields) => Map.empty[Any, Any] ++ fields(0).asInstanceOf[List[(Any, Any)]])
  }
}
