/*
 * Wraps a List, and convertLoad's function turns the first field into an Array.
 */
package kiv.fileio

import kiv.util.KivType

case class SavedArray[A](li : List[A]) extends KivType {}

object SavedArray {
  def convertLoad(): (Int, Array[Any] => Any) = {
    (1,(fields) => fields(0).asInstanceOf[List[Any]].toArray)
  }
}
