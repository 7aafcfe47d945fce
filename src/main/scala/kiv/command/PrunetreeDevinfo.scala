/*
 * Prunes the current proof tree at a chosen node and can then re-run the rule that was cut off,
 * with a changed argument. devinput_prune_tree asks the user for a tree position and passes it on
 * through devinput_prune_tree_arg to devinput_prune_tree_arg_ext. That method calls
 * Tree.prune_tree, sets a backtrack point on the old tree, resets heuristic info and stores the
 * new tree and goal infos. devinput_replay_adjust_rule_arg takes the pruned branch that the
 * extended variant returns. It re-applies weakening with newly chosen formulas, or a quantifier
 * rule with its discard flag flipped, and then replays the rest of the branch. Each step yields a
 * new Devinfo that the next step builds on.
 */
package kiv.command

import kiv.expr.Expr
import kiv.gui.{DialogFct, IOFunctions}
import kiv.heuristic.Vdindheuinfo
import kiv.kivstate.Devinfo
import kiv.lemmabase.LemmainfoList._
import kiv.printer.Prettyprint
import kiv.proof._
import kiv.rule._
import kiv.util._
import kiv.util.Basicfuns._

trait PrunetreeDevinfo { this: Devinfo =>

  /**
   * Dispatches on the rule name stored in the pruned node's comment: "weakening" goes to the
   * weakening replay, and any other name goes to the quantifier replay, which fails unless the
   * name is all left or exists right. The pruned node must be a rule node whose comment carries
   * rule information.
   */
  def devinput_replay_adjust_rule_arg(id: Int, treepath: Treepath) : Devinfo = {
   val (devinfo2, (prunedbranch, prunedinfos)) =
       devinput_prune_tree_arg_ext(id,treepath)
   if (prunedbranch.seqp)
      print_error_fail("Internal error in Replay Adjust Rule: Pruned branch is a sequent")
   val comm = prunedbranch.comment
   if (!comm.cosicommentp) print_error_fail("Internal error in Replay Adjust Rule: No information on applied rule for pruned branch ")
   val hist = comm.comhist
   val goalinfo = comm.cominfo
   hist.histrulename match {
       case "weakening" => devinfo2.devinput_replay_weakening_arg(prunedbranch, prunedinfos, hist, goalinfo)
       case _ => devinfo2.devinput_replay_quantifier_arg(prunedbranch, prunedinfos, hist, goalinfo)
   }
  }

    def devinput_replay_quantifier_arg(prunedbranch: Tree, prunedinfos: List[Goalinfo], hist: History, goalinfo: Goalinfo) : Devinfo = {
       if (hist.histrulename!="all left" && hist.histrulename!="exists right")
         print_error_fail("Internal error in Replay Quantifier: Pruned branch did not apply all left or exists right")
       val rulearg = hist.histrulearg
       // The asInstanceOf casts below rely on this check that the argument is an Exrarg holding an
       // Extquanttermlist.
       if (!rulearg.exrargp || !rulearg.exrquant.extquanttermlistp)
          print_error_fail("Internal error in Replay Quantifier: Illegal rule argument for all left/exists right")

       if (prunedbranch.subtr.length > 1) print_error_fail(s"Internal error in Replay Weakening: Pruned branch applied ${hist.histrulename}, but did not yield one or no premise")
       val treetoreplay = prunedbranch.subtr.head
       val qinput = rulearg.asInstanceOf[Exrarg].exrquant.asInstanceOf[Extquanttermlist]
       // Only discardp is inverted; the term list and other fields are kept, so the same instances
       // are applied with the opposite discard choice.
       val newqinput = qinput.copy(discardp= !qinput.discardp)
       val newrulearg = rulearg.asInstanceOf[Exrarg].copy(exrquant=newqinput)
       val seq = prunedbranch.concl_2
       val quantifiercmdparam = Applyrulecmdparam(false, hist.histrulename, newrulearg, "Interactive", Oktestres)
       // Applies to the current goal, which pruning switched to the reopened goal at the pruned
       // node.
       val devinfo3 = devinput_apply_rule_arg(quantifiercmdparam)
       // A bare sequent as premise means nothing below it to replay; otherwise its subtree is
       // replayed from its recorded tree path with the goal infos cut off with the branch.
       val devinfo4 = if (treetoreplay.seqp) devinfo3
                      else devinfo3.devinput_replay_subtree(treetoreplay, prunedinfos, treetoreplay.comment.cominfo.goaltreepath)
       devinfo4
     }

    def devinput_replay_weakening_arg(prunedbranch: Tree, prunedinfos: List[Goalinfo], hist: History, goalinfo: Goalinfo) : Devinfo = {
       val rulearg = hist.histrulearg
       if (prunedbranch.subtr.length != 1) print_error_fail("Internal error in Replay Weakening: Pruned branch applied weakening, but did not yield one premise")
       val treetoreplay = prunedbranch.subtr.head
       val seq = prunedbranch.concl_2
       // The original weakening positions are offered as the starting selection; an empty answer
       // skips weakening and keeps this Devinfo.
       val newFmaPosses = IOFunctions.select_fmas("Discard which formulas?", seq, goalinfo, rulearg.thefmaposlist)
       val devinfo3 = if (newFmaPosses.isEmpty) this
                      else {
                      val weakeningcmdparam = Applyrulecmdparam(false, "weakening", Fmaposlistarg(newFmaPosses), "Interactive", Oktestres)
                      devinput_apply_rule_arg(weakeningcmdparam)
                      }

       val devinfo4 = if (treetoreplay.seqp) devinfo3
                      else devinfo3.devinput_replay_subtree(treetoreplay, prunedinfos, treetoreplay.comment.cominfo.goaltreepath)
       devinfo4
     }

