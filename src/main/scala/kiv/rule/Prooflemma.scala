/*
 * Applies another node of the current proof tree as a lemma for the current goal, and combines two
 * open goals by reusing one as a lemma for the other. The test follows premises and earlier proof
 * lemma references from the lemma node and rejects it if the current goal can be reached, so a
 * lemma never rests on the goal it closes. The rule works out the lemma's sequent and the free
 * variables that need a substitution, takes or asks for that substitution, and passes the
 * instantiated sequent to Lemma.apply_lemma. The trait gives Devinfo the backtrack, goal-switch
 * and rule-dispatch steps that sequencing_prooflemma chains together.
 */
package kiv.rule

import kiv.expr.Xov
import kiv.expr.FormulaFct._
import kiv.instantiation.{Instlist, Substlist}
import kiv.kivstate.{Devinfo, Goalstate}
import kiv.printer.Prettyprint._
import kiv.proof.{Goalinfo, Seq, Tree, Treepath}
import kiv.util.Basicfuns._
import kiv.util.ListFct.is_prefix
import kiv.util.Primitive._
import kiv.util.Stoperror
import scala.language.postfixOps

object Prooflemma {

  /**
   * Returns the lemma path stored in the history of the node at path, if that node is an inner
   * node whose history rule is "apply proof lemma"; an empty path, a leaf sequent or any other
   * rule fails.
   */
  def pl_get_treepath_of_prooflemma(ctree : Tree, path : List[Int]) = {
    if (path.isEmpty) fail
    val tree = ctree.tree_select(Treepath(path))
    if (tree.seqp || !tree.comment.cosicommentp) fail
    val com = tree.comment
    val ch = com.comhist
    val hrname = ch.histrulename
    if (hrname == "apply proof lemma") ch.histrulearg.thetreepath
    else fail
  }

  /**
   * Like pl_get_treepath_of_prooflemma on a given node, but also accepts an "apply VD induction"
   * step with a VD induction argument and returns its int list as the path.
   */
  def pl_get_treepath_of_prooflemma_or_applyvdind(ctree : Tree) = {
    if (ctree.seqp || !ctree.comment.cosicommentp) fail
    val com = ctree.comment
    val ch = com.comhist
    val hrname = ch.histrulename
    if (hrname == "apply proof lemma") ch.histrulearg.thetreepath
    else {
      if (hrname == "apply VD induction" && ch.histrulearg.vdinductionargp) ch.histrulearg.theints
      else fail
    }
  }

  // spath is reachable from ptree via its premises or via the trees referenced by proof lemma applications
  def pl_is_reachable_h(ctree : Tree, spath : List[Int], ptree : Tree,  path : List[Int], done : List[List[Int]]) : Boolean = {
    // Premises are numbered from 1, so the first premise of the node at path [2] is at [2,1].
    def fp1(prm : Tree, prmno : Int) : Boolean = pl_is_reachable_h(ctree, spath, prm, path :+ prmno, done)
    // Reachable as soon as path is a prefix of spath: path [1] with spath [1,2] gives true at
    // once.
    is_prefix(path, spath) ||
    !ptree.seqp && Exists2(fp1, ptree.subtr, List.range(1, ptree.subtr.length + 1)) ||
    orl({
      val lempath = pl_get_treepath_of_prooflemma (ctree, path)
      // done holds lemma paths already followed; a lemma lying under any of them is skipped, which
      // stops endless loops through cyclic lemma references.
      if (done exists ((path : List[Int]) => is_prefix(path, lempath))) false
      else {
        val lemtree = ctree.tree_select(Treepath(lempath))
        if (pl_is_reachable_h(ctree, spath, lemtree, lempath, lempath :: done)) true
        else false
      }
    }, false)
  }

  def pl_is_reachable(ctree : Tree, spath : List[Int], ptree : Tree,  path : List[Int]): Boolean = {
    // Seeding done with the start path means references back into the starting subtree are not
    // followed a second time.
    pl_is_reachable_h(ctree, spath, ptree, path, List(path))
  }

  /**
   * Without arguments the rule always passes the test.
   */
  def apply_proof_lemma_test[A,B,C](seq : A, info : B, devinfo : C) : Testresult = Oktestres

