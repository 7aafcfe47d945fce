package kiv.fileio

import kiv.util._
//KIV like parsing and persistence of objects in a non-functional context.

case class ArrayAt(int : Int) extends At {
  /**
   * Holds only an array length, written as A plus digits.
   */
  def content = throw Typeerror(List("ArrayAt has no content"))
}
