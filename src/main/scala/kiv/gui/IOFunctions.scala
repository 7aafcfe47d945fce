package kiv.gui

import kiv.communication.{Goal, ProjectValidator}
import kiv.expr.{Expr, Xov}
import kiv.fileio.Project
import kiv.heuristic.PatternEntries
import kiv.kivstate.{Options, Systeminfo}
import kiv.lemmabase.{Lemmabase, Lemmagoal, Lemmainfo0, Speclemmabase}
import kiv.printer.Prettyprint
import kiv.printer.Prettyprint.lformat
import kiv.proof.{Goalinfo, GoalinfoFct, Seq, Tree}
import kiv.project.{Locks, UnitStatus, Unitname}
import kiv.rule.{Fmapos, Leftloc, Rightloc, Rulearg}
import kiv.spec.Theorem
import kiv.util.Basicfuns

/**
 * Showing goals, theorems, statistics and system data, and the texts for the choices of the
 * commands (formulas, names, theorems).
 */
object IOFunctions {

  /* ------------------------------------------------------------------------------------------ */
  /* formatting                                                                                 */
  /* ------------------------------------------------------------------------------------------ */

  /** The strings in lines of n (all in one line if n <= 0), separated by sep. */
  private def in_lines(n: Int, strs: List[String], sep: String): String =
    if (n <= 0) strs.mkString(sep)
    else strs.grouped(n).map(_.mkString(sep)).mkString(sep.trim + "\n")

  /** The names in lines of n names, separated by commas. */
  def format_names(n: Int, names: List[String]): String = in_lines(n, names, ", ")

  /** The strings in lines of n strings, in columns. */
  def format_stringlist(n: Int, strs: List[String]): String = {
    val width = if (strs.isEmpty) 0 else strs.map(_.length).max
    in_lines(n, strs.map(s => s.padTo(width, ' ')), "  ")
  }

  /** The names numbered from 1 (some-spec1, some-spec2, ...), so that they differ. */
  def enumerate_names(names: List[String]): List[String] =
    names.zipWithIndex.map { case (name, i) => name + (i + 1) }

  /** At most n of the variables; "..." stands for the others. */
  def format_vars(n: Int, vars: List[Xov]): String =
    if (vars.length <= n) lformat("~{~A~^, ~}", vars)
    else lformat("~{~A~^, ~}, ...", vars.take(n))

  /** The expressions (formulas, terms) as texts for buttons. */
  def format_buttons(exprs: List[Expr]): List[String] =
    exprs.map(e => Prettyprint.xpp_truncated(e, 0, 3, true))

  /** The sequent, truncated to a few lines, whose first line starts at column indent. */
  def format_seq_trunc(indent: Int, seq: Seq): String =
    Prettyprint.xpp_truncated(seq, indent, 5, true)

  private def format_goal(goal: Lemmagoal): String =
    if (goal.seqgoalp) Prettyprint.xpp_truncated(goal.goalseq, 0, 3, true)
    else Prettyprint.xpp_truncated(goal, 0, 3, true)

  /**
   * The theorems (name, goal, comment) as texts to select from: the name and the goal, and for
   * the theorems of a module (specp false) also the comment.
   */
  def format_lemmatriples(tris: List[(String, Lemmagoal, String)], specp: Boolean): List[String] =
    tris.map { case (name, goal, comment) =>
      if (specp || comment == "") lformat("~A: ~A", name, format_goal(goal))
      else lformat("~A (~A): ~A", name, comment, format_goal(goal)) }

  def format_lemmanames(lemmas: List[Lemmainfo0], specp: Boolean): List[String] =
    format_lemmatriples(lemmas.map(l => (l.lemmaname, l.lemmagoal, l.lemmacomment)), specp)

