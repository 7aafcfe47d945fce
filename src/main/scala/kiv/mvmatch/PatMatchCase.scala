package kiv.mvmatch

import kiv.mvmatch.Mv.MVMatch
import kiv.printer.{Prepenv, Prepobj}
import kiv.prog.MatchCase
import kiv.util.KivType

/**
 * Pattern for one case of a match program: the pattern of the case's constructor term and the
 * pattern of its program.
 */
case class PatMatchCase(matchPat: PatExpr, prog: PatPExpr) extends KivType with Pat[MatchCase] {
  def patmatch(obj: MatchCase, mt: MVMatch): MVMatch = prog.patmatch_pexpr(obj.prog, matchPat.patmatch(obj.matchPat, mt))
  def apply_patmatch(mt: MVMatch): MatchCase = MatchCase(matchPat.apply_patmatch(mt), prog.apply_patmatch(mt))

  def comp_patmatch: (MatchCase, MVMatch) => MVMatch = {
    val f1 = matchPat.comp_patmatch_expr
    val f2 = prog.comp_patmatch
    (cobj: MatchCase, matcher: MVMatch) => f2(cobj.prog, f1(cobj.matchPat, matcher))
  }
  def comp_apply_patmatch: MVMatch => MatchCase = {
    val f1 = matchPat.comp_apply_patmatch
    val f2 = prog.comp_apply_patmatch
    (subst: MVMatch) => MatchCase(f1(subst), f2(subst))
  }

  override def prep(container: Any, pos: Int, pe: Prepenv): Prepobj = pe.prep_patmatchcase(container, pos, this)
}
