package kiv.parser

import kiv.util.KivType

/**
 * A variable declaration of a let: with an initial term (PreVardecl) or random (PreRvardecl).
 */
abstract class PreVdecl extends KivType with SourceLocation with ExtractPreExprs with ExtractTokens {
  def patvar: PreExpr
}
