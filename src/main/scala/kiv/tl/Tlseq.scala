/*
 * Holds an environment expression and a main expression as one value.
 */
package kiv.tl

import kiv.expr._
import kiv.util._

case class Tlseq(tlseq_env: Expr, tlseq_expr: Expr) extends KivType
