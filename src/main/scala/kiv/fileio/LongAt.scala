package kiv.fileio

//KIV like parsing and persistence of objects in a non-functional context.

case class LongAt(long : Long) extends At {
  /**
   * Written with prefix L followed by decimal digits.
   */
  def content = long
}
