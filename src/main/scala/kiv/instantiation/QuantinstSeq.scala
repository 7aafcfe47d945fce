/*
 * Gathers candidate quantifier substitutions and instances for this sequent's formulas, for lemmas
 * and for induction hypotheses, and drops any already recorded for the same formula in substinfo.
 * The list-walking methods recurse to the end of their input first, then build results from back
 * to front. A Boolean flag travels back up the recursion: once some entry's first candidate closes
 * the goal, only that entry is returned and the earlier entries are never searched. The _plus
 * variants also return how many substitutions each formula had already used, and the plain
 * variants drop that count.
 */
package kiv.instantiation

import kiv.expr.{Expr, Xov}
import kiv.expr.Exprfuns.{mkimp, mkneg}
import kiv.expr.FormulaFct
import kiv.heuristic.Heutype
import kiv.instantiation.QuantInst.{get_used_substs, remove_used_insts, remove_used_substs}
import kiv.kivstate.{Options, Systeminfo}
import kiv.proof.{Goalinfo, Seq}
import kiv.signature.GlobalSig
import kiv.simplifier.{Datasimpstuff, Forwardsimpinfo}
import kiv.util.Basicfuns.orl
import kiv.util.ListFct.remove_element
import kiv.util.Primitive.fsts

/**
 * The self-type restricts this trait to Seq, which is how the bodies reach ant, suc, free and the
 * find_ methods without qualification.
 */
trait QuantinstSeq {
    self : Seq =>

  // each result is paired with the number of substitutions already used for its formula
  def get_all_left_substitutions_plus (all_left_fmas: List[(Int,Expr)], simpstuff: Datasimpstuff, options: Options, easyrules: (List[Expr], List[(Expr, Boolean)]), substinfo: List[(Expr, List[List[Expr]])], heuristictyp: Heutype): (List[(((Int,Expr),List[Substres]), Int)],  Boolean) =
    // An empty list gives no results and a false closing flag, which is the base case every
    // recursive call relies on.
    if (all_left_fmas.isEmpty) (Nil,false)
    else {
      val firstfma = all_left_fmas.head
      // The tail is searched before the head, so for positions [1,3], position 3 is examined
      // first, and if its first candidate closes the goal, position 1 is never searched at all.
      val rest = get_all_left_substitutions_plus(all_left_fmas.tail,simpstuff,options,easyrules, substinfo,heuristictyp)
      if(rest._2) rest
      else
       { val used_substs = get_used_substs(ant(firstfma._1 - 1), substinfo)
         // Candidates whose terms for the formula's variables match an already used substitution
         // are removed, so repeated calls only offer new instantiations.
         val substs = remove_used_substs(
           find_all_left_substitutions(firstfma._1, firstfma._2, simpstuff, options, easyrules, heuristictyp),
           firstfma._2.vl, used_substs)
         // With nothing new, the tail's result passes through unchanged. Only the first
         // candidate's closing flag is checked, and when it is set the accumulated tail results
         // are discarded in favour of this single entry.
         if (substs.isEmpty) rest 
         else if (substs(0).substresclosingp) (((firstfma, substs), used_substs.length) :: Nil, true)
         else (((firstfma, substs), used_substs.length) :: rest._1, false)
         }
    }

  /**
   * Mirrors get_all_left_substitutions_plus but produces Instres values and filters them with
   * remove_used_insts.
   */
  def get_all_left_instances_plus (all_left_fmas: List[(Int,Expr)], simpstuff: Datasimpstuff, options: Options, easyrules: (List[Expr], List[(Expr, Boolean)]), substinfo: List[(Expr, List[List[Expr]])], heuristictyp: Heutype): (List[(((Int,Expr),List[Instres]), Int)],  Boolean) =
    if (all_left_fmas.isEmpty) (Nil,false)
    else {
      val firstfma = all_left_fmas.head
      val rest = get_all_left_instances_plus(all_left_fmas.tail,simpstuff,options,easyrules, substinfo,heuristictyp)
      if(rest._2) rest
      else
      { val used_substs = get_used_substs(ant(firstfma._1 - 1), substinfo)
        // The used-substitution count attached to the result is computed before filtering, so it
        // counts earlier uses and not the candidates that remain.
        val substs = remove_used_insts(find_all_left_instances(firstfma._1, firstfma._2, simpstuff, options, easyrules, heuristictyp), firstfma._2.vl, used_substs)
        if (substs.isEmpty) rest
        else if (substs(0).substresclosingp) (((firstfma, substs), used_substs.length) :: Nil, true)
        else (((firstfma, substs), used_substs.length) :: rest._1, false)
      }
    }

