package kiv.parser

/**
 * An operation or an operation meta-variable, as it stands in exception specifications,
 * handlers and throw statements.
 */
trait PreOpOrOpmv {
  def locations: List[Location]
}
