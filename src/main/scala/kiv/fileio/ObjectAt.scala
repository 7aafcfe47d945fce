package kiv.fileio

import kiv.util._
//KIV like parsing and persistence of objects in a non-functional context.

case class ObjectAt(str : String) extends At {
  /**
   * Object references carry no value here; content raises Typeerror.
   */
  def content = throw Typeerror(List("ObjectAt has no content"))
}
