package kiv.heuristic

import kiv.expr.Expr
import kiv.kivstate.Devinfo
import kiv.mvmatch.Mv.{MVMatch, newMVMatch}
import kiv.mvmatch.PatExpr
import kiv.proof._
import kiv.rule.Emptyarg
import kiv.util.Basicfuns.{fail, orl}

/**
 * The heuristic "use patterns": the patterns of the unit (Datas.patternentries, read from the
 * patterns file of the unit) say which rule to apply when the goal has formulas of a given form.
 * A pattern applies when each of its needed antecedent (succedent) patterns matches a different
 * formula of the antecedent (succedent) with one consistent instance of the metavariables, and no
 * forbidden pattern matches a formula of its side; its rule is applied with the rule argument
 * pattern instantiated by the match. A pattern "apply once" is applied to each instance (the
 * formulas it matched, the rule argument) at most once on a branch, a pattern "apply unique" at
 * most once on a branch, a pattern "apply always" whenever it matches.
 */
object PatternHeuristic {

  private def copy_match(mt: MVMatch): MVMatch = { val m = newMVMatch(); m ++= mt; m }

  /** All consistent matches of the patterns against pairwise different formulas of fmas. */
  private def match_all(pats: List[PatExpr], fmas: List[Expr], mt: MVMatch): List[MVMatch] = pats match {
    case Nil => List(mt)
    case pat :: rest =>
      fmas.indices.toList.flatMap { i =>
        orl(() => List(pat.patmatch(fmas(i), copy_match(mt))), () => Nil).
          flatMap(m => match_all(rest, fmas.patch(i, Nil, 1), m))
      }
  }

  private def forbidden_matches(pats: List[PatExpr], fmas: List[Expr], mt: MVMatch): Boolean =
    pats.exists(pat => fmas.exists(phi => orl(() => { pat.patmatch(phi, copy_match(mt)); true }, () => false)))

  /** The patterns are read from Datas when the heuristic runs; nothing to prepare. */
  def init_h_pattern_specific(devinfo: Devinfo): Devinfo = devinfo

  /** The goal heuristic info that records the patterns applied on the goal's branch: an entry
   * "apply unique" itself, an entry "apply once" as the instance applied (PatternInstance). */
  val applied_info_name = "patterns"

  def h_pattern_specific(seq: Seq, goalinfo: Goalinfo, devinfo: Devinfo): Devinfo = {
    if (goalinfo.goaltype != Maingoaltype) fail
    val entries = devinfo.devinfosysinfo.sysdatas.patternentries.patternentries.filter(_.patternp)
    val applied = orl(() => goalinfo.get_goal_heuristic_info(applied_info_name).lmodspecentries, () => Nil)
    def try_entries(es: List[kiv.heuristic.PatternEntry]): Devinfo = es match {
      case Nil => fail
      case e :: rest if e.patunique && applied.contains(e) => try_entries(rest)
      case e :: rest =>
        val matches = match_all(e.neededantpatfmas, seq.ant, newMVMatch()).
          flatMap(m => match_all(e.neededsucpatfmas, seq.suc, m)).
          filterNot(m => forbidden_matches(e.forbiddenantpatfmas, seq.ant, m) || forbidden_matches(e.forbiddensucpatfmas, seq.suc, m))
        def try_matches(ms: List[MVMatch]): Devinfo = ms match {
          case Nil => try_entries(rest)
          case m :: more =>
            orl(() => {
              val arg = orl(() => e.patrulearg.apply_patmatch(m), () => Emptyarg)
              val instance = PatternInstance(e.neededantpatfmas.map(_.apply_patmatch(m)), e.neededsucpatfmas.map(_.apply_patmatch(m)),
                e.patrulename, arg)
              if (e.patonce && applied.contains(instance)) fail
              val info = if (e.patunique) goalinfo.set_goal_heuristic_info(applied_info_name, Lmodspecheuinfo(e :: applied))
                else if (e.patonce) goalinfo.set_goal_heuristic_info(applied_info_name, Lmodspecheuinfo(instance :: applied))
                else goalinfo
              if (arg == Emptyarg) RuleHeuristic.apply_first_rule("use patterns", List(e.patrulename), seq, info, devinfo)
              else RuleHeuristic.apply_rule_arg("use patterns", e.patrulename, arg, seq, info, devinfo)
            }, () => try_matches(more))
        }
        try_matches(matches)
    }
    try_entries(entries)
  }
}
