/*
 * Names ordered lists of proof heuristics, given as plain strings, for propositional (PL), dynamic
 * logic (DL), temporal logic (TL) and rely-guarantee (RG) goals, and builds named menus from them.
 * all_heuristic_sets pairs each predefined list with a display name. heuristic_set_name finds that
 * name by exact list equality, so it depends on both content and order. Each menu pairs a name
 * with a function that ignores its five goal and proof arguments and always returns the same list.
 */
package kiv.command

import kiv.proof.{Goalinfo, Seq, Tree}

/**
 * Holds only immutable vals and pure functions, so the order in which callers use them does not
 * matter.
 */
object HeuristicSets {

  //All Goals: Cntex

  val cntex_heuristics =
    // Besides being a candidate list of its own, this list is the only predefined one that is
    // registered in all_heuristic_sets but appears in none of the menus below.
    List("cntex batch mode", "strong simplifier", "Quantifier closing", "axiom cut", "rewrite",
      "pl case distinction", "give value", "constructor cut")

  //All Goals: Basic

  val basicrules_heuristics = List("axiom", "prop simp"+"lification", "discard quantifier", "Quantifier closing",
    "subst equation", "smart basic case distinction", "Quantifier", "prop split", "batch mode",
    "structural induction")

  /**
   * The string "simp"+"lifier" is concatenated at initialisation and compares equal to the single
   * literal, so equality checks against user selections are unaffected.
   */
  val plgoals_heuristics =List("simp"+"lifier", "elimination", "var elimination", "use patterns", "forward",
    "Quantifier closing", "Quantifier", "cut", "expand tuples", "constructor cut", "weak cut",
    "nonsplitting cut", "PLUnfold", "if-then-else split", "pl case distinction", "structural induction",
    "apply ind once", "apply ind", "apply ind closing", "induction", "batch mode", "symbolic execution",
    "annotation")

  /**
   * Lists both DL-specific and PL heuristics, so a DL goal can fall back to first-order reasoning.
   */
  val dlgoals_heuristics = List("symbolic execution", "conditional right split", "conditional left split", "conditional", "split",
    "contract and execute", "use patterns", "induction", "weak unfold", "unfold", "strong unfold",
    "apply program lemma", "calls nonrecursive", "calls nonrec nowhile", "calls concrete", "calls flat",
    "bounded calls", "omega", "loop exit", "unwind", "execute loop", "exec loop", "simp"+"lifier",
    "cntex batch mode", "Quantifier closing", "axiom cut", "rewrite", "expand tuples", "constructor cut",
    "forward", "elimination", "var elimination", "if-then-else split", "dl case distinction",
    "pl case distinction", "cut", "weak cut", "nonsplitting cut", "PLUnfold", "Quantifier",
    "apply ind once", "apply ind", "apply ind closing", "structural induction", "batch mode", "proof lemma",
    "annotation")

  /**
   * Holds only temporal-logic and rely-guarantee steps; combine it with the DL list to get
   * first-order and program steps as well.
   */
  val tlgoals_heuristics = List("tl call", "apply VD induction", "tl atomic call", "tl nosplit", "tl split", "tl unwind",
    "tl step nosplit", "tl step split", "tl step", "tl switch", "tl weaken", "tl prefix cut", "tl extract vars",
    "calls nonrec nowhile", "rg weakening", "rg case distinction"
  )

  /**
   * ::: puts every DL entry before every TL entry. "calls nonrec nowhile" occurs in both inputs,
   * so the result contains it twice.
   */
  val dltlgoals_heuristics = dlgoals_heuristics:::tlgoals_heuristics

  //All Goals: Predefined Heuristics

