package kiv.parser

import kiv.util.KivType

/**
 * The kind of an operation declaration (interface, internal, ... of a data ASM; normal, atomic,
 * ... of an automaton) with its keywords and the expressions it carries.
 */
abstract class PreOperationType extends KivType with ExtractPreExprs with ExtractTokens {
  def progTokens: List[StringAndLocation] = Nil
  def labelTokens: List[PreLabelToken] = Nil
}
