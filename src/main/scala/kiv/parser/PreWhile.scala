/**
These are prog constructors dealt with during parsing.
*/

package kiv.parser

import kiv.expr._
import kiv.prog._
import kiv.mvmatch.{Apar=>_,_}

//--------------------------------------------------------------------------------------

case class PreWhile(val whileToken: StringAndLocation, val bxp: PrePExpr, val doToken: StringAndLocation, val prog: PrePExpr) extends PreAnyWhile {
  /**
   * Condition and body are converted first, then combined by ProgConstrs.mkwhile.
   */
  def prog_constr: (PExpr, PExpr) => Prog = ProgConstrs.mkwhile _
  /**
   * The pattern counterpart builds a PatWhile from the two converted patterns.
   */
  def patprog_constr: (PatPExpr, PatPExpr) => PatProg = new PatWhile(_,_) 
}