  /**
   * Same scheme as the antecedent walker, except positions index into suc, so the key for used
   * substitutions is the succedent formula.
   */
  def get_ex_right_substitutions_plus (ex_right_fmas: List[(Int,Expr)], simpstuff: Datasimpstuff, options: Options, easyrules: (List[Expr], List[(Expr, Boolean)]), substinfo: List[(Expr, List[List[Expr]])], heuristictyp: Heutype):  (List[(((Int,Expr),List[Substres]), Int)],  Boolean) =
    if (ex_right_fmas.isEmpty) (Nil, false) 
    else {
      val firstfma = ex_right_fmas.head
      // Recursing first means a closing candidate found further along the list suppresses all work
      // on this head formula.
      val rest = get_ex_right_substitutions_plus(ex_right_fmas.tail,simpstuff,options,easyrules, substinfo,heuristictyp)
      if(rest._2) rest
      else
      { val used_substs = get_used_substs(suc(firstfma._1 - 1), substinfo)
        val substs = remove_used_substs(
          find_ex_right_substitutions(firstfma._1, firstfma._2, simpstuff, options, easyrules, heuristictyp),
          firstfma._2.vl, used_substs)
        if (substs.isEmpty) rest 
        else if (substs(0).substresclosingp) (((firstfma, substs), used_substs.length) :: Nil, true)
        else (((firstfma, substs), used_substs.length) :: rest._1, false)
        }
    }

  /**
   * Succedent counterpart that yields Instres. It keeps the same closing rule: a true flag from
   * the tail is returned untouched.
   */
  def get_ex_right_instances_plus (ex_right_fmas: List[(Int,Expr)], simpstuff: Datasimpstuff, options: Options, easyrules: (List[Expr], List[(Expr, Boolean)]), substinfo: List[(Expr, List[List[Expr]])], heuristictyp: Heutype):  (List[(((Int,Expr),List[Instres]), Int)],  Boolean) =
    if (ex_right_fmas.isEmpty) (Nil, false) 
    else {
      val firstfma = ex_right_fmas.head
      val rest = get_ex_right_instances_plus(ex_right_fmas.tail,simpstuff,options,easyrules, substinfo,heuristictyp)
      if(rest._2) rest
      else
      { val used_substs = get_used_substs(suc(firstfma._1 - 1), substinfo)
        // Positions are 1-based into suc. Filtering uses the formula's own variable list vl, as in
        // the antecedent case.
        val substs = remove_used_insts(find_ex_right_instances(firstfma._1, firstfma._2, simpstuff, options, easyrules, heuristictyp), firstfma._2.vl, used_substs)
        if (substs.isEmpty) rest 
        else if (substs(0).substresclosingp) (((firstfma, substs), used_substs.length) :: Nil, true)
        else (((firstfma, substs), used_substs.length) :: rest._1, false)
        }

      }

