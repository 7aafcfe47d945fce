package kiv.dataasm.assertions

import kiv.expr.Expr

/**
 * An assertion whose label range is still being computed by the value analysis: the assertion,
 * the global and local variables it mentions, the label where the range starts (and whether that
 * start is confirmed), and the label the range may reach at most (if limited).
 */
class OpenAssertionRange(val assertionExpression: Expr, val globalVars: List[Expr], val localVars: List[Expr],
                         var startLabel: String, var correctStartLabel: Boolean, var maxLabel: Option[String]) {
  override def toString: String =
    "OpenAssertionRange(" + assertionExpression + ", " + startLabel + (if (correctStartLabel) "" else "?") +
      maxLabel.map(" .. " + _).getOrElse("") + ")"
}