  /** The formulas for which testpred holds, with their texts: (text, position from pos). */
  def enumerate_list_test_h(pos: Int, testpred: Expr => Boolean, fmas: List[Expr]): List[(String, Int)] =
    fmas.zipWithIndex.flatMap { case (fma, i) =>
      if (Basicfuns.orl(testpred(fma), false)) List((Prettyprint.xpp_truncated(fma, 0, 3, true), i + pos))
      else Nil }

  def enumerate_list_test(testpred: Expr => Boolean, fmas: List[Expr]): List[(String, Int)] =
    enumerate_list_test_h(1, testpred, fmas)

  /**
   * The formulas for which testpred gives a result, with their texts: (text, (position from 1,
   * result)).
   */
  def enumerate_list_test_ext[B](testpred: Expr => List[B], fmas: List[Expr]): List[(String, (Int, List[B]))] =
    fmas.zipWithIndex.flatMap { case (fma, i) =>
      val res = testpred(fma)
      if (res.isEmpty) Nil
      else List((Prettyprint.xpp_truncated(fma, 0, 3, true), (i + 1, res))) }

  def pp_unitstatus(status: UnitStatus): String =
    if (status.unitprovedp) "proved"
    else if (status.unitlockedp) "locked"
    else if (status.unitinvalidp) "invalid"
    else if (status.unitinstalledp) "installed"
    else "created"

  /** A unit of another project: the path of unit names to it. */
  def pp_unitnames(unitnames: List[Unitname]): String = unitnames.map(_.pp_unitname).mkString(" / ")

  def pp_rulearg(arg: Rulearg): String = Prettyprint.xpp_truncated(arg, 0, 10, true)

  /** The rule with its argument (shown with the goal it was applied to). */
  def pp_rulearg_plus(rulename: String, arg: Rulearg, seq: Seq): String =
    lformat("~A with argument~%~A~2%on~%~A", rulename, pp_rulearg(arg), format_seq_trunc(0, seq))

  def pp_module_specific(patternentries: PatternEntries): String = patternentries.print_patternentries

  /** The simplifier rules of the specification base (name and sequent). */
  def format_simprules_ascii(specbase: Speclemmabase): String = {
    val linfos = specbase.speclbbases.flatMap(ib => ib.instlbbase.simprules_from_base(true, Nil))
    lformat("Simplifier rules of ~A:~2%~{~A~%~}", specbase.speclbname,
            linfos.map(l => lformat("~A: ~A", l.lemmaname, Prettyprint.xpp(l.thelemma))))
  }

  /* ------------------------------------------------------------------------------------------ */
  /* goals                                                                                      */
  /* ------------------------------------------------------------------------------------------ */

  /** Shows the goal. */
  def display_goal(seq: Seq, goalinfo: Goalinfo, sysinfo: Systeminfo): Unit =
    DialogFct.write_goal(Goal(seq, Nil))

  /** Shows the goal with the positions of the formulas that are new in it. */
  def display_goal_plus(seq: Seq, goalinfo: Goalinfo, sysinfo: Systeminfo, newposses: List[Fmapos],
                        abbreviate_rgi_labsubst: Boolean): Unit =
    DialogFct.write_goal(Goal(seq, newposses, abbreviate_rgi_labsubst))

  /** The heuristic sets suitable for the goals of the tree, and the current heuristics. */
  def send_suitable_heus(c_tree: Tree, seq_info: List[Goalinfo], sysinfo: Systeminfo): Unit =
    DialogFct.dialog_send_suitable_heuristics(sysinfo.get_suitable_heuristics(c_tree, seq_info),
      sysinfo.currentheuristics.map(_._1))

  /** One line for an open goal: its number (* for the current goal pos) and its type. */
  def get_one_open_goalinfo(pos: Int, info: Goalinfo, seq_info: List[Goalinfo]): String =
    lformat("~A goal ~A (~A of ~A): ~A", if (info.goalno == pos) "*" else " ", info.goalno,
            seq_info.indexOf(info) + 1, seq_info.length, info.goaltype)

