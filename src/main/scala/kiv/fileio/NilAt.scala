package kiv.fileio

//KIV like parsing and persistence of objects in a non-functional context.

case object NilAt extends At {
  /**
   * The single letter N with no payload; content is the empty list.
   */
  def content = Nil
}
