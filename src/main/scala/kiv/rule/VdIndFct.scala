/*
 * Maintains a heuristic table for VD induction in temporal-logic proofs and builds the hypothesis
 * formula that VD induction introduces. The table is kept in the Systeminfo under "VD induction".
 * It maps a pair of the last VD hypothesis variable (or true_op when there is none) and a relevant
 * antecedent program formula to a list of (tl step number, tree path) entries.
 * update_vdind_heuinfo_tree finds the first node with a cosicomment, and update_vdindtable_subtree
 * then walks the tree depth first, recording premises of rules chosen by the rule-name lists.
 * get_vdindhypfma uses the proof tree in Devinfo to turn the sequent at a chosen path into a
 * universally closed hypothesis guarded by a lexicographic decrease.
 */
package kiv.rule

import kiv.expr.{Expr, Op, Xov, PExpr, FormulaFct, FreeVars}
import kiv.expr.Exprfuns.{mkcon, mkneg, mkeq, mkdis, mkimp}
import kiv.expr.ExprConstrs.{mkopap, mkall, mkvarprogexpr}
import kiv.heuristic.{Vdindheuinfo, Vdindvarsinfo}
import kiv.kivstate.{Devinfo, Systeminfo}
import kiv.lemmabase.SpeclemmabaseList
import kiv.printer.Prettyprint.{lformat, xformat}
import kiv.prog.{ProgFct, Skip}
import kiv.proof.{Goalinfo, Seq, Tree, TreeFct, Treepath}
import kiv.proof.TreeConstrs.mkseq
import kiv.signature.DefNewSig
import kiv.signature.GlobalSig.true_op
import kiv.util.Basicfuns.{fail, orl, print_error_anyfail}
import kiv.util.ListFct.{triple2s, triple3s, remove_element, is_prefix}
import kiv.util.Primitive.{Map2, detintersection_eq, detunion_eq, detdifference_eq, fsts, snds}