  def print_open_goalinfo(sysinfo: Systeminfo, seq_info: List[Goalinfo]): Unit =
    DialogFct.display("Open goals",
                      lformat("~{~A~%~}", seq_info.filterNot(GoalinfoFct.lemmagoalp).map(info => get_one_open_goalinfo(sysinfo.currentgoal, info, seq_info))))

  /** Lets the user select formulas of the sequent (preselected: selected at first). */
  def select_fmas(label: String, seq: Seq, goalinfo: Goalinfo, preselected: List[Fmapos]): List[Fmapos] = {
    val posses = seq.ant.indices.map(i => Fmapos(Leftloc, i + 1)).toList ::: seq.suc.indices.map(i => Fmapos(Rightloc, i + 1)).toList
    val items = seq.ant.zipWithIndex.map { case (f, i) => lformat("A~A: ~A", i + 1, Prettyprint.xpp_truncated(f, 0, 2, true)) } :::
                seq.suc.zipWithIndex.map { case (f, i) => lformat("S~A: ~A", i + 1, Prettyprint.xpp_truncated(f, 0, 2, true)) }
    if (items.isEmpty) Nil
    else {
      val (chosen, _) = DialogFct.more_choices(items, label, label, List("OK", "Cancel"),
                                               preselected.map(posses.indexOf(_)).filter(_ >= 0))
      chosen.map(_._2).filter(i => 0 <= i && i < posses.length).distinct.sorted.map(posses(_))
    }
  }

  /* ------------------------------------------------------------------------------------------ */
  /* statistics, system data                                                                    */
  /* ------------------------------------------------------------------------------------------ */

  private def statistics_string(opengoals: Int, steps: Int, interactions: Int, rules: Int, heus: Int): String =
    lformat("Open goals: ~A~%Proof steps: ~A~%Interactions: ~A~%Rule applications: ~A (~A by heuristics)",
            opengoals, steps, interactions, rules, heus)

  def print_statistics_to_string(sysinfo: Systeminfo, c_tree: Tree): String =
    statistics_string(sysinfo.sysopengoals, sysinfo.sysproofsteps, c_tree.interactioncount,
                      c_tree.rulescount, c_tree.heuscount)

  def print_statistics(opengoals: Int, steps: Int, interactions: Int, rules: Int, heus: Int): Unit =
    Basicfuns.print_info("Proof statistics", statistics_string(opengoals, steps, interactions, rules, heus))

  def print_sysinfo(sysinfo: Systeminfo): Unit = DialogFct.display("System info", Prettyprint.xpp(sysinfo))

  /* ------------------------------------------------------------------------------------------ */
  /* theorems                                                                                   */
  /* ------------------------------------------------------------------------------------------ */

  private val all_theorems_entry = "### All theorems ###"

  /** Lets the user choose one of the theorems (name, goal, comment): its position (from 1) and text. */
  def read_lemmaname(title: String, tris: List[(String, Lemmagoal, String)], specp: Boolean): (Int, String) =
    OutputFunctions.print_buttonlist(title, title, format_lemmatriples(tris, specp))

  /**
   * Lets the user select theorems; the names selected, in the order of tris. Before the theorems
   * the groups pre (entry, names, selected at first) are offered, and if allp the entry for all
   * theorems; choosing such an entry selects all its names.
   */
  def read_lemmanames_pre(title: String, pre: List[(String, List[String], Boolean)], allp: Boolean,
                          tris: List[(String, Lemmagoal, String)], specp: Boolean): List[String] = {
    val groups = pre.map(p => (p._1, p._2)) ::: (if (allp) List((all_theorems_entry, tris.map(_._1))) else Nil)
    val items = groups.map(_._1) ::: format_lemmatriples(tris, specp)
    if (items.isEmpty) Nil
    else {
      val initial = pre.zipWithIndex.filter(_._1._3).map(_._2)
      val (chosen, _) = DialogFct.more_choices(items, title, title, List("OK", "Cancel"), initial)
      val nos = chosen.map(_._2)
      val names = nos.flatMap(i =>
        if (i < groups.length) groups(i)._2
        else if (i - groups.length < tris.length) List(tris(i - groups.length)._1)
        else Nil)
      tris.map(_._1).filter(names.contains)
    }
  }

