package kiv.proofreuse

import kiv.expr.Expr
import kiv.util.KivType

/**
 * The information about one node of a backtraced program path: its comment (e.g. the rule that
 * was applied) and the conditions under which the path branches there (e.g. the tests of
 * conditionals). Shown with the path conditions in the backtrace dialogs.
 */
case class Nodeinfo(nodecomment: String, nodeconditions: List[Expr]) extends KivType {
  override def toString: String =
    if (nodeconditions.isEmpty) nodecomment
    else nodecomment + " [" + nodeconditions.mkString(", ") + "]"
}