object VDIndFct {

/* Helpers for VD-Induction
   ************************ 
*/

// rules after which the table entries are kept only if the induction hypothesis was used
val store_if = List("simplifier", "apply elim lemma", "weakening", "weaken VD induction",
                    "subst equation", "generalise", "cut formula", "simplify",
                    "extract vars", "weaken", "case distinction")

// rules after which the premises are always stored
val store_only = List("step", "VD induction", "tl assign left", "tl assign right",
                      "tl if right", "tl if left", "tl if positive right", "tl if positive left",
                      "tl if negative right", "tl if negative left", "tl while right", "tl while left",
                      "tl while unwind right", "tl while unwind left", "tl while exit right",
                      "tl while exit left", "tl await left", "tl await right",
                      "tl skip left", "tl skip right", "tl abort left", "tl abort right")

// context rules (applied via TL) that are treated like store_if
val store_context_rule = List("generalise")

/**
 * Recurses on the tail first, then conjoins the head variable, or its negation, onto each key
 * built from the rest. A variable in pos is taken positively even if it is also in neg, and one in
 * neither doubles the list. Example: vs = [x, y], pos = [x], neg = [], init_keys = [true]: y gives
 * [y ∧ true, ¬y ∧ true], then x gives [x ∧ y ∧ true, x ∧ ¬y ∧ true].
 */
def sc_calc_keys_h(vs: List[Xov], pos: List[Xov], neg: List[Xov],
		   init_keys: List[Expr]) : List[Expr] =
 /* Helper function that computes possible sc keys for variable list vs
    w.r.t. the sign found at the provided variable occurrences in the 
    relevant vd formula's program */
  if(vs.isEmpty)
      init_keys 
  else{
    val res = sc_calc_keys_h(vs.tail, pos, neg, init_keys)
    if(pos.contains(vs.head))
      res.map(res => mkcon(vs.head, res))
    else if(neg.contains(vs.head))
      res.map(res => mkcon(mkneg(vs.head), res))
    else
      //flexible variable not occurring in program
      res.map(res => mkcon(vs.head, res)) ::: 
      res.map(res => mkcon(mkneg(vs.head), res))
  }

/**
 * Builds a lexicographic decrease over the parallel lists. At each position where the renamed left
 * term differs from the right term, one disjunct states that the position's predicate holds and
 * that all earlier differing positions are equal. Positions with identical terms add neither a
 * disjunct nor an equation, and fail is raised when the last position's terms are identical.
 * Example: predicates [<1, <2], lhs [a, b], rhs [c, d] with both pairs different give <1(a, c) ∨
 * (<2(b, d) ∧ a = c).
 */
def make_lexical_ih_preds(ind_preds: List[Op], ren_pred_lhs : List[Expr], pred_rhs: List[Expr], eqs: List[Expr]) : Expr = 
 if(ren_pred_lhs.head != pred_rhs.head){
   val first_pred = FormulaFct.mk_conjunction((mkopap(ind_preds.head, List(ren_pred_lhs.head, pred_rhs.head)) :: eqs))
   if(ind_preds.tail.isEmpty)
     first_pred
   else
     mkdis(first_pred, 
	   make_lexical_ih_preds(ind_preds.tail, ren_pred_lhs.tail, 
				 pred_rhs.tail, eqs :+ mkeq(ren_pred_lhs.head, pred_rhs.head)))
 }
 else{
   if(ind_preds.tail.isEmpty)
     fail
   else
     make_lexical_ih_preds(ind_preds.tail, ren_pred_lhs.tail, 
				 pred_rhs.tail, eqs)
 }

/**
 * Picks the single well-founded predicate whose first argument type equals the term's type; none
 * or several matches both end in an error.
 */
def get_ind_predicate(ind_var : Expr, less_preds : List[Op]): Op =
 /* Helper function for computation of well founded predicate */
 {
   val prds = less_preds.filter(a_pr => ind_var.typ == a_pr.argtypes.head)
   if(prds.isEmpty)
     print_error_anyfail(xformat("Internal error: Cannot find wellfounded predicate ~\n                                      for term ~A with sort ~A of induction hypothesis.", ind_var, ind_var.typ))
   else
     if(prds.length == 1)
       prds.head
     else
       print_error_anyfail(xformat("Internal (known) error: Several wellfounded predicates ~A ~\n                                      for term ~A with sort ~A of induction hypothesis. ~\n                                      Please contact the KIV support for correcting the bug :-).", prds, ind_var, ind_var.typ))
 }

/**
 * Drops every element satisfying fun: elements before the first match are kept, and all matches
 * after it are filtered out. If nothing matches, the recursion reaches the empty list and raises
 * fail, so callers can tell that nothing was removed.
 */
def remove_if_fail[A](fun: A => Boolean, li: List[A]): List[A] =
 if(li.isEmpty)
   fail
 else
   if(fun(li.head))
     li.tail.filterNot(elem => fun(elem))
   else
     li.head :: remove_if_fail[A](fun, li.tail)

/**
 * Numbers the pairs consecutively from no, turning (a, b) into (no, a, b).
 */
def enumerate_pair2triple_h[A, B](no: Int, li: List[(A, B)]): List[(Int, A, B)] =
 if(li.isEmpty)
   Nil
 else
   (no, li.head._1, li.head._2) :: enumerate_pair2triple_h(no+1, li.tail)

/**
 * Numbering starts at 1, matching the premise numbers appended to tree paths.
 */
def enumerate_pair2triple[A, B](li: List[(A, B)]): List[(Int, A, B)] =
 enumerate_pair2triple_h(1, li)

/**
 * Walks subtrees and goal-info lists in step, so goalinfos must be at least as long as subtrees.
 * An open goal (a bare sequent) is paired with the first goal info of its list, while an inner
 * node supplies its own conclusion and the goal info from its comment.
 */
def get_nextnodes_h(subtrees: List[Tree],
			    goalinfos: List[List[Goalinfo]]) : List[(Seq, Goalinfo)] =
 /** @return list of pairs (seq, goalinfo) **/
 if(subtrees.isEmpty)
   Nil
 else{
   val fstsubtree = subtrees.head
   val concl_info = 
     if(fstsubtree.seqp)
       (fstsubtree.asInstanceOf[Seq], goalinfos.head.head)
     else
       {
	 val concl = fstsubtree.concl_2
	 val conclinfo = fstsubtree.comment.cominfo
	 (concl, conclinfo)
       }
   concl_info :: get_nextnodes_h(subtrees.tail, goalinfos.tail)
 }

/**
 * Drops the subtree numbers and returns the sequent and goal info reached through each premise, in
 * premise order.
 */
def get_nextnodes(triples: List[(Int, Tree, List[Goalinfo])]): List[(Seq, Goalinfo)] =
/** @return list of pairs (seq, goalinfo)  **/
 {
   val subtrees = triple2s(triples)
   val goalinfos = triple3s(triples)
   val conclandconclinfo = get_nextnodes_h(subtrees, goalinfos)
   conclandconclinfo
 }

/**
 * Descends along first subtrees, extending the path with 1 at each step, until it meets an inner
 * node with a cosicomment. There it records that node's conclusion under the path and hands the
 * rest of the tree to update_vdindtable_subtree. A bare sequent or a childless inner node leaves
 * sysinfo unchanged.
 */
def update_vdind_heuinfo_tree_h(tree: Tree, goalinfos: List[Goalinfo], 
				sysinfo: Systeminfo, path: List[Int]): Systeminfo =
 if(!tree.seqp && tree.comment.cosicommentp){
   val sysinfo1 = 
     sysinfo.add_entry_vdindtable(path, tree.concl_2, tree.comment.cominfo)
   val hist = tree.comment.comhist
   sysinfo1.update_vdindtable_subtree(path, tree, goalinfos)
 }
 else
   if(!tree.seqp &&
      !tree.subtr.isEmpty)
     update_vdind_heuinfo_tree_h(tree.subtr.head, goalinfos, 
				 sysinfo, path :+ 1)
   else
    sysinfo

def update_vdind_heuinfo_tree(tree: Tree, goalinfos: List[Goalinfo], 
			      sysinfo: Systeminfo) : Systeminfo =
 // Starts at the root with the empty path.
 update_vdind_heuinfo_tree_h(tree, goalinfos, sysinfo, Nil)

}