  /**
   * The four wrappers below run the matching _plus search and strip the used-substitution count
   * with fsts, keeping the closing flag.
   */
  def get_all_left_substitutions (all_left_fmas: List[(Int,Expr)], simpstuff: Datasimpstuff, options: Options, easyrules: (List[Expr], List[(Expr, Boolean)]), substinfo: List[(Expr, List[List[Expr]])], heuristictyp: Heutype):  (List[((Int,Expr),List[Substres])],  Boolean)  = {val res =
    get_all_left_substitutions_plus(all_left_fmas, simpstuff, options, easyrules, substinfo, heuristictyp)
    (fsts(res._1), res._2)}
  def get_all_left_instances (all_left_fmas: List[(Int,Expr)], simpstuff: Datasimpstuff, options: Options, easyrules: (List[Expr], List[(Expr, Boolean)]), substinfo: List[(Expr, List[List[Expr]])], heuristictyp: Heutype):  (List[((Int,Expr),List[Instres])],  Boolean)  = {val res =
    get_all_left_instances_plus(all_left_fmas, simpstuff, options, easyrules, substinfo, heuristictyp)
    (fsts(res._1), res._2)}
  def get_ex_right_substitutions (ex_right_fmas: List[(Int,Expr)], simpstuff: Datasimpstuff, options: Options, easyrules: (List[Expr], List[(Expr, Boolean)]), substinfo: List[(Expr, List[List[Expr]])], heuristictyp: Heutype):  (List[((Int,Expr),List[Substres])],  Boolean)  = {val res =
    get_ex_right_substitutions_plus(ex_right_fmas, simpstuff, options, easyrules, substinfo, heuristictyp)
    (fsts(res._1), res._2)}  
  def get_ex_right_instances (ex_right_fmas: List[(Int,Expr)], simpstuff: Datasimpstuff, options: Options, easyrules: (List[Expr], List[(Expr, Boolean)]), substinfo: List[(Expr, List[List[Expr]])], heuristictyp: Heutype):  (List[((Int,Expr),List[Instres])],  Boolean)  = {val res =
    get_ex_right_instances_plus(ex_right_fmas, simpstuff, options, easyrules, substinfo, heuristictyp)
    (fsts(res._1), res._2)}  


   // The result is the lemma paired with its filtered candidates, possibly empty. No closing check
   // is made here, and the optional initial result is passed on to the search.
   def get_lemma_substitutions [A] (lem: (A, Seq), opt_initial_substres: Option[Substres], simpstuff: Datasimpstuff, options: Options,
                               easyrules: (List[Expr], List[(Expr, Boolean)]), substinfo: List[(Expr, List[List[Expr]])], heuristictyp: Heutype): ((A,Seq), List[Substres]) =
  {val lem_fma = mkimp(FormulaFct.mk_conjunction(lem._2.ant), FormulaFct.mk_disjunction(lem._2.suc))
   val used_substs = get_used_substs(lem_fma, substinfo)
   val found_suress = find_lemma_substitutions(lem._2, opt_initial_substres, simpstuff, options, easyrules, heuristictyp)
   // For lemmas the variables to match against are the sequent's free variables, not a
   // quantifier's bound list.
   val substs = remove_used_substs(found_suress, lem._2.free, used_substs)
   (lem, substs)}

   // Instance counterpart of get_lemma_substitutions, filtering with remove_used_insts against the
   // lemma's free variables.
   def get_lemma_instances [A] (lem: (A, Seq), opt_initial_instres: Option[Instres], simpstuff: Datasimpstuff, options: Options,
                               easyrules: (List[Expr], List[(Expr, Boolean)]), substinfo: List[(Expr, List[List[Expr]])], heuristictyp: Heutype): ((A,Seq), List[Instres]) =
  {val lem_fma = mkimp(FormulaFct.mk_conjunction(lem._2.ant), FormulaFct.mk_disjunction(lem._2.suc))
   val used_substs = get_used_substs(lem_fma, substinfo)
   val found_suress = find_lemma_instances(lem._2, opt_initial_instres, simpstuff, options, easyrules, heuristictyp)
   val substs = remove_used_insts(found_suress, lem._2.free, used_substs)
   (lem, substs)}