  /**
   * The lemma path comes from a proof lemma argument or a plain int list; any other argument or
   * any failed check gives Notestres.
   */
  def apply_proof_lemma_test_arg[A,B](seq : A, info : B, devinfo : Devinfo, args : Rulearg) : Testresult =
    orl({
      if (!args.prooflemmaargp && !args.intsargp) fail
      val ins_tpath =
        if (args.prooflemmaargp) args.thetreepath
        else args.theints
      val ctree = devinfo.devinfoctree
      val spath = devinfo.devinfoctreepath.thetreepath
      val ptree = ctree.tree_select(Treepath(ins_tpath))
      // the current goal must not be reachable from the lemma node
      if (pl_is_reachable(ctree, spath, ptree, ins_tpath)) fail
      // An int list argument carries no substitution, so no domain check is made.
      if (!args.prooflemmaargp) Oktestres
      else {
      val unitinfo = devinfo.get_unitinfo
      val devinfo_sysinfo = devinfo.devinfosysinfo
      val treeinfo = unitinfo.unitinfotreeinfo
      val ginfos = treeinfo.treeinfoinfos
      val (_, fvars) =
        get_seq_subst_dom_apply_proof_lemma(ctree, ginfos, ins_tpath)
      // The substitution must bind exactly the lemma's free variables; order does not matter.
      if (set_equal_eq(fvars, args.substlist.suvarlist)) Oktestres
      else fail
      }
    },
    Notestres)

  /**
   * Returns the lemma sequent and its free variables minus the VD induction hypothesis variables.
   * A leaf takes its goal info from the first selected info; an inner node takes it from its
   * comment, or has none.
   */
  def get_seq_subst_dom_apply_proof_lemma(ctree : Tree,
                                          ginfos : List[Goalinfo],
                                          ins_tpath : List[Int]) = {
    val (ins_tree, sub_ginfos) =
      ctree.tree_select_plus(Treepath(ins_tpath), ginfos)
    val (ins_seq, ins_ginfo_opt) = ins_tree match {
      case s : Seq =>
        (s, Some(sub_ginfos.head))
      case t =>
        (t.concl_2, if (t.comment.cosicommentp) Some(t.comment.cominfo) else None)
    }
    val ihvars =
      if (ins_ginfo_opt.isEmpty || !ins_ginfo_opt.get.indhypp) List()
      else {
        val indhyp = ins_seq.get_indhyp(ins_ginfo_opt.get)
        indhyp.
        split_conjunction.
        flatMap (x => if (x.vdindhypp) List(x.fct.asInstanceOf[Xov]) else List())
      }
    val fvars0 = ins_seq.free
    (ins_seq, detdifference_eq(fvars0, ihvars))
  }

  /**
   * A match that stops with Stoperror is treated as no candidates. No free variables gives the
   * empty substitution, a closing match takes the first candidate, and otherwise the user picks
   * one through RuleIO.
   */
  def apply_proof_lemma_rule_ask_subst(seq : Seq, goalinfo : Goalinfo, ginfos : List[Goalinfo], devinfo : Devinfo, ins_tpath : List[Int]) = {
        val unitinfo = devinfo.get_unitinfo
        val csig = unitinfo.unitinfocursig
        val devinfo_sysinfo = devinfo.devinfosysinfo
        val ctree = devinfo.devinfoctree
        val base = unitinfo.unitinfobase
        val (ins_seq, fvars) = get_seq_subst_dom_apply_proof_lemma(ctree, ginfos, ins_tpath)
        val (substs, closingp) =
          try Lemma.match_apply_lemma_subst_both(seq, "", ins_seq, goalinfo, devinfo_sysinfo, fvars, false)
          catch {case Stoperror => (List(), false)}
        val sigma =
          if (fvars.isEmpty) Substlist(List(), List())
          else if (closingp) substs.head
          else {
            val sigma =
              RuleIO.get_match_lemma_input_print_used_substs("", fvars, substs, ins_seq, None, seq.free, List(), csig)
            sigma
          }
      sigma
  }

