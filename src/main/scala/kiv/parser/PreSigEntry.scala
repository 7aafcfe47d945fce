package kiv.parser

import kiv.util.KivType

/**
 * An entry of a signature as written: a sort, operation, procedure or variable definition with
 * the location of its name, its comment and the types written in it.
 */
trait PreSigEntry extends KivType with SourceLocation {
  def symloc: SymbolAndLocation
  def comment: StringAndLocation
  def getAllPreTypes: List[PreType]
  override def locations: List[Location] = List(symloc.loc)
}