  /**
   * Walks a named lemma list with the same back-to-front recursion and closing-flag cut-off as the
   * formula walkers, starting each search with no initial result.
   */
  def get_lemmas_substitutions (lemmas: List[(String, Seq)], simpstuff: Datasimpstuff, options: Options,
                              easyrules: (List[Expr], List[(Expr, Boolean)]), substinfo: List[(Expr, List[List[Expr]])], heuristictyp: Heutype):  (List[((String,Seq),List[Substres])],  Boolean)  =
   lemmas match {case Nil => (Nil,false)
                 case (firstlemma @ (_, firstlem)) :: _  =>
   {val rest = get_lemmas_substitutions(lemmas.tail, simpstuff, options, easyrules, substinfo, heuristictyp)
    if (rest._2) rest
    else {
    // The implication form must be built the same way as in get_lemma_substitutions, or lookups in
    // substinfo would miss entries stored by the other path.
    val lem_fma = mkimp(FormulaFct.mk_conjunction(firstlem.ant), FormulaFct.mk_disjunction(firstlem.suc))
    val used_substs = get_used_substs(lem_fma, substinfo)
    val substs = remove_used_substs(find_lemma_substitutions(firstlem, None, simpstuff, options, easyrules, heuristictyp), firstlem.free, used_substs)
    if (substs.isEmpty) rest
    else if (substs(0).substresclosingp) ((firstlemma, substs) :: Nil, true)
    else ((firstlemma, substs) :: rest._1, false)
   }
    }}

  /**
   * Instance version of get_lemmas_substitutions, with identical ordering and closing behaviour.
   */
  def get_lemmas_instances (lemmas: List[(String, Seq)], simpstuff: Datasimpstuff, options: Options,
                              easyrules: (List[Expr], List[(Expr, Boolean)]), substinfo: List[(Expr, List[List[Expr]])], heuristictyp: Heutype):  (List[((String,Seq),List[Instres])],  Boolean)  =
   lemmas match {case Nil => (Nil,false)
                 case (firstlemma @ (_, firstlem)) :: _  =>
   {val rest = get_lemmas_instances(lemmas.tail, simpstuff, options, easyrules, substinfo, heuristictyp)
    if (rest._2) rest
    else {
    val lem_fma = mkimp(FormulaFct.mk_conjunction(firstlem.ant), FormulaFct.mk_disjunction(firstlem.suc))
    val used_substs = get_used_substs(lem_fma, substinfo)
    val insts = remove_used_insts(find_lemma_instances(firstlem, None, simpstuff, options, easyrules, heuristictyp), firstlem.free, used_substs)
    if (insts.isEmpty) rest
    else if (insts(0).substresclosingp) ((firstlemma, insts) :: Nil, true)
    else ((firstlemma, insts) :: rest._1, false)
   }
    }}

  /**
   * Variant for static lemmas, with the same recursion and early cut-off when a later lemma yields
   * a closing candidate.
   */
  def get_static_lemmas_substitutions (lemmas: List[(String, Seq)], simpstuff: Datasimpstuff, options: Options,
                              easyrules: (List[Expr], List[(Expr, Boolean)]), substinfo: List[(Expr, List[List[Expr]])], heuristictyp: Heutype):  (List[((String,Seq),List[Substres])],  Boolean)  =
  if(lemmas.isEmpty) (Nil, false)
  else {val firstlemma = lemmas.head
        val rest = get_static_lemmas_substitutions(lemmas.tail, simpstuff, options, easyrules, substinfo, heuristictyp)
        if (rest._2) rest
        else {
        val lem_fma = mkimp(FormulaFct.mk_conjunction(firstlemma._2.ant), FormulaFct.mk_disjunction(firstlemma._2.suc))
        val used_substs = get_used_substs(lem_fma, substinfo)
        // Flexible free variables are excluded before matching, so only the remaining free
        // variables decide whether a candidate counts as already used.
        val substs = remove_used_substs(find_static_lemma_substitutions(firstlemma._2, simpstuff, options, easyrules, heuristictyp),
                                        firstlemma._2.free.filterNot(_.flexiblep), used_substs)
        if (substs.isEmpty) rest
        else if (substs(0).substresclosingp) ((firstlemma, substs) :: Nil, true)
        else      ((firstlemma, substs) :: rest._1, false)
       }
                }
  