  def apply_proof_lemma_rule_arg(seq : Seq, goalinfo : Goalinfo, testres : Testresult,
                                 devinfo : Devinfo, args0 : Rulearg) = {
      val unitinfo = devinfo.get_unitinfo
      val devinfo_sysinfo = devinfo.devinfosysinfo
      val treeinfo = unitinfo.unitinfotreeinfo
      val ctree = treeinfo.treeinfotree
      val goalinfos = treeinfo.treeinfoinfos

        //todo: what if ctree is a lemma but not a proof lemma?
        val ins_tpath = if (args0.prooflemmaargp) args0.thetreepath else args0.theints
        val sigma =
          if (args0.prooflemmaargp) args0.substlist
          else apply_proof_lemma_rule_ask_subst(seq, goalinfo, goalinfos, devinfo, ins_tpath)
        // The stored argument records both path and substitution, so replaying the step asks
        // nothing.
        val args = Prooflemmaarg(ins_tpath, sigma)
        val ins_tree_ginfos = ctree.tree_select_plus(Treepath(ins_tpath), goalinfos)
        val (ins_tree, ginfos) = (ins_tree_ginfos._1, ins_tree_ginfos._2)
        val ins_seq = ins_tree.concl_2
        // The induction hypothesis position is passed to apply_lemma only when the lemma's goal
        // info marks one.
        val hyp_pos = if (ins_tree.seqp) {
          val ginfo = ginfos.head
          if (ginfo.indhypp) Some(ins_seq.get_indhyppos(ginfo))
          else None
        }
        else if (ins_tree.comment.cosicommentp) {
          val ginfo = ins_tree.comment.cominfo
          if (ginfo.indhypp) Some(ins_seq.get_indhyppos(ginfo))
          else None
        }
        else None

        // Variables pair with terms by index; zip drops any excess on the longer list.
        val theta = Instlist(sigma.suvarlist zip sigma.sutermlist toMap, Map())
        val res_tree =
          Lemma.apply_lemma(seq, goalinfo, ins_seq, theta, false, "", "", "", hyp_pos, false)

        Ruleresult("apply proof lemma",
                   res_tree,
                   Refineredtype,
                   args,
                   Prooflemrestarg(ins_tpath, sigma.sutermlist),
                   testres)

  }

  /**
   * Applies nothing; it only warns that a proof lemma is chosen from the tree menu.
   */
  def apply_proof_lemma_rule[A,B,C,D](seq : A, goalinfo : B, testres : C, devinfo : D) = {
    print_warning_anyfail(lformat("To use a node as a proof lemma, select the node in~%~\n                                 the current tree and choose 'Apply as Proof Lemma'~%~\n                                 from the tree menu.",List()))
  }

