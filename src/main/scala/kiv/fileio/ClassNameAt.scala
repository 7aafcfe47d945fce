package kiv.fileio

import kiv.util._
//KIV like parsing and persistence of objects in a non-functional context.

case class ClassNameAt(str : String) extends At {
  /**
   * Class names are markers only, so asking for content raises Typeerror.
   */
  def content = throw Typeerror(List("ClassNameAt has no content"))
}