  def lemma_status(linfo: Lemmainfo0): String =
    if (linfo.is_axiom) "axiom"
    else if (linfo.provedp && linfo.strongvalidp) "proved"
    else if (linfo.provedp) "proved (invalid proof)"
    else if (linfo.proofexistsp) "partial proof"
    else "unproved"

  /** The description of a theorem: name, kind, status, goal, comment and the proved-state locks on it. */
  def print_one_linfo_string(name: String, locks: List[Locks.ProvedStateLock], specp: Boolean, base: Lemmabase): String = {
    val linfo = base.thelemmas.find(_.lemmaname == name).getOrElse(Basicfuns.print_error_fail(lformat("There is no theorem ~A.", name)))
    val lockers = locks.filter(_._1 == name).flatMap(_._2).map(pp_unitnames)
    lformat("~A (~A, ~A)~%~A~A~A", name, linfo.lemmatype.pp_lemmatype, lemma_status(linfo),
            Prettyprint.xpp(if (linfo.lemmagoal.seqgoalp) linfo.thelemma else linfo.lemmagoal),
            if (linfo.lemmacomment == "") "" else lformat("~%Comment: ~A", linfo.lemmacomment),
            if (lockers.isEmpty) "" else lformat("~%Used in the proved state of: ~{~A~^, ~}", lockers))
  }

  /** Shows the theorems with the names. */
  def display_some_linfos(names: List[String], locks: List[Locks.ProvedStateLock], specp: Boolean,
                          options: Options, base: Lemmabase): Unit =
    DialogFct.display(if (names.length == 1) "Theorem " + names.head else "Theorems",
                      lformat("~{~A~^~2%~}", names.map(print_one_linfo_string(_, locks, specp, base))))

  /** Shows all theorems of the base of the unit (sorted by name) with their status. */
  def print_lemmabase(unitname: Unitname, base: Lemmabase, provedstatep: Boolean): Unit = {
    val linfos = base.thelemmas.sortBy(_.lemmaname)
    DialogFct.display(lformat("Theorem base of ~A~A", unitname.pp_unitname, if (provedstatep) " (proved state)" else ""),
                      lformat("~{~A~%~}", linfos.map(l => lformat("~A: ~A", l.lemmaname, lemma_status(l)))))
  }

  /**
   * Writes the theorems of the base that are sequents to the file, as a sequents file (the axioms
   * of a specification, which come from the specification, are left out).
   */
  def print_lemmas_readable(file: String, locks: List[Locks.ProvedStateLock], specp: Boolean, base: Lemmabase): Unit = {
    val linfos = base.thelemmas.filter(l => l.lemmagoal.seqgoalp && !(specp && l.is_axiom)).sortBy(_.lemmaname)
    val thms = linfos.map(l => Theorem(l.lemmaname, l.thelemma, l.simpfeatures, l.lemmacomment))
    kiv.gui.file.overwrite_til_ok(lformat("lemmas~2%~{~A~2%~}", thms.map(Prettyprint.xpp)), file)
  }

  /* ------------------------------------------------------------------------------------------ */
  /* projects                                                                                   */
  /* ------------------------------------------------------------------------------------------ */

  /** Lets the user choose one of the projects or enter the directory of a project. */
  def select_project_dir(pros: List[Project]): String =
    DialogFct.select_elem[String]("Select Project",
                                  "Select a project or enter the directory of a project.",
                                  pros.map(p => (lformat("~A  (~A)", p.name, p.path), p.path)),
                                  ProjectValidator, true)
}