  /**
   * Goal numbers are 1-based, as the lookups goalinfos(goalno - 1) show.
   */
  def sequencing_prooflemma(heuname : String, devinfo : Devinfo, goalno1 : Int, goalno2 : Int) = {
    var unitinfo = devinfo.get_unitinfo
    var sysinfo = devinfo.devinfosysinfo
    var ctree : Tree = unitinfo.unitinfoctree
    var goalinfos = unitinfo.unitinfoseqinfo
    sysinfo.sysstate match {
      case _ : Goalstate =>
        val seq1 = ctree.prem(goalno1)
        val info1 = goalinfos(goalno1 - 1)
        val seq2 = ctree.prem(goalno2)
        val info2 = goalinfos(goalno2 - 1)
        // Both goals must be open sequents with the same induction hypothesis.
        if (!(seq1.seqp && seq2.seqp)) fail
        var (indhyp1, ant1, suc1, pl1) = (seq1.maingoal_get_indhyp(info1), seq1.maingoal_get_antmains(info1), seq1.maingoal_get_sucmains(info1), seq1.maingoal_get_sides(info1))
        var (indhyp2, ant2, suc2, pl2) = (seq2.maingoal_get_indhyp(info2), seq2.maingoal_get_antmains(info2), seq2.maingoal_get_sucmains(info2), seq2.maingoal_get_sides(info2))
        if (indhyp1 != indhyp2) fail
        // The goal whose main formulas are contained in the other's is the general one: ant1 ⊆
        // ant2 and suc1 ⊆ suc2 gives leftp true, so goal 1 serves as lemma for goal 2.
        val leftp = if (subsetp(ant1, ant2) && subsetp(suc1, suc2)) true
        else if (subsetp(ant2, ant1) && subsetp(suc2, suc1)) false
        else fail
        val (gengoalno, genant, genpl, geninfo) = if (leftp) (goalno1, ant1, pl1, info1) else (goalno2, ant2, pl2, info2)
        val gentpath = ctree.treepath_to_prem(gengoalno)
        val (spgoalno, sptpath) = if (leftp) (goalno2, ctree.treepath_to_prem(goalno2))
        else (goalno1, ctree.treepath_to_prem(goalno1))
        // Shared side formulas stay; each goal's remaining side formulas are conjoined and the two
        // conjunctions are joined by mk_t_f_dis.
        var pl = detintersection(pl1, pl2)
        pl1 = detdifference(pl1, pl)
        pl2 = detdifference(pl2, pl)
        val pl12 = mk_t_f_dis(mk_conjunction(pl1), mk_conjunction(pl2))
        pl = pl :+ pl12
        // The backtrack point is set before the cut and weakening change the tree.
        var devinfo1 = devinfo.devinfo_set_a_backtrackpoint
        var arg : Rulearg = Fmaarg(mk_conjunction (pl))
        // When pl12 is true the general goal needs no cut and no weakening, and the lemma path
        // stays gentpath.
        devinfo1 = if (pl12.truep) devinfo1 else devinfo1.devinfo_apply_rule_to_goal(heuname, gengoalno, "cut formula", arg)
        // Selects antecedent positions that follow the main formulas and the induction hypothesis:
        // genant of length 2, an induction hypothesis and genpl of length 3 give positions 4, 5
        // and 6.
        arg = Fmaposlistarg(List.range(genant.length + (if (geninfo.indhypp) 2 else 1), genant.length + (if (geninfo.indhypp) 1 else 0) + genpl.length + 1).map(n => Fmapos(Leftloc, n)))
        devinfo1 = if (pl12.truep) devinfo1 else devinfo1.devinfo_apply_rule_to_goal(heuname, gengoalno, "weakening", arg)
        unitinfo = devinfo1.get_unitinfo
        sysinfo = devinfo1.devinfosysinfo
        ctree = unitinfo.unitinfoctree
        goalinfos = unitinfo.unitinfoseqinfo
        // Goal numbers change after cut and weakening, so the special goal's number is found again
        // from its saved tree path.
        val spgoalno_ = ctree.tree_select_plus(sptpath, goalinfos)._2.head.goalno
        // After cut and weakening the general sequent sits two levels down, at gentpath :+ 1 :+ 1.
        arg = Prooflemmaarg(if (pl12.truep) gentpath.thetreepath
                            else gentpath.thetreepath :+ 1 :+ 1, Substlist(List(), List()))
        devinfo1 = devinfo1.devinfo_apply_rule_to_goal(heuname, spgoalno_, "apply proof lemma", arg)
        devinfo1
      case _ => fail
    }
  }

}

trait ProoflemmaDevinfo {
  this : Devinfo =>

  /**
   * Stores a backtrack point built from the current tree, its goal infos and the base, and returns
   * the updated Devinfo.
   */
  def devinfo_set_a_backtrackpoint = {

        var sysinfo = this.devinfosysinfo
        val unitinfo = this.get_unitinfo
        var ctree = unitinfo.unitinfoctree
        val goalinfos = unitinfo.unitinfoseqinfo
        val base = this.get_unitinfo.unitinfobase
        sysinfo = sysinfo.set_a_backtrackpoint(ctree, goalinfos, base)
        val devinfo1 = this.set_devinfosysinfo(sysinfo)
        devinfo1
  }

  /**
   * goal is 1-based; the out-current goal takes the goalno of that goal's info and the current
   * goal takes goal.
   */
  def devinfo_switch_goal(goal : Int) = {

      var sysinfo = this.devinfosysinfo
      val infos = this.get_unitinfo.unitinfoseqinfo
      val info = infos(goal -1)
      sysinfo = sysinfo.setOutcurrentgoal(info.goalno)
      sysinfo = sysinfo.setCurrentgoal(goal)
      val devinfo_ = this.set_devinfosysinfo(sysinfo)
      devinfo_
  }

  /**
   * Makes goal current, then dispatches the named rule with arg on that goal's sequent and info
   * through HeuristicSwitch.heu_switch.
   */
  def devinfo_apply_rule_to_goal(heuname : String, goal : Int, rulename : String, arg : Rulearg)  = {

      var devinfo = devinfo_switch_goal(goal)
      val infos = devinfo.get_unitinfo.unitinfoseqinfo
      val seq: Seq = devinfo.get_unitinfo.unitinfoctree.prem(goal)
      val info = infos(goal - 1)
      devinfo = kiv.heuristic.HeuristicSwitch.heu_switch(rulename, Some(arg), None, heuname, seq, info, devinfo)
      devinfo

  }


}
