package kiv.command

import kiv.gui.DialogFct
import kiv.kivstate._
import kiv.lemmabase.{Lemmainfo0, LemmainfoList}
import kiv.lemmabase.Basicfuns.{load_proofinfo_til_ok, load_tree_til_ok}
import kiv.printer.Prettyprint.lformat
import kiv.project.Unitname
import kiv.proof._
import kiv.util.{Failure, Usererror}
import kiv.util.Basicfuns.{fail, orl, print_confirm, print_info_fail, print_warning_fail}

/**
 * Beginning, continuing and closing proofs of the current unit.
 */
trait ProofDevinfo { self: Devinfo =>

  /**
   * Ends the proof of the unit: with savep a changed proof is first stored in the theorem base
   * (the base is not written). The unit has no proof afterwards, its tree window is closed.
   */
  def devinput_discard_proof_unit_arg(unit_name: Unitname, savep: Boolean): Devinfo = {
    val unit_info = find_unitinfo(unit_name)
    val sysinfo = unit_info.unitinfosysinfo
    if (!sysinfo.current_proofp) this
    else {
      val base = unit_info.unitinfobase
      val tree_info = unit_info.unitinfotreeinfo
      val (sysinfo1, base1) =
        if (savep) base.update_lemma(sysinfo.proofname, tree_info.treeinfotree, tree_info.treeinfoinfos, sysinfo)
        else (sysinfo, base)
      if (sysinfo1.treewindow != 0) DialogFct.close_treewin(sysinfo1.treewindow)
      sysinfo1.proofwindows.foreach(x => DialogFct.close_treewin(x.treewinid))
      val sysinfo2 = sysinfo1.setSysstate(Noproofstate(false)).setProofname(kiv.fileio.GlobalFileDirNames.empty_name)
        .setCurrentgoal(0).setSysopengoals(0).setTreewindow(0).setProofwindows(Nil).setSyssavedstates(Nil)
        .setBacktrackpoints(0).setSysproofsteps(0).setProofunchangedp(true)
        .setBasemodifiedp(sysinfo1.basemodifiedp || (base1 ne base))
      put_unitinfo(unit_info.copy(unitinfosysinfo = sysinfo2, unitinfobase = base1,
        unitinfotreeinfo = Treeinfo(Seq.null_seq, Nil), unitinfobackup = Nil, unitinfosubproofresults = Nil))
    }
  }

  /** Stores the open proof of the unit in its theorem base and saves the base. */
  def save_and_discard_proof_unit(unit_name: Unitname): Devinfo = {
    val devinfo = devinput_discard_proof_unit_arg(unit_name, true)
    if (devinfo.find_unitinfo(unit_name).unitinfobase.base_needs_savep) devinfo.devinput_save_lemmas_unit_arg(unit_name)
    else devinfo
  }

  /**
   * Closes the proof of the current unit. Interactively the user is asked whether a changed
   * proof is kept.
   */
  def devinput_close_proof(interactive: Boolean): Devinfo = {
    val sysinfo = devinfosysinfo
    if (!sysinfo.current_proofp) print_info_fail("There is no proof to close.", "")
    val keepp = !interactive || sysinfo.proofunchangedp ||
      print_confirm(lformat("Keep the changes of the proof of ~A?", sysinfo.proofname))
    val devinfo = devinput_discard_proof_unit_arg(devinfocurrentunit, keepp)
    devinfo.correct_window
    devinfo.enable_strategy_buttons
    devinfo.enable_theorembase_save_button
    devinfo.dlg_send_current_theorembase
    devinfo
  }

  /** The proof tree and goal infos of the lemma stored in the lemma directory. */
  def load_lemma_proof(linfo: Lemmainfo0): (Tree, List[Goalinfo]) = {
    val unit_info = get_unitinfo
    val dir = unit_info.unitinfobase.lemmadir.truename
    val tree = linfo.lemmaproofbag.getOrElse(load_tree_til_ok(dir + linfo.prooffilename))
    val pinfo = linfo.lemmaproofinfobag.getOrElse(load_proofinfo_til_ok(Some(unit_info.unitinfocursig), dir + linfo.infofilename))
    (tree, pinfo.proofgoalinfos)
  }