  val heuristics_for_simple_dl_goals =  List("annotation", "symbolic execution", "conditional right split", "conditional left split", "contract and execute",
    "split", "simp"+"lifier", "elimination", "use patterns", "apply program lemma", "expand tuples", "weak unfold", "Quantifier closing",
    "loop exit", "execute loop", "unwind", "weak cut", "nonsplitting cut", "dl case distinction", "unfold", "induction", "apply ind once", "batch mode")
  /**
   * Shares its first thirteen entries with the simple DL set. After those it keeps only "dl case
   * distinction" and three loop steps, in a different order, and has no induction.
   */
  val heuristics_for_medium_dl_goals =  List("annotation", "symbolic execution", "conditional right split", "conditional left split", "contract and execute",
    "split", "simp"+"lifier", "elimination", "use patterns", "apply program lemma", "expand tuples", "weak unfold", "Quantifier closing",
    "dl case distinction", "unwind", "loop exit", "execute loop")
  /**
   * The smallest DL set: it has no loop, unfold or induction entries, and "conditional" replaces
   * the separate right and left split entries.
   */
  val heuristics_for_complex_dl_goals =  List("annotation", "symbolic execution", "contract and execute",
    "use patterns", "split", "simp"+"lifier", "elimination", "expand tuples", "conditional", "apply program lemma", "Quantifier closing")
  /**
   * The "verysimple", simple, medium and complex PL sets get smaller as goals get larger. Case
   * splits and "Quantifier" drop out first, then "cut".
   */
  val heuristics_for_verysimple_pl_goals =  List("simp"+"lifier", "elimination", "nonsplitting cut", "use patterns", "Quantifier closing",
    "expand tuples", "cut", "if-then-else split", "Quantifier", "pl case distinction")
  val heuristics_for_simple_pl_goals =  List("simp"+"lifier", "elimination", "expand tuples", "nonsplitting cut", "use patterns", "Quantifier closing", "structural induction",
    "cut", "if-then-else split", "pl case distinction")
  val heuristics_for_medium_pl_goals =  List("simp"+"lifier", "elimination", "expand tuples", "nonsplitting cut", "use patterns", "Quantifier closing",
    "weak cut", "if-then-else split")
  /**
   * Has five entries and no splitting or cut at all.
   */
  val heuristics_for_complex_pl_goals =  List("simp"+"lifier", "elimination", "expand tuples", "use patterns", "Quantifier closing")

  val heuristics_for_tl_goals = List("tl extract vars", "tl symbolic exec", "simp"+"lifier", "elimination", "expand tuples",
    "use patterns", "Quantifier closing", "tl prefix cut")
  /**
   * Extends the plain TL set with call handling, rely-guarantee steps and "tl split". Unlike the
   * plain TL set, it has no "tl symbolic exec".
   */
  val heuristics_for_tl_goals_with_cs = List("tl extract vars", "tl nosplit", "simp"+"lifier", "elimination", "use patterns", "Quantifier closing", "expand tuples",
    "tl atomic call", "rg weakening", "rg case distinction", "apply program lemma", "calls nonrecursive", "tl split", "tl prefix cut"
  )
  val heuristics_for_tl_exec_goals = List("tl extract vars", "tl nosplit", "simp"+"lifier", "elimination", "use patterns", "Quantifier closing", "expand tuples",
    "tl atomic call",  "rg weakening", "rg case distinction", "apply program lemma", "calls nonrecursive", "tl prefix cut", "tl step nosplit"
 )
  /**
   * Equals the TL exec set with "tl split" inserted before "tl prefix cut" and "tl step split"
   * added at the end.
   */
  val heuristics_for_tl_exec_goals_with_cs = List("tl extract vars", "tl nosplit", "simp"+"lifier", "elimination", "use patterns", "Quantifier closing", "expand tuples",
    "tl atomic call",  "rg weakening", "rg case distinction", "apply program lemma", "calls nonrecursive", "tl split", "tl prefix cut", "tl step nosplit", "tl step split"
    )
  /**
   * The largest TL set. It alone adds "apply VD induction", "proof lemma", "tl switch" and "tl
   * exec-unwind".
   */
  val heuristics_for_tl_execbfs_goals = List("tl extract vars", "tl nosplit", "simp"+"lifier", "elimination", "use patterns", "Quantifier closing", "expand tuples", "apply VD induction", "proof lemma",
    "tl atomic call", "rg weakening", "rg case distinction", "apply program lemma", "calls nonrecursive", "dl case distinction", "tl switch", "tl split", "tl prefix cut", "tl step nosplit", "tl step split", "tl exec-unwind")