import VDIndFct._

trait VDIndFctExpr { self : Expr =>
  /**
   * True for an application whose function symbol is a variable, the form VD induction hypotheses
   * take.
   */
  def vdindhypp = self.app && self.fct.xovp

  /**
   * Besides the formula itself, a second key is added when the program is a composition whose last
   * part is a loop with a true test. For an ITL while, the loop body must equal the preceding
   * parts. For a plain while, it must equal skip followed by them. Example: p1; p2; loop true do
   * (p1; p2) yields [self, the same variables with only the loop].
   */
  def keys_of_relevant_vd_fma : List[Expr] =
  /* @return: List of expressions such that the following rules are applicable:
   *  - vd-relevant fma container of program itself (always the head of the list)
   *  - weak invariance rule
   *  - invariance rule                             */
   
   if(varprogexprp){
     val progs = prog.flatten_comp
     if(!progs.tail.isEmpty){
       val lastprog = progs.last
       if(lastprog.itlwhilep && lastprog.bxp.truep &&
	  ProgFct.mk_comp_2(progs.init) == lastprog.prog)
	 List(self, mkvarprogexpr(vl, lastprog))
       else{
	 if(lastprog.whilep && lastprog.bxp.truep &&
	    ProgFct.mk_comp_2(Skip::progs.init) == lastprog.prog)
	   List(self, mkvarprogexpr(vl, lastprog))
	 else
	   List(self)
	 }
     }
     else
       List(self)
   }
  else
   List(self)
}

