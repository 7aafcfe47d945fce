/*
 * Runs a predicate-logic test on the premises of a proof tree that are flagged for it, working
 * upward from premise 1. pred_test_h walks the premises by number and threads the tree, the used
 * rules and the goal infos through the recursion. A premise that is closed is combined into the
 * tree, and the walk then continues from there. If the test leaves premises open, it stores
 * pl-simplify heuristic info for that goal instead. A Stoperror ends the walk and sets the
 * returned flag to true.
 */
package kiv.simplifier

import kiv.expr._
import kiv.util._
import Basicfuns._
import ListFct._
import Primitive._
import kiv.kivstate.Systeminfo
import kiv.proof._
import kiv.heuristic._
import kiv.lemmabase.Lemmabase
import kiv.gui.DialogFct
import DialogFct._
trait PredtestTree extends {self: Tree =>
/**
 * Packs the test result into heuristic info, taking the conclusion and premises from this result
 * tree.
 */
def pl_simplify_result_to_lplsimpinfo(used : List[Csimprule], gi : Goalinfo, fws : List[Expr], dropeqs : List[Expr]) : Lheuinfo =
  Lplsimplifyinfo(used, concl_2, prems, fws,
                  gi,  dropeqs, false)

 // Premises are numbered from 1, so the info for premise no is info_list(no - 1).
 def pred_test_h(no : Int, info_list : List[Goalinfo], used_fmas : List[Csimprule],
                 sysinfo : Systeminfo, base : Lemmabase) :
                 (Tree, List[Csimprule], List[Goalinfo], Boolean) = {
   // Past the last premise: returns what has been gathered so far, with the interrupt flag false.
   if (no > premno) (this, used_fmas, info_list, false)
   else
      if (info_list(no - 1).get_predtestflag_goalinfo) {
        checkInterrupted()
        try {
          val (rtr, new_used, ginfo, fwdfmas, dropeqs) =
            prem(no).predlogic_test(info_list(no -1), sysinfo)
          // A closed premise is replaced by its subtree, and the walk continues at the same number
          // no, because combine has changed the tree's premises.
          if (rtr.premno == 0 && !sysinfo.is_specpt)
             combine(no, rtr).pred_test_h(no, remove_element(no, info_list),
                                          detunion(new_used, used_fmas), sysinfo, base)
          else
            // The first alternative tries a lemma tree and skips the xtr.premno premises it adds;
            // the second just moves on to premise no + 1.
            if (rtr.premno == 0)
              orl(() => {val(xtr, xginfos, xused) =
                            rtr.mk_lemma_tree_plus(new_used, "pred-test", base, sysinfo)
                       val new_infos = subst_element_list(no, xginfos, info_list)
                       val real_used = detunion(xused, used_fmas)
                       combine(no,xtr).pred_test_h(no + xtr.premno, new_infos, real_used,
                                                   sysinfo, base)},
                 () => pred_test_h(no + 1, info_list, used_fmas, sysinfo, base))
            else {
              // The test left open goals, so only this goal's info changes and the tree stays as
              // it is.
              val new_info = info_list(no - 1).set_goal_heuristic_info("pl-simplify",
                            rtr.pl_simplify_result_to_lplsimpinfo(new_used, ginfo, fwdfmas, dropeqs))
              val info_list1 = set(no, new_info, info_list)
              pred_test_h(no + 1, info_list1, used_fmas, sysinfo, base)}
        }
        catch {case Stoperror => (this, used_fmas, info_list, true)}
      }
      else pred_test_h(no + 1, info_list, used_fmas, sysinfo, base)
}

/**
 * The walk starts at premise 1 with no used rules; oldinfo is not read.
 */
def pred_test (oldinfo : Goalinfo, info_list : List[Goalinfo], sysinfo : Systeminfo, base : Lemmabase) :
                (Tree, List[Csimprule], List[Goalinfo], Boolean) = {
  val res = pred_test_h(1, info_list, Nil, sysinfo, base)
  res
}
}