  val heuristics_for_rg_goals = List("tl extract vars", "tl nosplit", "symbolic execution", "contract and execute",
    "use patterns", "split", "simp"+"lifier", "elimination", "annotation",
    "conditional", "Quantifier closing", "expand tuples", "tl atomic call",
    "rg case distinction", "apply program lemma", "calls nonrec nowhile", "tl prefix cut", "tl step nosplit")

  /**
   * Equals the plain RG set with "tl split" inserted before "tl prefix cut", plus conditional
   * splits, "tl step split", "dl case distinction" and loop steps.
   */
  val heuristics_for_rg_goals_with_cs = List("tl extract vars", "tl nosplit", "symbolic execution", "contract and execute",
    "use patterns", "split", "simp"+"lifier", "elimination", "annotation",
    "conditional", "Quantifier closing", "expand tuples", "tl atomic call",
    "rg case distinction", "apply program lemma", "calls nonrec nowhile", "tl split", "tl prefix cut", "conditional right split", "conditional left split",
    "tl step nosplit", "tl step split", "dl case distinction", "unwind", "loop exit", "execute loop")

  /**
   * Differs from the RG case-splitting set only by "rg weakening" after "tl atomic call".
   */
  val heuristics_for_rg_goals_with_cs_weakening = List("tl extract vars", "tl nosplit", "symbolic execution", "contract and execute",
    "use patterns", "split", "simp"+"lifier", "elimination", "annotation",
    "conditional", "Quantifier closing", "expand tuples", "tl atomic call", "rg weakening",
    "rg case distinction", "apply program lemma", "calls nonrec nowhile", "tl split", "tl prefix cut", "conditional right split", "conditional left split",
    "tl step nosplit", "tl step split", "dl case distinction", "unwind", "loop exit", "execute loop")

  /**
   * Acts as the registry of display names. Because lookup uses the first equal list, two entries
   * with identical lists would both show the earlier name.
   */
  val all_heuristic_sets = List(
    ("PL Heuristics + Case Split + Quantifier", heuristics_for_verysimple_pl_goals),
    ("PL Heuristics + Struct. Ind.", heuristics_for_simple_pl_goals),
    ("PL Heuristics + Case Splitting", heuristics_for_medium_pl_goals),
    ("PL Heuristics", heuristics_for_complex_pl_goals),
    ("Cntex Heuristics", cntex_heuristics),
    ("DL Heuristics + Induction", heuristics_for_simple_dl_goals),
    ("DL Heuristics + Case Splitting", heuristics_for_medium_dl_goals),
    ("DL Heuristics", heuristics_for_complex_dl_goals),
    ("TL Heuristics", heuristics_for_tl_goals),
    ("TL Heuristics + Case Splitting", heuristics_for_tl_goals_with_cs),
    ("TL Heuristics + Exec", heuristics_for_tl_exec_goals),
    ("TL Heuristics + Exec + CS", heuristics_for_tl_exec_goals_with_cs),
    ("TL Heuristics + Breadth First Exec", heuristics_for_tl_execbfs_goals),
    ("RG Heuristics", heuristics_for_rg_goals),
    ("RG Heuristics + Case Splitting", heuristics_for_rg_goals_with_cs),
    ("RG Heuristics + CS + Weakening", heuristics_for_rg_goals_with_cs_weakening))