trait VDIndSeqFct { self : Seq =>
 /**
  * Returns every conjunct of the induction hypothesis, but only when the first conjunct is a VD
  * hypothesis; only that conjunct is checked.
  */
 def get_vdindhyps(goalinfo: Goalinfo) : List[Expr] =
   if(!goalinfo.indhypp)
     Nil
   else{
     val ih = self.get_indhyp(goalinfo)
     val ihs = ih.split_conjunction
     if(ihs.head.vdindhypp)
       ihs
     else
       Nil
   }

 /**
  * Removes the antecedent formula at the hypothesis position; a goal without a hypothesis is
  * returned as is.
  */
 def remove_indhyp(ginfo: Goalinfo): Seq =
  if(ginfo.indhypp){
    val antfmas = self.ant
    val ih_pos = self.get_indhyppos(ginfo)
    val antfmas_noindhyp = remove_element(ih_pos, antfmas)
    mkseq(antfmas_noindhyp, self.suc)
  }
  else
    self

 /**
  * The goal info is ignored; relevance is decided by tlprogfmap alone.
  */
 def get_relevant_vd_fmas[A](goalinfo: A) : List[Expr] =
   self.ant.filter(fma => fma.tlprogfmap)

 /**
  * Builds the VD induction hypothesis linking the current goal to the earlier node at ins_tpath.
  * The selected node's hypothesis variables must be a prefix of the current goal's, and the first
  * arguments of matching hypotheses give the decrease's left and right terms. The result is ∀
  * qvars. (decrease → (∧ant → ∨suc)) over the selected sequent without its hypothesis. With
  * failsilent, the checks on hypothesis form, the selected node and the prefix rule raise fail
  * instead of an error message.
  */
 def get_vdindhypfma(goalinfo: Goalinfo, devinfo : Devinfo, ins_tpath: List[Int], failsilent : Boolean) : Expr = {
 //special case for VD-Induction where path of ih is given.

     /*check if vdindhyps are suitable*/
     val hypos = get_vdindhyps(goalinfo)
     if(!hypos.forall(_.vdindhypp))
       if(failsilent) fail
       else
	   print_error_anyfail(lformat("Internal error: Induction Hypothesis ~A not suitable for VD induction.", hypos))

   val hypoxovs = hypos.map(_.fct)

     /*check if other vd indhyps are suitably instantiated*/
     val ctree = devinfo.devinfoctree
     val ginfos = devinfo.devinfoseqinfo

     // An open goal at the path takes its first goal info, and an inner node takes the one in its
     // cosicomment.
     val applytree_ginfos = ctree.tree_select_plus(Treepath(ins_tpath), ginfos)
     val applytree = applytree_ginfos._1
     val applyseq = applytree.concl_2
     val applygoalinfo : Goalinfo =
     if(applytree.seqp)
       applytree_ginfos._2.head
     else{
       if(applytree.comment.cosicommentp)
	 applytree.comment.cominfo
       else
	 if(failsilent) fail
	 else
	   print_error_anyfail("Internal Error: Selected inner node of proof tree did not have a cosicomment.")
     }

     if(!applygoalinfo.indhypp){
       if(failsilent) fail
       else {
 	 println(lformat("Selected node without indhyp has path ~A~%", ins_tpath))
	 print_error_anyfail(lformat("Selected node does not contain an induction hypothesis.~%~\n                                             Cannot apply VD induction."))
       }
     }

     val applyhypos = applyseq.get_vdindhyps(applygoalinfo)

     if(applyhypos.isEmpty)
       print_error_anyfail(lformat("Induction hypothesis ~A of selected node is not suitable for applying VD induction.", applyhypos))

     val applyhypoxovs = applyhypos.map(_.fct)

     /*
      * applyhypoxovs must be a prefix of hypoxovs
      */
     if(!is_prefix(applyhypoxovs, hypoxovs))
       if(failsilent) fail
       else
	 print_error_anyfail(lformat("Cannot apply VD induction. Induction hypotheses ~A of selected node should be a prefix of the following ~A.", applyhypoxovs, hypoxovs))

  /*construct the hypothesis to be proven*/

     val sysinfo = devinfo.devinfosysinfo
     val less_preds = devinfo.devinfobase.get_lprds_from_base :::
       SpeclemmabaseList.toSpeclemmabaseList(sysinfo.sysdatas.speclemmabases).lprds_of_specbases


     val pred_lhs = applyhypos.map(_.termlist.head)
     // Pairs hypotheses by position: applyhypos [IH1(n)] and hypos [IH1(m), IH2(k)] give lhs [n]
     // and rhs [m].
     val pred_rhs = hypos.take(applyhypos.length).map(_.termlist.head)

     val free_rhs = FreeVars.free_exprlist(pred_rhs)

     val hypovars = applyseq.vars
     val hypoallvars = applyseq.allvars

     val applyseq_noindhyp = applyseq.remove_indhyp(applygoalinfo)

     // The equations pred_lhs = pred_lhs put the left terms' variables among this sequent's free
     // variables, so they count in the intersection with free_rhs; the sequent serves only that
     // purpose.
     val applyseq_noindhyp1 =
       mkseq(Map2((a: Expr, b: Expr) => mkeq(a ,b), pred_lhs, pred_lhs) ::: 
	     applyseq_noindhyp.ant, applyseq_noindhyp.suc)

     // Non-flexible variables free on both sides get fresh names avoiding every variable of the
     // selected sequent, so the hypothesis instance stays apart from the current goal's terms.
     val to_ren_vars = detintersection_eq(applyseq_noindhyp1.free, free_rhs).filterNot(_.flexiblep)

     val new_vars = DefNewSig.new_xov_list(to_ren_vars, hypovars, hypoallvars, true)

     val ren_pred_lhs = pred_lhs.map(_.replace(to_ren_vars, new_vars, true))
     val ind_preds = pred_lhs.map(a_pr => get_ind_predicate(a_pr, less_preds))

     val pred_less = make_lexical_ih_preds(ind_preds, ren_pred_lhs, pred_rhs, Nil)

     val basichypfma =
       mkimp(FormulaFct.mk_conjunction(applyseq_noindhyp.ant),
	     FormulaFct.mk_disjunction(applyseq_noindhyp.suc)).replace(to_ren_vars, new_vars, true)

     // The quantifier covers the fresh variables and the remaining non-flexible free variables;
     // flexible variables stay free.
     val qvars = detunion_eq(detdifference_eq(applyseq_noindhyp.free.filterNot(_.flexiblep), to_ren_vars), new_vars)

     val hypfma = if(qvars.isEmpty)
		    mkimp(pred_less, basichypfma)
		  else
		    mkall(qvars, mkimp(pred_less, basichypfma))

     hypfma

   }

}

