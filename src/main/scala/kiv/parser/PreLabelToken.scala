package kiv.parser

/**
 * A label occurring in a specification: a definition, a reference or a construct token (e.g. the
 * range token of a label range). The subclasses set the one flag that applies.
 */
abstract class PreLabelToken(val token: StringAndLocation) extends SourceLocation {
  def isDefinition: Boolean = false
  def isReference: Boolean = false
  def isConstruct: Boolean = false
  override def locations: List[Location] = List(token.loc)
}
