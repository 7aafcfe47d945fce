package kiv.fileio

//KIV like parsing and persistence of objects in a non-functional context.

case class SymbolAt(sym : Symbol) extends At {
  /**
   * Written with prefix Y; the name must not contain the separator.
   */
  def content = sym
}
