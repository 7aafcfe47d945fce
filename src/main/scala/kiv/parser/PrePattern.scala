package kiv.parser

import kiv.heuristic.Pattern
import kiv.util.KivType

/**
 * A heuristic pattern before inference: formulas needed and forbidden in antecedent and
 * succedent, the rule to apply with its argument, and the unique/once flags.
 */
case class PrePattern(neededantpatfmas: List[PreExpr], neededsucpatfmas: List[PreExpr],
                      forbiddenantpatfmas: List[PreExpr], forbiddensucpatfmas: List[PreExpr],
                      patrulename: StringAndLocation, patrulearg: PrePatRulearg,
                      patunique: Boolean, patonce: Boolean) extends KivType with ExtractPreExprs {
  def getAllPreExprs: List[PreExpr] =
    neededantpatfmas ++ neededsucpatfmas ++ forbiddenantpatfmas ++ forbiddensucpatfmas ++ patrulearg.getAllPreExprs
  def toPattern: Pattern =
    Pattern(neededantpatfmas.map(_.resexpr), neededsucpatfmas.map(_.resexpr),
      forbiddenantpatfmas.map(_.resexpr), forbiddensucpatfmas.map(_.resexpr),
      patrulename.str, patrulearg.toPatRulearg, patunique, patonce)
}
