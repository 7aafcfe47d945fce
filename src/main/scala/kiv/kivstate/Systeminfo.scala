package kiv.kivstate

import kiv.command._
import kiv.gui.DialogFct
import kiv.heuristic.Heuinfo
import kiv.latex.LatexReuseSysteminfo
import kiv.lemmabase.{BeginProofSysteminfo, Lemmabase, SpeclemmabaseList}
import kiv.simplifier.SeqWithFeatures
import kiv.printer.Prettyprint.lformat
import kiv.project.{Devgraph, Specname, Unitname}
import kiv.proof._
import kiv.rule.{Anyrule, VDIndFctSysteminfo}
import kiv.simplifier.RewriteFctSysteminfo
import kiv.util.{Basicfuns, KivType, Misc}

/**
 * The state of the proof engine for one unit.
 *  - sysdatas: the unit data (specification, simplifier rules, ...; also the proof type)
 *  - sysoptions: the options of the unit
 *  - sysstate: no proof, a goal selected, or no goal left
 *  - sysunitname, proofname: the unit and the theorem being proved ("" when none)
 *  - currentgoal: number of the selected goal (1-based, 0 = none), sysopengoals: number of open goals
 *  - treewindow: id of the tree window of the proof (0 = none), proofwindows: other open trees
 *  - proofunchangedp: the proof was not changed since it was loaded or saved
 *  - provedstatep: the unit is in proved state; basemodifiedp: the theorem base was changed
 *  - allrulebags: all rules, allheuristics / currentheuristics: all and the selected heuristics,
 *    heuristicsoffp: the heuristics are switched off
 *  - heuristicinfos: the global information of the heuristics, by name
 *  - syssavedstates / backtrackpoints: the backtrack points (newest first) and their number
 *  - sysproofsteps: the steps of the current proof, recursivecalls: the depth of subproofs
 *  - sysabbrevs: the abbreviations of the system (symbol, object, printed name)
 */