/**
 * The table is a mutable HashMap changed in place by += before being wrapped in a new
 * Vdindheuinfo.
 */
trait VDIndFctSysteminfo { self : Systeminfo =>

 /**
  * For each relevant formula, removes the entries whose path equals prevpath from the key's list.
  * If any key has no such entry, remove_if_fail raises fail, which update_vdind_heuinfo_prems
  * catches and then stores no premises. A missing table starts empty.
  */
 def remove_or_fail_entry_vdindtable(prevpath: List[Int], goalinfo: Goalinfo, 
				     seq: Seq): (Systeminfo, Boolean) = {
  val keysofrelfmas = seq.get_relevant_vd_fmas(goalinfo)
  val vdindtable = orl({self.get_heuristic_info("VD induction").vdindhyptable},
		       {new collection.mutable.HashMap[(Expr, Expr), List[(Int, List[Int])]]()})
  val vd_ihs = seq.get_vdindhyps(goalinfo)
  val lastihvfct = if(vd_ihs.isEmpty) true_op else vd_ihs.last.fct
  val new_vdindtable =
  keysofrelfmas.foldLeft[collection.mutable.HashMap[(Expr, Expr), List[(Int, List[Int])]]](vdindtable)((vdindtable, relfma) =>
	               if(lastihvfct.xovp || lastihvfct.truep){
      		         val key = (lastihvfct, relfma)
         	         val oldstepsandpaths = vdindtable.getOrElse(key, Nil)
                         val oldstepsandpaths_removed = remove_if_fail[(Int, List[Int])](
		      						 pa => pa._2 == prevpath, oldstepsandpaths)
        	         vdindtable += (key -> oldstepsandpaths_removed)
		       }
		       else
			print_error_anyfail(lformat("Internal error: VDINDHYP ~A is not a variable", lastihvfct)))
   val sysinfo0 = self.set_heuristic_info("VD induction", Vdindheuinfo(new_vdindtable))
   (sysinfo0, true)
 }

