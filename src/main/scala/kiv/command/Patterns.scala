package kiv.command

import kiv.expr.{Expr, PExpr, Xov}
import kiv.heuristic.{PatternEntries, PatternEntry}
import kiv.lemmabase.{Lemmabase, Speclemmabase}
import kiv.mvmatch._
import kiv.printer.Prettyprint.{lformat, xformat}
import kiv.project.Unitname
import kiv.util.Basicfuns.{orl, print_warning}

/**
 * The patterns of the pattern heuristic (file patterns of a unit): they are adjusted to the
 * theorem bases of the unit and their variables replaced by metavariables, so that they match
 * goals; and they are printed in the syntax of the patterns file.
 */
object Patterns {

  /**
   * The patterns of the unit ready for use: lemma arguments adjusted to the theorem bases, the
   * variables replaced by metavariables. Patterns that do not fit (e.g. name an unknown theorem)
   * are left out with a warning.
   */
  def convert_modspec(unit_name: Unitname, conds: PatternEntries, base: Lemmabase, spbases: List[Speclemmabase]): PatternEntries =
    PatternEntries(conds.patternentries.flatMap(entry =>
      orl(() => List(entry.check_and_adjust_modspec(unit_name, base, spbases).mvtise_modspec),
        () => { print_warning(lformat("Ignoring the pattern~%~A", entry.pp_modspec)); Nil })))

  /** The pairs of variables and the term metavariables replacing them. */
  def mvlist(vars: List[Xov], mvs: List[PatExpr]): List[(Xov, Termmv)] =
    vars.zip(mvs).collect { case (x, mv: Termmv) => (x, mv) }

  /** The pattern formula with the variables replaced by the metavariables. */
  def mvtise_patexpr(fma: PatExpr, ali: List[(Xov, Termmv)]): PatExpr = fma match {
    case e: Expr => e.mvtize_h(ali)
    case other => other
  }

  def mvtise_patpexpr(prog: PatPExpr, ali: List[(Xov, Termmv)]): PatPExpr = prog match {
    case p: PExpr => p.mvtize_h_pexpr(ali)
    case other => other
  }

  /** The formulas with the variables replaced by the metavariables (same length and order). */
  def mvtise_patsec_vars(fmas: List[PatExpr], vars: List[Xov], mvs: List[PatExpr]): List[PatExpr] = {
    val ali = mvlist(vars, mvs)
    fmas.map(mvtise_patexpr(_, ali))
  }

  /* printing in the syntax of the patterns file */

  def fpatfmas(ant: List[PatExpr], suc: List[PatExpr]): String =
    xformat("~{~A~^, ~} |- ~{~A~^, ~}", ant, suc)

  def fpatpattern(ant: List[PatExpr], suc: List[PatExpr]): String =
    lformat("pattern ~A~%", fpatfmas(ant, suc))

  /** The forbidden formulas (nothing when there are none). */
  def fpatforbidden(ant: List[PatExpr], suc: List[PatExpr]): String =
    if (ant.isEmpty && suc.isEmpty) "" else lformat("forbidden ~A~%", fpatfmas(ant, suc))

  def frule(rulename: String): String = lformat("rule \"~A\"~%", rulename)

  def fapply(once: Boolean, unique: Boolean): String =
    lformat("apply ~A;~%", if (unique) "unique" else if (once) "once" else "always")
}

/**
 * Replacing the variables of a pattern's rule argument by metavariables, and printing it.
 */
trait PatternsPatRulearg { self: PatRulearg =>

  /** The argument with the variables replaced by the metavariables (the same kind of argument). */
  def mvtise_patspec(vars: List[Xov], mvs: List[PatExpr]): PatRulearg = {
    val ali = Patterns.mvlist(vars, mvs)
    def m(x: PatExpr): PatExpr = Patterns.mvtise_patexpr(x, ali)
    this match {
      case PatFmaarg(fma) => PatFmaarg(m(fma))
      case PatFmalistarg(fmas) => PatFmalistarg(fmas.map(m))
      case PatProgarg(prog) => PatProgarg(Patterns.mvtise_patpexpr(prog, ali))
      case PatTermarg(t) => PatTermarg(m(t))
      case PatVararg(x) => PatVararg(m(x))
      case PatVartermarg(x, t) => PatVartermarg(m(x), m(t))
      case PatRulearglist(args) => PatRulearglist(args.map(_.mvtise_patspec(vars, mvs)))
      case PatTermlistarg(ts) => PatTermlistarg(ts.map(m))
      case PatVarlistarg(xs) => PatVarlistarg(xs.map(m))
      case PatFmaposargarg(pos, arg) => PatFmaposargarg(pos, arg.mvtise_patspec(vars, mvs))
      case PatFmafmaposarg(fma, pos) => PatFmafmaposarg(m(fma), pos)
      case PatInvariantarg(x, fma, pos) => PatInvariantarg(m(x), m(fma), pos)
      case PatIndhyparg(ty, pre, post, x, sul, prd) => PatIndhyparg(ty, m(pre), m(post), m(x), sul, prd)
      // a lemma's substitution: its terms (the lemma's variables stay)
      case PatApplyLemmaarg(o, name, seq, sul, addp) =>
        PatApplyLemmaarg(o, name, seq, PatSubstlist(sul.patsuvarlist, sul.patsutermlist.map(m)), addp)
      case PatRewritearg(o, name, seq, sul, rotatep, paths) =>
        PatRewritearg(o, name, seq, PatSubstlist(sul.patsuvarlist, sul.patsutermlist.map(m)), rotatep, paths)
      // other substitutions, quantifier instances and positions keep their pattern form
      case other => other
    }
  }

  /** A lemma argument: using name [from specification S] [with x := t, ...]. */
  private def flemmaarg(optspecinst: Option[(String, String)], name: String, sul: PatSubstlist): String =
    xformat("using ~A~A~A~%", name, optspecinst.map(" from specification " + _._1).getOrElse(""),
      if (sul.patsuvarlist.isEmpty) ""
      else " with " + sul.patsuvarlist.zip(sul.patsutermlist).map { case (x, t) => xformat("~A := ~A", x, t) }.mkString(", "))

  /** The argument in the syntax of the patterns file (nothing for the empty argument). */
  def fpatrulearg: String = this match {
    case kiv.rule.Emptyarg => ""
    case PatFmaarg(fma) => xformat("with ~A~%", fma)
    case PatApplyLemmaarg(optspecinst, name, _, sul, _) => flemmaarg(optspecinst, name, sul)
    case PatRewritearg(optspecinst, name, _, sul, _, _) => flemmaarg(optspecinst, name, sul)
    case _ => xformat("args ~A~%", this)
  }
}

/* The other pattern classes (variable lists, declarations, programs, exception specifications,
 * quantifier instances, assignments) carry the metavariables as they are read; these traits mark
 * them as parts of patterns. */
trait PatternsPatVl { self: PatVl => }
trait PatternsPatVdl { self: PatVdl => }
trait PatternsPatProg { self: PatProg => }
trait PatternsPatEsl { self: PatEsl => }
trait PatternsPatExceptionSpecification { self: PatExceptionSpecification => }
trait PatternsPatQuantinput { self: PatQuantinput => }
trait PatternsPatAssign { self: PatAssign => }
