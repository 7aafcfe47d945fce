/*
 * Base for parsed programs with one subprogram and one keyword token: locations and program tokens
 * put the keyword first, then the subprogram's own; labels come only from the subprogram.
 */
package kiv.parser

import kiv.expr._
import kiv.prog._
import kiv.mvmatch.{Apar=>_,_}

/**
 * Programs with one subprogram and one keyword (pstar, when).
 */
abstract class UnaryPreProg extends PreProg {
  val prog: PrePExpr
  val progToken: StringAndLocation
  /**
   * Wraps the converted subprogram into the finished program; patprog_constr does the same for
   * pattern programs.
   */
  def prog_constr: PExpr => Prog
  def patprog_constr: PatPExpr => PatProg
  override def locations: List[Location] = progToken.loc :: prog.locations
  def progTokens: List[StringAndLocation] = progToken :: prog.progTokens
  def labelTokens: List[PreLabelToken] = prog.labelTokens
}
