/*
 * Wraps a list of pairs, and convertLoad's function turns the first field into a mutable HashMap.
 */
package kiv.fileio

import kiv.util.KivType
import collection.mutable.HashMap

case class SavedHashMap[A, B](li : List[(A, B)]) extends KivType {}

object SavedHashMap {
  def convertLoad(): (Int, Array[Any] => Any) = {
    (1,(fields) => new HashMap[Any, Any]() ++ fields(0).asInstanceOf[List[(Any, Any)]])
  }
}