  /**
   * Names a list of heuristics by comparing it against the registered sets.
   */
  def heuristic_set_name(heus : List[String]) = {
    // List equality is element-wise and order-sensitive. For example, the complex PL list with
    // "elimination" and "simplifier" swapped matches nothing and is called "Own selection".
    all_heuristic_sets.find(_._2 == heus) match {
      case Some((name, _)) => name
      // The empty list is checked only after the registry search fails, which works because no
      // registered set is empty.
      case None => if (heus.isEmpty) "No heuristics" else "Own selection"
    }
  }

  /**
   * Each result pairs a name with the list it was derived from. Input order is kept, so menu order
   * follows the argument order.
   */
  def make_heuristic_sets (heu_sets : List[List[String]]) = {
    heu_sets.map(heus => (heuristic_set_name(heus), heus))
  }

  val pl_heuristic_menu =
    // Four entries in menu order. The five lambda parameters let a menu entry be called like a
    // goal-dependent strategy, but the result never depends on them.
    make_heuristic_sets(List (heuristics_for_verysimple_pl_goals, heuristics_for_simple_pl_goals, heuristics_for_medium_pl_goals, heuristics_for_complex_pl_goals))
      .map({case (name, heus) => (name, (fo : Seq, goal : Goalinfo, sys : kiv.kivstate.Systeminfo, ts : List[Goalinfo], pt : Tree) => heus)})
  val dl_heuristic_menu =
    // Seven entries: the three DL sets, then the four PL sets.
    make_heuristic_sets(List (heuristics_for_simple_dl_goals, heuristics_for_medium_dl_goals, heuristics_for_complex_dl_goals,
      heuristics_for_verysimple_pl_goals, heuristics_for_simple_pl_goals, heuristics_for_medium_pl_goals, heuristics_for_complex_pl_goals))
      .map({case (name, heus) => (name, (fo : Seq, goal : Goalinfo, sys : kiv.kivstate.Systeminfo, ts : List[Goalinfo], pt : Tree) => heus)})
  val tl_heuristic_menu =
    // Twelve entries: five TL sets, three RG sets, then the four PL sets. No DL set is offered
    // here.
    make_heuristic_sets(List (heuristics_for_tl_goals, heuristics_for_tl_goals_with_cs, heuristics_for_tl_exec_goals, heuristics_for_tl_exec_goals_with_cs, heuristics_for_tl_execbfs_goals,
      heuristics_for_rg_goals, heuristics_for_rg_goals_with_cs, heuristics_for_rg_goals_with_cs_weakening,
      heuristics_for_verysimple_pl_goals, heuristics_for_simple_pl_goals, heuristics_for_medium_pl_goals, heuristics_for_complex_pl_goals))
      .map({case (name, heus) => (name, (fo : Seq, goal : Goalinfo, sys : kiv.kivstate.Systeminfo, ts : List[Goalinfo], pt : Tree) => heus)})
  val complete_heuristic_menu =
    // Fifteen entries combining the TL, RG, DL and PL sets. The counterexample set and the "All
    // Goals" lists are left out.
    make_heuristic_sets(List (heuristics_for_tl_goals, heuristics_for_tl_goals_with_cs, heuristics_for_tl_exec_goals, heuristics_for_tl_exec_goals_with_cs, heuristics_for_tl_execbfs_goals,
      heuristics_for_rg_goals, heuristics_for_rg_goals_with_cs, heuristics_for_rg_goals_with_cs_weakening,
      heuristics_for_simple_dl_goals, heuristics_for_medium_dl_goals, heuristics_for_complex_dl_goals,
      heuristics_for_verysimple_pl_goals, heuristics_for_simple_pl_goals, heuristics_for_medium_pl_goals, heuristics_for_complex_pl_goals))
      .map({case (name, heus) => (name, (fo : Seq, goal : Goalinfo, sys : kiv.kivstate.Systeminfo, ts : List[Goalinfo], pt : Tree) => heus)})

}
