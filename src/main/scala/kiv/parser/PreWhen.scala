/**
These are prog constructors dealt with during parsing.
*/

package kiv.parser

import kiv.expr._
import kiv.prog._
import kiv.mvmatch.{Apar=>_,_}

//--------------------------------------------------------------------------------------
case class PreWhen(progToken: StringAndLocation, prog: PrePExpr) extends UnaryPreProg {
  /**
   * Wraps the single converted body with ProgConstrs.mkwhen.
   */
  def prog_constr: PExpr => Prog = ProgConstrs.mkwhen(_)
  /**
   * The pattern counterpart wraps the converted body in PatWhen.
   */
  def patprog_constr: PatPExpr => PatProg = new PatWhen(_)
}
