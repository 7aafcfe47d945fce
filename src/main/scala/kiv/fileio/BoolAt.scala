package kiv.fileio

//KIV like parsing and persistence of objects in a non-functional context.

case class BoolAt(bool: Boolean) extends At {
  /**
   * Written as BT or BF; any other text fails on read.
   */
  def content = bool
}
