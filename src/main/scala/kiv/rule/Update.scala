package kiv.rule

import kiv.kivstate.Systeminfo
import kiv.lemmabase.Lemmabase
import kiv.printer.Prettyprint.lformat
import kiv.proof._
import kiv.simplifier.Csimprule
import kiv.util.Basicfuns
import kiv.util.Typeerror

/**
 * Turns the result of a rule application into a proof step: computes the goal infos of the new
 * goals and records the step's history in the comment of the step.
 */
object Update {

  /**
   * Checks that a goal info has one formula info per formula of its premise (premise no of the
   * step); a mismatch is reported, the result says whether the info fits.
   */
  def check_allfmainfos_goalinfo(prem : Seq, ginfo : Goalinfo, no : Int) : Boolean = {
    val ok = ginfo.antfmainfos.length == prem.ant.length && ginfo.sucfmainfos.length == prem.suc.length
    if (!ok)
      Basicfuns.print_warning(lformat("Internal error: the goal info of premise ~A has ~A antecedent and ~A succedent formula infos for a goal with ~A antecedent and ~A succedent formulas.",
                                      no, ginfo.antfmainfos.length, ginfo.sucfmainfos.length, prem.ant.length, prem.suc.length))
    ok
  }

  /**
   * The proof extras a rule reports through its test result; of the simplifier rules it used, those
   * in used (the rules of used specifications) are recorded.
   */
  def proofextras_of_testresult(testres : Testresult, used : List[Csimprule]) : List[Proofextra] =
    if (testres.simplifierresultp)
      (if (used.isEmpty) Nil else List(Concretesimprules(used)))
    else if (testres.extrasimplifierresultp)
      testres.simpresproofextras ::: (if (used.isEmpty) Nil else List(Concretesimprules(used)))
    else if (testres.proofextrasp) testres.theproofextras
    else Nil

  /**
   * Builds the proof step for the rule result res applied (by heuristic heu_name) to the goal
   * with info ginfo. Returns the step as a one-level tree whose comment holds the history, the
   * goal infos of its premises (computed by update_fun, with their tree paths below the goal),
   * and whether the user pressed the stop button meanwhile.
   */
  def UPDATE(heu_name : String, res : Ruleresult, ginfo : Goalinfo,
             update_fun : (Tree, Goalinfo, Rulerestarg) => List[Goalinfo],
             sysinfo : Systeminfo, base : Lemmabase) : (Tree, List[Goalinfo], Boolean) = {
    val tree = res.redtree
    // the tl split and unwind rules are recorded with the program they took apart ("tl split", "tl unwind" apply once to it)
    val infos0 = update_fun(tree, ginfo, res.redrestarg).map(_.update_tl_goalinfo(res.rulename, tree.concl_2, res.redrulearg))
    if (infos0.length != tree.premno)
      throw Typeerror(List(lformat("UPDATE: rule ~A gave ~A goal infos for ~A premises.",
                                   res.rulename, infos0.length, tree.premno)))
    val stopbuttonpressed = Thread.interrupted()
    // the theorems of the unit that the rule used as simplifier rules (e.g. in its test) become lemma
    // goals in front of its premises, the rules of used specifications are recorded in its history
    val testres = res.redtestresult
    val (ltree, linfos, globals) = tree.mk_lemma_tree_plus(if (testres.simplifierresultp || testres.extrasimplifierresultp) testres.simpresused else Nil,
                                                           res.rulename, base, sysinfo)
    // A rule that leaves the goal as it is (e.g. one that only marks the goal) still becomes a
    // step with the goal as its single premise, so that its history is recorded.
    val prems = ltree.prems
    // a changed goal is simplified again: the simplifier heuristic's "did not apply" flag is reset
    val infos = (linfos ::: infos0).zipWithIndex.map { case (info, i) =>
      (if (prems(i) == tree.concl_2) info else info.remove_pl_simplify_lheuinfo).setGoaltreepath(ginfo.goaltreepath.inc_treepath(i + 1)) }
    prems.zip(infos).zipWithIndex.foreach { case ((prem, info), i) => check_allfmainfos_goalinfo(prem, info, i + 1) }
    val extras = proofextras_of_testresult(testres, globals)
    val hist = History(ginfo.goalno, heu_name, res.rulename, res.redrulearg, infos.length, extras)
    val comment = Cosicomment("", hist, ginfo.cosicomment_info, false, Nil)
    (TreeConstrs.mkvtree(tree.concl_2, prems, comment), infos, stopbuttonpressed)
  }
}
