package kiv.fileio

//KIV like parsing and persistence of objects in a non-functional context.

case class StringAt(str : String) extends At {
  /**
   * Written with prefix S; must not contain the separator character.
   */
  def content = str
}
