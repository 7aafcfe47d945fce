package kiv.prog

import kiv.printer.Prepenv
import kiv.printer.Prepobj

import kiv.expr._
import kiv.instantiation.Unify
import kiv.signature.GlobalSig

/*
---------------------
match programs
---------------------
*/

/**
 * Runs the program of the first case whose pattern fits the value of matchVar.
 */
case class MatchProg(override val matchVar : Xov, override val matchCases : List[MatchCase]) extends Prog {
  override def matchprogp = true
  override def prep(container : Any, pos : Int, pe : Prepenv) : Prepobj = pe.prep_matchprog(container, pos, this)
  /**
   * As for If: case programs whose type satisfies tyovp give way to the others; with no cases or
   * only such programs the type is that of the first case, or unit.
   */
  def typ : Type = {
    val tys = matchCases.map(_.prog.typ)
    tys.find(!_.tyovp).getOrElse(tys.headOption.getOrElse(GlobalSig.unit_type))
  }
  /**
   * The return types of all cases are unified.
   */
  def optreturntype = Unify.unifyopttypes(matchCases.map(_.prog.optreturntype), this)
}
