/**
These are prog constructors dealt with during parsing.
*/

package kiv.parser

import kiv.expr._
import kiv.prog._
import kiv.mvmatch.{Apar=>_,_}

/**
 * Parsed while loop whose shared plumbing comes from PreAnyWhile; it converts through
 * ProgConstrs.mkitlwhile and uses PatItlwhile as its pattern form.
 */
case class PreItlWhile(val whileToken: StringAndLocation, val bxp: PrePExpr, val doToken: StringAndLocation, val prog: PrePExpr) extends PreAnyWhile {
  def prog_constr: (PExpr, PExpr) => Prog = ProgConstrs.mkitlwhile _
  def patprog_constr: (PatPExpr, PatPExpr) => PatProg = new PatItlwhile(_,_) 
}
