package kiv.parser

/**
 * A token (symbol, string or number) together with its source location.
 */
abstract class AnySymAndLocation extends SourceLocation {
  val loc: Location
  override def locations: List[Location] = List(loc)
}
