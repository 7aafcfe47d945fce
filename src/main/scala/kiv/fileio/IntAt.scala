package kiv.fileio

//KIV like parsing and persistence of objects in a non-functional context.

case class IntAt(int : Int) extends At {
  def content = int
}
