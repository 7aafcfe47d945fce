package kiv.parser

/**
 * A meta-variable of a pattern (expression, list or program meta-variable): its name and where it
 * stands.
 */
trait PreMetaVariable {
  def nameloc: StringAndLocation
}