 /**
  * Prepends (tl step number, path) to the list of each (hypothesis variable, relevant formula)
  * key, so newest entries come first. The step number defaults to 0, and the single wildcard case
  * always matches.
  */
 def add_entry_vdindtable(pathints: List[Int], seq: Seq, goalinfo: Goalinfo): Systeminfo = {
  pathints match {
    case _ => {
      val vd_ihs = seq.get_vdindhyps(goalinfo)
      // aktueller indhyp
      val lastihvfct = if(vd_ihs.isEmpty) true_op else vd_ihs.last.fct
      val keysofrelfmas = seq.get_relevant_vd_fmas(goalinfo);
      //zahl der abgelaufenen tl schritte, bei denen nicht der termin. ind hyp verwendet wurde
      val pathtlsteps =
        orl({goalinfo.get_goal_heuristic_info("tl-step-number").thegoalvalue}, {0})
      val vdindtable =  orl( {self.get_heuristic_info("VD induction").vdindhyptable},
		      {new collection.mutable.HashMap[(Expr, Expr), List[(Int, List[Int])]]()})

      //sum: Accumulator
      val newvdindtable =
	keysofrelfmas.foldLeft[collection.mutable.HashMap[(Expr, Expr), List[(Int, List[Int])]]](vdindtable)( (ht, relfma) =>
	               if(lastihvfct.xovp || lastihvfct.truep)
			 {
                           val key = (lastihvfct, relfma)
 			   val oldstepsandpaths = ht.getOrElse(key, Nil) //vorgaenger: welche relevanten ind hyps fuer relevante fma
   			   ht += (key -> ((pathtlsteps, pathints) :: oldstepsandpaths))
			 }
		       else
			 print_error_anyfail(lformat("Internal error: VDINDHYP ~A is not a variable", lastihvfct))
      )
      self.set_heuristic_info("VD induction", Vdindheuinfo(newvdindtable))
    }
  }
}// new sysinfo

 /**
  * Numbers premises from bcount0 + 1 and records each under the parent path extended by its
  * number, threading the updated Systeminfo through.
  */
 def update_vdind_heuinfo_prems_h(pathints: List[Int], prems: List[Seq], goalinfos : List[Goalinfo], bcount0: Int): Systeminfo =
   if(prems.isEmpty)
      this  //sysinfo <- this sysinfo
    else{
      val bcount = bcount0 + 1
      val new_pathints = pathints :+ bcount
      add_entry_vdindtable(new_pathints, prems.head, goalinfos.head)
      .update_vdind_heuinfo_prems_h(pathints, prems.tail, goalinfos.tail,  bcount)
  }

 /**
  * store_only rules always store their premises. store_if rules, and TL context rules named in
  * store_context_rule, store them only if the conclusion's entry at pathints can be removed. Other
  * rules store nothing, and a failing ctxtrule_name counts as no context rule. Example: "step" at
  * [1] with two premises adds entries at [1, 1] and [1, 2].
  */
 def update_vdind_heuinfo_prems(pathrule: String, rulearg: Rulearg, pathints: List[Int], 
				prems: List[Seq], goalinfos: List[Goalinfo], 
				conclinfo: Goalinfo, conclseq: Seq): Systeminfo = 
  //falls die rule erfolgreich war: wir fuegen nun die termin. schritte beim Thema: "VD induction"
  {
   val isonlyp = store_only.contains(pathrule)

   val isifp = store_if.contains(pathrule) || 
                     orl({store_context_rule.contains(rulearg.ctxtrule_name(pathrule))}, {false})

   val (sysinfo0, flag) : (Systeminfo, Boolean) =
    if(isonlyp)
      (this, true)//sysinfo <- this sysinfo
    else
      if(isifp) // der indhyp wurde verwendet. wir loeschen die paths in E_(VD,fma)
        orl({self.remove_or_fail_entry_vdindtable(pathints, conclinfo, conclseq)},
	    {(this, false)})
      else
	(this, false)
    if(prems.isEmpty) sysinfo0
    else{
      if(flag)
	sysinfo0.update_vdind_heuinfo_prems_h(pathints, prems, goalinfos, 0)
      else 
	sysinfo0
    }  
  }