  def devinput_prune_tree_arg(id : Int, treepath : Treepath) : Devinfo = {
      devinput_prune_tree_arg_ext(id, treepath)._1
  }

  /**
   * Returns the new Devinfo together with the first pruned branch and its goal infos; the two
   * checks below abort with a warning.
   */
  def devinput_prune_tree_arg_ext(id : Int, treepath : Treepath) : (Devinfo, (Tree, List[Goalinfo])) = {
    val unit_info = get_unitinfo
    var sysinfo = unit_info.unitinfosysinfo
    val tree_info = unit_info.unitinfotreeinfo
    val Treeinfo(c_tree, seq_info) = tree_info
    val base = unit_info.unitinfobase
    val datas = sysinfo.sysdatas
    if (!sysinfo.current_proofp) print_warning_fail("You can only prune the tree for a current proof.")
    var poslist = treepath.thetreepath
    if (id != sysinfo.treewindow) print_warning_fail("You can only prune the tree for the current proof.")
    // An empty path means the root; a root normalize step is kept and its last subtree is pruned
    // instead, e.g. with 3 subtrees the path becomes List(3). With no subtrees the normalize step
    // closed the goal, so pruning is refused.
    poslist = if (poslist.isEmpty && Misc.is_normalize_step(c_tree)) {
                if (c_tree.subtr.isEmpty)
                  throw print_info_anyfail("", Prettyprint.lformat("""It is not possible to prune this tree, because ~%~
                                         the only step is a normalize step that proved the goal."""))
                List(c_tree.subtr.length)
              } else poslist
    DialogFct.write_status("       Pruning the tree ...")
    // prem_no is the premise number of the reopened goal, used below to focus the window and
    // switch goals.
    val ((new_tree, prem_no, new_infos), prunedbranchandinfos) = c_tree.prune_tree(poslist, seq_info)
    // The backtrack point stores the tree and infos from before pruning.
    sysinfo = sysinfo.set_a_backtrackpoint(c_tree, seq_info, base)
    sysinfo = sysinfo.setProofunchangedp(false)
    sysinfo = sysinfo.adjust_sysinfo(0, new_infos)
    // VD induction info is emptied and the used-hypothesis entry dropped, then rebuilt from the
    // pruned tree only.
    sysinfo = sysinfo.set_heuristic_info("VD induction", new Vdindheuinfo(new scala.collection.mutable.HashMap[(Expr, Expr), List[(Int, List[Int])]]))
    sysinfo = sysinfo.remove_heuristic_info("used VD indhypvars")
    sysinfo = VDIndFct.update_vdind_heuinfo_tree(new_tree, new_infos, sysinfo)
    sysinfo = sysinfo.setSysproofsteps(new_tree.nodecount)
    sysinfo = new_tree.update_tree_window(new_infos, sysinfo, true, true)
    // Id 0 means no tree window to focus.
    if (id >0) DialogFct.focus_proof_tree(id, prem_no)
    sysinfo = sysinfo.switch_to_goal(prem_no, new_infos)
    val new_treeinfo = Treeinfo(new_tree, new_infos)
    (put_unitinfo(unit_info.copy(unitinfosysinfo = sysinfo, unitinfotreeinfo = new_treeinfo)), prunedbranchandinfos)
  }

  def devinput_prune_tree : Devinfo = {
    val unit_info = get_unitinfo
    val sysinfo = unit_info.unitinfosysinfo
    val base = unit_info.unitinfobase
    val tree_info = unit_info.unitinfotreeinfo
    val Treeinfo(c_tree, seq_info) = tree_info
    if (!sysinfo.current_proofp) throw print_error_anyfail("No proof selected.")
    if (c_tree.seqp) throw print_error_anyfail("There's really nothing to prune. Let it grow!")
    // The rid returned here is stored as the tree window first, because
    // devinput_prune_tree_arg_ext rejects any id other than sysinfo.treewindow.
    val id = if (sysinfo.sysoptions.dontrecycletreewindowp) 0 else sysinfo.treewindow
    val (rid, rpos) = c_tree.get_treepos(id, "current proof", seq_info, sysinfo)
    val sysinfo1 = sysinfo.setTreewindow(rid)
    val ndevinfo = put_unitinfo(unit_info.copy(unitinfosysinfo = sysinfo1))
    ndevinfo.devinput_prune_tree_arg(rid, Treepath(rpos))
  }

  /**
   * Saves lemmas, prunes, then shows the tree of the lemma named by sysinfo.proofname as it is
   * after pruning.
   */
  def devinput_save_prune_viewold_arg(id : Int, treepath : Treepath) : Devinfo = {
    val devinfo1 = devinput_save_lemmas
    val devinfo2 = devinfo1.devinput_prune_tree_arg(id,treepath)
    val unit_info = devinfo2.get_unitinfo
    val sysinfo = unit_info.unitinfosysinfo
    val base = unit_info.unitinfobase
    val thelemmas = base.thelemmas
    val linfo = thelemmas.get_lemma(sysinfo.proofname)
    val lem_name = linfo.lemmaname
    devinfo2.devinput_show_any_tree_arg(lem_name)
  }

  /**
   * Only runs the interactive prune; nothing is saved or shown.
   */
  def devinput_save_prune_viewold : Devinfo = {
    devinput_prune_tree
  }

}
