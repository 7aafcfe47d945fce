/*
 * Turns a sequent into the initial proof tree and goal infos for a new proof. analyse_seq
 * normalizes the sequent and simplifies it unless the basic-rules option is set. It then returns
 * either the sequent itself or a macro tree, with goal infos whose tree paths are renumbered.
 * analyse_proof wraps it and adjusts the Systeminfo, counting one proof step only when a tree was
 * built.
 */
package kiv.proof

import kiv.expr._
import kiv.heuristic._
import kiv.kivstate.Systeminfo
import kiv.lemmabase._
import kiv.printer.Prettyprint
import kiv.rule._
import kiv.util._
import kiv.proof.TreeConstrs._
import kiv.proof.GoalinfoFct._

trait AnalyseSeq {
  // The self type supplies ant, suc and remnumexpr from Seq.
  this: Seq =>

  // normalize the sequent and build the initial proof tree with its goal infos
  def analyse_seq(base: Lemmabase, sysinfo: Systeminfo) : (Tree,List[Goalinfo]) =
  { val seq1 = remnumexpr
    val tr1 = if (this == seq1) this else mkvtree(this, List(seq1), new Text("normalize"))
    val (ant_len, suc_len) : (Int,Int) = (ant.length, suc.length)
    // The goal info is sized from the antecedent and succedent lengths with 0 in the middle slot,
    // and the simplifier heuristic test flags are set true.
    val ginfo = init_new_maininfo(ant_len,0,suc_len).
      set_simpheupredtest_flags(new Lsimpheuinfo(true, true))
    val opts = sysinfo.sysoptions
    val prmgis = if (opts.usebasicrulesp) List((seq1, ginfo))
                 else DLNormalize.dl_simp_seq(seq1, ginfo, false, true)
    // Exactly one premise is required; with basic rules the list always has one entry, otherwise
    // dl_simp_seq must yield one.
    if (prmgis.length != 1) throw Typeerror(List("Not one premise in analyse_seq???"))
    val (a_tree0, infos0, used_rules ) = (mkvtree (this, List(prmgis.head._1), new Text("normalize")), List(prmgis.head._2), Nil)
    if (a_tree0.seqp && !used_rules.isEmpty)
        kiv.util.Basicfuns.print_info("", Prettyprint.xformat("Analyse seq used some simplifier rules: ~2%~A~2%~\n                                Please inform a system maintainer!", used_rules))

    val (a_tree1, infos1, used_globals1) =
      if (a_tree0.seqp) (a_tree0, infos0, Nil)
      else a_tree0.make_macro.mk_lemma_tree_plus(used_rules, "normalize", base, sysinfo)

    // The extras hold a Concretesimprules entry only when global rules were used, and they go into
    // the history below.
    val extras = if (used_globals1.isEmpty) Nil else List(new Concretesimprules(used_globals1))

    // The sequent itself is returned when the tree is a sequent or its only premise is this
    // sequent. Otherwise a macro tree is returned, with infos1 paths shifted by 1..n and the head
    // of infos0 by n+1; for n = 2 these are 1, 2 and 3.
    if (a_tree1.seqp)
      (this, infos0)
    else if (infos0.isEmpty)
      (a_tree1.make_macro_plus(Text("normalize")), infos0)
    else if (a_tree1.prems == List(this)) (this, infos0)
    else
    { val comment = Cosicomment("", History(1, system_heu, "normalize", Emptyarg,
                                            infos1.length, extras), Goalinfo.default_goalinfo, false, Nil)
      // shift the tree path of each info in infos1 by its position
      val newinfos = Primitive.Map2((ginfo : Goalinfo, no : Int) => ginfo.setGoaltreepath(ginfo.goaltreepath.inc_treepath(no)),
        infos1,List.range(1,infos1.length + 1))
      (a_tree1.make_macro_plus(comment),
       newinfos :::
       List(infos0.head.setGoaltreepath(ginfo.goaltreepath.inc_treepath(infos1.length + 1)))) }
  }

  // run analyse_seq and return the adjusted systeminfo, the new tree and the goal infos
  def analyse_proof(base: Lemmabase, sysinfo: Systeminfo) : (Systeminfo,Tree,List[Goalinfo]) =
  { val _ = sysinfo.sysdatas
    val (tree1, seq_infos1) = analyse_seq(base, sysinfo)
      // A tree that is just a sequent counts as 0 proof steps, anything else as 1.
      val proof_steps = if (tree1.seqp) 0 else 1
      (sysinfo.adjust_sysinfo(proof_steps, seq_infos1).setProofunchangedp(true), tree1, seq_infos1)
  }

}