  /**
   * Used substitutions are looked up under true_op rather than the hypothesis formula, so every
   * call shares one record in substinfo.
   */
  def get_apply_induction_substitutions_old(pos: Int, simpstuff: Datasimpstuff, options: Options,
                                            easyrules: (List[Expr], List[(Expr, Boolean)]), substinfo: List[(Expr, List[List[Expr]])],
                                            heuristictyp: Heutype): (List[Substres], Boolean) =
   {val used_substs = get_used_substs(GlobalSig.true_op, substinfo)
    val indhyp = ant(pos - 1)
    // If the hypothesis satisfies pallp, its inner fma supplies the variables. Otherwise the
    // hypothesis's own vl is used.
    val vars = (if (indhyp.pallp) indhyp.fma else indhyp).vl
    val substs = remove_used_substs(find_apply_induction_substitutions(pos, simpstuff, options, easyrules,
                                                                                  heuristictyp), vars, used_substs)
    // The flag is true only when candidates remain and the first one closes.
    if (substs.isEmpty) (Nil, false)
    else  (substs, substs(0).substresclosingp)}

  /**
   * Here every sutermlist in substinfo counts as used, whatever its key. Variables are taken only
   * when hypfma is an allp formula, otherwise none, so filtering then sees an empty variable list.
   */
  def get_apply_vd_induction_substitutions_old[A](pos: Int, simpstuff: Datasimpstuff, options: Options,
                                                  easyrules: (List[Expr], List[(Expr, Boolean)]), substinfo: List[(A, Substlist)],
                                                  heuristictyp: Heutype, hypfma: Expr): (List[Substres], Boolean) =
   {val used_substs =	substinfo.map(x=>x._2.sutermlist)
    val vars = if (hypfma.allp) hypfma.vl else Nil
    val substs = remove_used_substs(find_apply_vd_induction_substitutions(pos, simpstuff, options, 
									easyrules, heuristictyp, hypfma), vars, used_substs)
    if (substs.isEmpty) (Nil, false)
    else  (substs, substs(0).substresclosingp)}

  def get_induction_substitutions_old(vars: List[Xov], pre_cond: Expr, post_cond: Expr, simpstuff: Datasimpstuff,
                                      options: Options, easyrules: (List[Expr], List[(Expr, Boolean)]),
                                      heuristictyp: Heutype): List[Substres] =
    // Pure pass-through: unlike the other getters, nothing is filtered against earlier
    // substitutions.
    find_induction_substitutions(vars, pre_cond, post_cond, simpstuff, options, easyrules, heuristictyp)

  // only a single resulting substitution is returned, otherwise none
  def get_real_subst (substs: List[Substlist], goalinfo: Goalinfo, sysinfo: Systeminfo): List [Substlist] =
    // An empty input returns at once, before the induction hypothesis position is looked up.
    if (substs.isEmpty) Nil
    else  
     {val pos = get_indhyppos(goalinfo)
      val fmas = ant
      // The hypothesis is located in ant by get_indhyppos, and fma1 of its inner formula is passed
      // on as less_fma.
      val less_fma = fmas(pos - 1).fma.fma1
      // Context for the check: the antecedent without the element removed by remove_element at
      // pos, plus the negated succedent formulas, all restricted to plfmap formulas.
      val ant_list = remove_element(pos,fmas).filter(_.plfmap) ::: suc.filter(_.plfmap).map(mkneg)
      val simpstuff = sysinfo.sysdatas.datasimp
      // Forward simplification starts from the data simplifier's forward rules and the cut
      // formulas of the goal's "forward" heuristic info, with Nil as the fallback given to orl.
      val initialforwardinfo = new Forwardsimpinfo(simpstuff.forwardrules,
						   orl(goalinfo.get_goal_heuristic_info("forward").cutfmalist, Nil))
      val res = QuantInst.get_real_subst_h(substs,less_fma,ant_list,simpstuff,sysinfo, initialforwardinfo, sysinfo.sysoptions)
      // Only a unique result is accepted. Zero results and two or more results both give Nil.
      if (1 == res.length) res 
      else Nil }
}