  /**
   * Begins (or continues) the proof of the theorem: the current proof is closed (kept unless
   * discardcurrentproofp), the theorem is taken from the base; with continueoldproofp its old
   * proof is loaded and the parts that are no longer valid are pruned, otherwise the proof starts
   * with the theorem's sequent. Then the tree is shown and the heuristics are selected.
   */
  def devinput_continue_proof_arg(param: Beginproofcmdparam): Devinfo = {
    val name = param.proofname
    val devinfo0 =
      if (devinfosysinfo.current_proofp) devinput_discard_proof_unit_arg(devinfocurrentunit, !param.discardcurrentproofp)
      else this
    val unit_info = devinfo0.get_unitinfo
    val sysinfo0 = unit_info.unitinfosysinfo
    val csig = unit_info.unitinfocursig
    val (linfo, base) = unit_info.unitinfobase.get_lemma_to_prove(name, sysinfo0, csig)
    if (linfo.is_axiom) print_warning_fail(lformat("~A is an axiom. It needs no proof.", name))
    val sysinfo1 = sysinfo0.setProofname(name).setSysstate(Goalstate(false)).setCurrentgoal(0)
      .setSysproofsteps(0).setSyssavedstates(Nil).setBacktrackpoints(0).setRecursivecalls(0)
    val (tree, infos0, sysinfo2, why) =
      if (param.continueoldproofp && (linfo.proofexistsp || linfo.proofstoredp)) {
        val (oldtree, oldinfos) = devinfo0.load_lemma_proof(linfo)
        oldtree.prune_invalid_parts_of_tree(name, oldinfos, sysinfo1, base)
      } else {
        val (s, t, i) = linfo.lemmagoal.goalseq.analyse_proof(base, sysinfo1)
        (t, i, s, "")
      }
    val infos = GoalinfoFct.mark_goals(1, infos0)
    if (why != "") kiv.util.Basicfuns.print_info("Parts of the proof are no longer valid", why)
    val sysinfo3 = sysinfo2.setSysproofsteps(tree.nodecount).setProofunchangedp(!(param.continueoldproofp && why != ""))
      .select_next_goal(tree, infos)
    val sysinfo4 = tree.display_tree(infos, sysinfo3, true, true)
    val devinfo1 = devinfo0.put_unitinfo(unit_info.copy(unitinfosysinfo = sysinfo4, unitinfobase = base,
      unitinfotreeinfo = Treeinfo(tree, infos), unitinfobackup = Nil, unitinfosubproofresults = Nil))
    val devinfo2 =
      if (param.heuristicsoffp) devinfo1.set_devinfosysinfo(devinfo1.devinfosysinfo.heuristics_set(true, sysinfo4.currentheuristics))
      else param.optheuristics match {
        case Some(names) =>
          val heus = names.flatMap(n => sysinfo4.allheuristics.find(_._1 == n))
          val d = devinfo1.init_heuristics(heus)
          d.set_devinfosysinfo(d.devinfosysinfo.heuristics_set(false, heus))
        case None =>
          val d = devinfo1.init_heuristics(sysinfo4.currentheuristics)
          d.set_devinfosysinfo(d.devinfosysinfo.heuristics_set(sysinfo4.heuristicsoffp, sysinfo4.currentheuristics))
      }
    devinfo2.correct_window
    devinfo2.enable_strategy_buttons
    devinfo2
  }

  /** Begins a new proof of the theorem (a proof of it that exists is replaced when it is saved). */
  def devinput_begin_proof_arg(name: String): Devinfo =
    devinput_continue_proof_arg(Beginproofcmdparam(name, false, false, devinfosysinfo.heuristicsoffp, None))

  /** The theorems of the current unit the user may prove (not the axioms), sorted by name. */
  def provable_lemmanames: List[String] =
    devinfobase.thelemmas.filterNot(_.is_axiom).map(_.lemmaname).sorted