case class Systeminfo(sysdatas: Datas,
                      sysoptions: Options,
                      sysstate: Systemstate,
                      sysunitname: Unitname,
                      proofname: String,
                      currentgoal: Int,
                      sysopengoals: Int,
                      treewindow: Int,
                      proofwindows: List[Treewininfo],
                      proofunchangedp: Boolean,
                      provedstatep: Boolean,
                      basemodifiedp: Boolean,
                      allrulebags: List[Anyrule],
                      allheuristics: List[(String, Devinfo => Devinfo, (Seq, Goalinfo, Devinfo) => Devinfo)],
                      currentheuristics: List[(String, Devinfo => Devinfo, (Seq, Goalinfo, Devinfo) => Devinfo)],
                      heuristicsoffp: Boolean,
                      heuristicinfos: List[(String, Heuinfo)],
                      syssavedstates: List[Savedstate],
                      backtrackpoints: Int,
                      sysproofsteps: Int,
                      recursivecalls: Int,
                      sysabbrevs: List[(Symbol, Any, String)])
  extends KivType
  with ControlloopSysteminfo
  with LatexReuseSysteminfo
  with ShowSeqSysteminfo
  with ContextSysteminfo
  with ContextFctSysteminfo
  with SystemCmdsSysteminfo
  with SimplifierCmdSysteminfo
  with HeuristicSysteminfo
  with VDIndFctSysteminfo
  with BeginProofSysteminfo
  with RewriteFctSysteminfo {

  /* ------------------------------ setters ------------------------------ */

  def setSysdatas(datas: Datas): Systeminfo = copy(sysdatas = datas)
  def setSysoptions(options: Options): Systeminfo = copy(sysoptions = options)
  def setSysstate(state: Systemstate): Systeminfo = copy(sysstate = state)
  def setSysunitname(name: Unitname): Systeminfo = copy(sysunitname = name)
  def setProofname(name: String): Systeminfo = copy(proofname = name)
  def setCurrentgoal(no: Int): Systeminfo = copy(currentgoal = no)
  /** Selects the goal (the same as setCurrentgoal; the state follows the goal). */
  def setSelectedgoal(no: Int): Systeminfo =
    copy(currentgoal = no, sysstate = if (no == 0) Nogoalstate(sysstate.cntexp) else Goalstate(sysstate.cntexp))
  def setSysopengoals(no: Int): Systeminfo = copy(sysopengoals = no)
  def setTreewindow(id: Int): Systeminfo = copy(treewindow = id)
  def setProofwindows(wins: List[Treewininfo]): Systeminfo = copy(proofwindows = wins)
  def setProofunchangedp(b: Boolean): Systeminfo = copy(proofunchangedp = b)
  def setProvedstatep(b: Boolean): Systeminfo = copy(provedstatep = b)
  def setBasemodifiedp(b: Boolean): Systeminfo = copy(basemodifiedp = b)
  def setAllrulebags(rules: List[Anyrule]): Systeminfo = copy(allrulebags = rules)
  def setAllheuristics(heus: List[(String, Devinfo => Devinfo, (Seq, Goalinfo, Devinfo) => Devinfo)]): Systeminfo = copy(allheuristics = heus)
  def setCurrentheuristics(heus: List[(String, Devinfo => Devinfo, (Seq, Goalinfo, Devinfo) => Devinfo)]): Systeminfo = copy(currentheuristics = heus)
  def setHeuristicsoffp(b: Boolean): Systeminfo = copy(heuristicsoffp = b)
  def setSyssavedstates(states: List[Savedstate]): Systeminfo = copy(syssavedstates = states)
  def setBacktrackpoints(no: Int): Systeminfo = copy(backtrackpoints = no)
  def setSysproofsteps(no: Int): Systeminfo = copy(sysproofsteps = no)
  def setRecursivecalls(no: Int): Systeminfo = copy(recursivecalls = no)

  /** The proof type is kept in the unit data. */
  def prooftype: Prooftype = sysdatas.selprooftype
  def setProoftype(pt: Prooftype): Systeminfo = copy(sysdatas = sysdatas.copy(selprooftype = pt))

  /** Selects the goal and shows it as the current one of the tree window. */
  def setOutcurrentgoal(no: Int): Systeminfo = {
    if (treewindow > 0 && no > 0) DialogFct.focus_proof_tree(treewindow, no)
    copy(currentgoal = no)
  }

  /* ------------------------------ predicates ------------------------------ */

  def is_specpt: Boolean = prooftype == Predlogiclemmapt
  def is_modulept: Boolean = prooftype == Modulelemmapt

  /** A proof is open (with or without a selected goal). */
  def current_proofp: Boolean = sysstate match {
    case _: Goalstate | _: Nogoalstate => true
    case _ => false
  }

  def heuristics_enabledp: Boolean = !heuristicsoffp

  /** Fails when the unit is in proved state (it must not be changed then). */
  def check_proofstate: Unit =
    if (provedstatep) Basicfuns.print_warning_fail("The unit is in proved state. Leave the proved state first.")

  /** Fails when a proof is open. */
  def check_currentproof: Unit =
    if (current_proofp) Basicfuns.print_warning_fail("Please close the current proof first.")

  /* ------------------------------ heuristics ------------------------------ */

  /** The global information the heuristic with this name keeps; fails when there is none. */
  def get_heuristic_info(name: String): Heuinfo =
    heuristicinfos.find(_._1 == name) match {
      case Some((_, info)) => info
      case None => Basicfuns.fail()
    }

  def set_heuristic_info(name: String, info: Heuinfo): Systeminfo =
    copy(heuristicinfos = (name, info) :: heuristicinfos.filterNot(_._1 == name))

  def remove_heuristic_info(name: String): Systeminfo =
    copy(heuristicinfos = heuristicinfos.filterNot(_._1 == name))

  /** Switches the heuristics on or off, selects the given ones and tells the front end. */
  def heuristics_set(offp: Boolean, heus: List[(String, Devinfo => Devinfo, (Seq, Goalinfo, Devinfo) => Devinfo)]): Systeminfo = {
    val res = copy(heuristicsoffp = offp, currentheuristics = heus)
    res.dlg_send_current_heuristics
    res
  }

  /**
   * The heuristics named in the file "heuristics" of the unit directory (one name per line);
   * names of unknown heuristics are left out with a warning.
   */
  def read_heuristics_from_file: List[String] = {
    val filename = kiv.fileio.Directory.concdir(sysdatas.moduledirectory.truename, "heuristics")
    if (!kiv.fileio.file.file_existsp(filename)) Basicfuns.print_warning_fail(lformat("There is no file ~A.", filename))
    val names = kiv.fileio.file.read_file_into_string(filename).split("\n").toList.map(_.trim).filter(_.nonEmpty)
    val known = allheuristics.map(_._1)
    val (good, bad) = names.partition(known.contains)
    if (bad.nonEmpty) Basicfuns.print_warning(lformat("Unknown heuristics in ~A: ~{~A~^, ~}", filename, bad))
    good
  }

  /** After the stop button: the heuristics are switched off. */
  def stop_sysinfo: Systeminfo = heuristics_set(true, currentheuristics)

  /* ------------------------------ goals and backtracking ------------------------------ */

  /** Saves the current proof as a backtrack point. */
  def set_a_backtrackpoint(c_tree: Tree, seq_info: List[Goalinfo], base: Lemmabase): Systeminfo =
    copy(syssavedstates = Savedstate(c_tree, this, seq_info) :: syssavedstates,
      backtrackpoints = backtrackpoints + 1)

  /**
   * The state after going back to a backtrack point: the goal, the counters and the heuristic
   * information of the saved system info; options, windows and backtrack points stay.
   */
  def adjust_backtrack_sysstate(saved: Systeminfo, s_tree: Tree, s_infos: List[Goalinfo]): Systeminfo =
    copy(sysstate = saved.sysstate, currentgoal = saved.currentgoal, sysopengoals = s_infos.count(!GoalinfoFct.lemmagoalp(_)),
      sysproofsteps = saved.sysproofsteps, heuristicinfos = saved.heuristicinfos, proofunchangedp = false)

  /** Selects goal no (0: no goal left). */
  def switch_to_goal(no: Int, seq_info: List[Goalinfo]): Systeminfo = {
    val cntexp = sysstate.cntexp
    copy(currentgoal = no, sysopengoals = seq_info.count(!GoalinfoFct.lemmagoalp(_)),
      sysstate = if (no == 0) Nogoalstate(cntexp) else Goalstate(cntexp))
  }

  /** Selects the next goal to work on, starting with the current one. */
  def select_next_goal(c_tree: Tree, seq_info: List[Goalinfo]): Systeminfo = {
    val from_current = Misc.select_goal(currentgoal, seq_info)
    val no = if (from_current != 0) from_current else Misc.select_goal(1, seq_info)
    switch_to_goal(no, seq_info)
  }

  /** After a proof step that did proof_steps steps and left these goals. */
  def adjust_sysinfo(proof_steps: Int, seq_info: List[Goalinfo]): Systeminfo =
    copy(sysproofsteps = sysproofsteps + proof_steps).select_next_goal(null, seq_info)

  /* ------------------------------ status line and windows ------------------------------ */

  def status_line: String =
    if (current_proofp) lformat("Proving ~A in ~A", proofname, sysunitname.name)
    else lformat("Working on ~A", sysunitname.name)

  def restore_line: Unit = DialogFct.write_status(status_line)

  /** The status line after the named rule was applied. */
  def restore_linex(rule_name: String): Unit =
    DialogFct.write_status(lformat("~A (last rule: ~A)", status_line, rule_name))

  /** Hides the tree windows of this unit (when another unit becomes current). */
  def hide_treewins: Unit = {
    if (treewindow != 0) DialogFct.hide_treewin(treewindow)
    proofwindows.foreach(x => DialogFct.hide_treewin(x.treewinid))
  }

  /* ------------------------------ lemma dependencies ------------------------------ */

  def compute_lemma_hierarchy_sysinfo(base: Lemmabase): Systeminfo =
    setSysdatas(sysdatas.copy(lemmahierarchy = base.compute_lemma_hierarchy))

  /** All lemmas whose proofs use the lemma, directly or through other lemmas. */
  def trans_users_of(lemname: String): List[String] = {
    val usedby = sysdatas.lemmahierarchy._2
    def loop(todo: List[String], done: List[String]): List[String] = todo match {
      case Nil => done.reverse
      case x :: rest =>
        val users = usedby.getOrElse(x, Nil).filterNot(u => done.contains(u) || u == lemname)
        loop(rest ::: users, users.reverse ::: done)
    }
    loop(List(lemname), Nil)
  }

  /** All lemmas of the base that are not proved or whose proofs use such lemmas. */
  def all_trans_unproved(base: Lemmabase): List[String] = {
    val unproved = base.thelemmas.filter(!_.provedp).map(_.lemmaname)
    (unproved ::: unproved.flatMap(trans_users_of)).distinct
  }

  /* ------------------------------ simplifier rules ------------------------------ */

  /** The local simplifier rules of the unit's base (only proved ones if the option says so). */
  def local_simpseqs(base: Lemmabase): List[SeqWithFeatures] =
    base.thelemmas.filter(linfo => linfo.lemmagoal.seqgoalp && linfo.is_localsimprule &&
      (!sysoptions.useonlyprovedlocalsp || linfo.provedp)).map(_.thelemmawithlocalsimpfeatures)

  def local_forwardseqs(base: Lemmabase): List[Seq] =
    base.thelemmas.filter(linfo => linfo.lemmagoal.seqgoalp && linfo.is_localforwardrule &&
      (!sysoptions.useonlyprovedlocalsp || linfo.provedp)).map(_.lemmagoal.goalseq)

  /**
   * Installs new simplifier and forward rules: the rules that are no longer used are deleted,
   * the new ones added (the AC laws of the new rules decide which operations are AC).
   */
  def regenerate_simpstuff(newsimps: List[SeqWithFeatures], newforwards: List[Seq],
                           newlocsimps: List[SeqWithFeatures], newlocforwards: List[Seq]): Systeminfo = {
    val datas = sysdatas
    val oldsimps = datas.datacurrentsimps ::: datas.datacurrentlocsimps.map(_.convertlocaltoglobalsimp)
    val oldforwards = datas.datacurrentforwards ::: datas.datacurrentlocforwards
    val allsimps = newsimps ::: newlocsimps.map(_.convertlocaltoglobalsimp)
    val allforwards = newforwards ::: newlocforwards
    val toadd = allsimps.filterNot(oldsimps.contains)
    val todel = oldsimps.filterNot(allsimps.contains)
    val toaddfw = allforwards.filterNot(oldforwards.contains)
    val todelfw = oldforwards.filterNot(allforwards.contains)
    val newsimplist = datas.datasimp.dsimplist.regenerate_all_simplify_rules(toadd, todel, allsimps)
    val acili = newsimplist.acili
    val newforwardrules = datas.datasimp.forwardrules.gen_forwardrules(toaddfw, todelfw, acili.afcts, acili.cfcts)
    setSysdatas(datas.copy(datasimp = datas.datasimp.copy(dsimplist = newsimplist, forwardrules = newforwardrules),
      datacurrentsimps = newsimps, datacurrentforwards = newforwards,
      datacurrentlocsimps = newlocsimps, datacurrentlocforwards = newlocforwards))
  }

  /**
   * Recomputes the simplifier data and the cut rules of the unit: the rules of the used specifications
   * (as the config files select them) and the local rules of the unit's base.
   */
  def adjust_sysinfo_simpstuff(base: Lemmabase, dvg: Devgraph): Systeminfo = {
    val datas = sysdatas
    val spbases = SpeclemmabaseList.toSpeclemmabaseList(datas.speclemmabases)
    val specsimps = spbases.get_all_simprules_config(datas.dataconfigs, datas.hiddensimprules)
      .map(_.thelemmawithglobalsimpfeatures)
    val specforwards = spbases.get_all_forwardrules_config(datas.dataconfigs).map(_.lemmagoal.goalseq)
    val sysinfo = regenerate_simpstuff(specsimps, specforwards, local_simpseqs(base), local_forwardseqs(base))
    // the cut rules that the cut heuristic reads: the local ones of the base and those of the used specifications
    sysinfo.setSysdatas(sysinfo.sysdatas.copy(cutrulelist = kiv.heuristic.CutFct.gen_cutrules(base, datas.speclemmabases, true)))
  }

  /** Recomputes only the local rules (those of the unit's own base). */
  def adjust_local_sysinfo_simpstuff(base: Lemmabase, dvg: Devgraph): Systeminfo =
    regenerate_simpstuff(sysdatas.datacurrentsimps, sysdatas.datacurrentforwards,
      local_simpseqs(base), local_forwardseqs(base))
}

object Systeminfo {
  val default_sysinfo: Systeminfo =
    Systeminfo(Datas.default_datas, Options.default_options, Nounitstate(false),
      Specname(kiv.fileio.GlobalFileDirNames.empty_name), kiv.fileio.GlobalFileDirNames.empty_name,
      0, 0, 0, Nil, true, false, false, Nil, Nil, Nil, false, Nil, Nil, 0, 0, 0, Nil)
}
