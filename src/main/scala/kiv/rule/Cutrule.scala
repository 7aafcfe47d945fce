/*
 * Immutable record pairing two expressions with a boolean locality flag.
 */
package kiv.rule

import kiv.expr.Expr
import kiv.util.KivType

case class Cutrule(cutcondexpr: Expr, tocutfma: Expr, isLocal: Boolean) extends KivType