  /** Asks the user for a theorem of the current unit. */
  def read_lemmaname_to_prove(title: String): String = {
    val names = provable_lemmanames
    if (names.isEmpty) print_info_fail("There are no theorems to prove.", "")
    val sel = kiv.gui.OutputFunctions.print_multichoice_list(title, names)._1
    if (sel.isEmpty) fail()
    names(sel.head - 1)
  }
  /** Shows the stored proof of the theorem in a tree window of its own. */
  def devinput_show_any_tree_arg(lem_name: String): Devinfo = {
    val linfo = LemmainfoList.toLemmainfoList(devinfobase.thelemmas).get_lemma(lem_name)
    if (!linfo.proofexistsp && !linfo.proofstoredp) print_info_fail(lformat("There is no proof of ~A.", lem_name), "")
    val (tree, infos) = load_lemma_proof(linfo)
    val sysinfo = devinfosysinfo
    val (rid, _) = tree.get_treepos(0, lem_name, infos, sysinfo)
    set_devinfosysinfo(sysinfo.setProofwindows(
      Treewininfo(rid, false, tree, Proofinfo(infos, Nil), lem_name, false, "") :: sysinfo.proofwindows.filterNot(_.treewinid == rid)))
  }

  /**
   * Replays the rule applications of the tree on the current goal (whose sequent is the tree's
   * conclusion): the rule of the root is applied with its argument, then the subtrees are replayed
   * on the goals that the rule left. Replay stops where a rule does not apply (it fails or reports
   * a Usererror); the proof then differs from the stored one, so closing it stores the replayed
   * part.
   */
  def devinput_replay_subtree(tree: Tree, infos: List[Goalinfo], path: Treepath): Devinfo =
    if (tree.seqp) this
    else {
      val hist = tree.comment.comhist
      val before = devinfoctree.prems
      val devinfo1 =
        try devinput_apply_rule_arg(Applyrulecmdparam(false, hist.histrulename, hist.histrulearg,
          GoalinfoFct.interactive_heu, kiv.rule.Oktestres))
        catch { case Failure => this; case _: Usererror => this }
      if (devinfo1 eq this) set_devinfosysinfo(devinfosysinfo.setProofunchangedp(false))
      else {
        // the positions of the new goals are taken after the replays of the earlier siblings,
        // which changed the list of goals
        tree.subtr.foldLeft(devinfo1)((d, sub) =>
          if (sub.seqp) d
          else d.devinfoctree.prems.zipWithIndex.filterNot(x => before.contains(x._1)).find(_._1 == sub.concl_2) match {
            case Some((_, i)) =>
              orl(() => d.devinput_switch_goal_arg(d.devinfosysinfo.treewindow, i + 1)
                .devinput_replay_subtree(sub, infos, sub.comment.cominfo.goaltreepath), () => d)
            case None => d
          })
      }
    }

  /**
   * Makes a theorem of the goal at the tree path (the current goal when none is given), named
   * as given or as the user chooses, and applies it to that goal.
   */
  def devinput_make_lemma_arg(id: Int, path_name: Option[(Treepath, String)]): Devinfo = {
    val unit_info = get_unitinfo
    val sysinfo = unit_info.unitinfosysinfo
    if (!sysinfo.current_proofp) print_info_fail("There is no current proof.", "")
    if (id != 0 && id != sysinfo.treewindow) print_warning_fail("You can only make lemmas of the current proof.")
    val base = unit_info.unitinfobase
    val names = base.thelemmas.map(_.lemmaname)
    val (path, name) = path_name match {
      case Some(pn) => pn
      case None =>
        val p = unit_info.unitinfogoalinfo.goaltreepath
        (p, kiv.command.MakeLemma.input_make_lemma_tree_select_new_name_str("Enter the name of the new theorem:",
          List((sysinfo.proofname + "-lemma", sysinfo.proofname + "-lemma")), names))
    }
    if (names.contains(name)) print_warning_fail(lformat("There is a theorem ~A already.", name))
    val seq = unit_info.unitinfoctree.tree_select(path).concl_2
    val linfo = kiv.lemmabase.AddLemma.create_new_theo_linfo(kiv.spec.Theorem(name, seq, Nil, ""), kiv.lemmabase.Userlemma)
    val newbase = base.add_some_linfos_fast_nocheck(List(linfo))
    val devinfo = put_unitinfo(unit_info.copy(unitinfobase = newbase,
      unitinfosysinfo = sysinfo.setBasemodifiedp(true).compute_lemma_hierarchy_sysinfo(newbase)))
    devinfo.dlg_send_current_theorembase
    val goalno = devinfo.devinfoctree.prems.indexOf(seq) + 1
    if (goalno == 0) devinfo
    else devinfo.devinput_switch_goal_arg(sysinfo.treewindow, goalno).devinput_apply_lemma_arg(name)
  }
}
