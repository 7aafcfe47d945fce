package kiv.mvmatch

import kiv.expr.{Expr, Xov}
import kiv.instantiation.{Instlist, Substlist}
import kiv.mvmatch.Mv._
import kiv.printer.{Prepenv, Prepobj}
import kiv.util.Basicfuns._
import kiv.util.KivType

/**
 * Pattern for a substitution: patterns for its variables and, at the same positions, patterns for
 * the terms that replace them.
 */
case class PatSubstlist(patsuvarlist: List[PatExpr], patsutermlist: List[PatExpr]) extends KivType with Pat[Substlist] {

  /**
   * The variables are matched before the terms; both lists must have the pattern's lengths.
   */
  def patmatch(obj: Substlist, mt: MVMatch): MVMatch = {
    val mt1 = PatMatching.patmatch_list[PatExpr, Xov](patsuvarlist, obj.suvarlist, mt, (p, x, m) => p.patmatch_var(x, m))
    PatMatching.patmatch_list[PatExpr, Expr](patsutermlist, obj.sutermlist, mt1, (p, e, m) => p.patmatch(e, m))
  }

  def apply_patmatch(mt: MVMatch): Substlist =
    Substlist(patsuvarlist.map(_.apply_patmatch_var(mt)), patsutermlist.map(_.apply_patmatch(mt)))

  /**
   * Matches against an instantiation: every variable pattern must match one instantiated variable
   * (in the instantiation's order), with its term.
   */
  def patmatch_instlist(obj: Instlist, mt: MVMatch): MVMatch = {
    val pairs = obj.subst.toList
    patmatch(Substlist(pairs.map(_._1), pairs.map(_._2)), mt)
  }

  /**
   * The instantiation for the instantiated substitution, without type instances.
   */
  def apply_patmatch_instlist(mt: MVMatch): Instlist = {
    val sul = apply_patmatch(mt)
    new Instlist(sul.suvarlist.zip(sul.sutermlist).toMap, Map())
  }

  /**
   * Adjusts the substitution pattern of a pattern entry to the current version of its lemma: a
   * variable of the pattern is replaced by the free variable of the lemma with the same name; a
   * variable the lemma no longer has is an error.
   */
  def adjust_substlist(lemma: kiv.proof.Seq, entry: kiv.heuristic.PatternEntry): PatSubstlist = {
    val lemmavars = lemma.free
    val newvars = patsuvarlist.map {
      case x: Xov =>
        lemmavars.find(_.xovsym == x.xovsym).getOrElse(
          throw kiv.util.Typeerror(List("Variable " + x.xovsym.name + " of the substitution in pattern for rule " +
            entry.patrulename + " does not occur in lemma " + lemma)))
      case pv => pv
    }
    PatSubstlist(newvars, patsutermlist)
  }

  override def prep(container: Any, pos: Int, pe: Prepenv): Prepobj = pe.prep_patsubstlist(container, pos, this)
}