 /**
  * An inner node with a cosicomment updates the table for its premises. A "VD induction" step also
  * prepends its hypothesis variable to the "used VD indhypvars" list. Each subtree is then visited
  * with the path extended by its number, and an open goal ends the recursion.
  */
 def update_vdindtable_subtree(pathints: List[Int], 
			       tree: Tree, goalinfos : List[Goalinfo]): 
    Systeminfo = {
  if(tree.seqp)
    self // nur auf tree level!
  else{
    val subtrees = tree.subtr
    val hist = tree.comment.comhist
    val nrandsubtrandinfos = 
      enumerate_pair2triple(TreeFct.divide_subtreesandgoalinfos(subtrees,
							      goalinfos))
   val systeminfo : Systeminfo =
   /*decide what is to be stored from this treelevel in indhypevalsequenztable*/
    if(!tree.comment.cosicommentp)
      this // sysinfo <- this sysinfo
    else{
      val pathrule = if(tree.comment.cosicommentp) hist.histrulename else ""
      val rulearg = if(tree.comment.cosicommentp) hist.histrulearg else Emptyarg
      val conclseq = tree.concl_2
      val goalinfo = tree.comment.cominfo

      val nextnodesandinfos = get_nextnodes(nrandsubtrandinfos)
      val nextnodes = fsts[Seq, Goalinfo](nextnodesandinfos)
      val nextinfos = snds[Seq, Goalinfo](nextnodesandinfos)

      val sysinfo1 = update_vdind_heuinfo_prems(pathrule, rulearg, pathints, 
						nextnodes, nextinfos, goalinfo, conclseq)

      if(hist.histrulename == "VD induction"){
	val oldvs = orl({sysinfo1.get_heuristic_info("used VD indhypvars").vdindvars}, {Nil})
	val xtratrms = hist.histextras.filter(tree => tree.extratermsp)
	/**
	 * The variable is the function of the first extra term, cast to PExpr and then to Xov.
	 */
	val newv = xtratrms.head.theextraterms.head.asInstanceOf[PExpr].fct.asInstanceOf[Xov]
	sysinfo1.set_heuristic_info("used VD indhypvars", Vdindvarsinfo(newv :: oldvs))
      }
      else //hist.histrulename != "VD induction"
	sysinfo1
    }
   //now the method recurses over the subtrees of the current tree
   nrandsubtrandinfos.foldLeft(systeminfo)(
     (sysinfo, subtrno_subtr) => sysinfo.update_vdindtable_subtree
     (pathints :+ subtrno_subtr._1, subtrno_subtr._2, subtrno_subtr._3))
  }
}

}

trait VDIndFctRulearg { self : Rulearg =>
 /**
  * For a TL rule, returns the first element of the second argument list when it is a name
  * argument; any other rule or argument shape raises fail.
  */
 def ctxtrule_name(rulename: String) : String =
   if(List("TL", "TL left", "TL right").contains(rulename) && 
      self.rulearglistp && 1 < self.therulearglist.length &&
      self.therulearglist(1).rulearglistp && 0 < self.therulearglist(1).therulearglist.length &&
      self.therulearglist(1).therulearglist.head.nameargp)
     self.therulearglist(1).therulearglist.head.thename 
   else
     fail
}
