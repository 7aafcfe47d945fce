/*
 * Finds instantiation candidates for a leading universal quantifier on the left of a sequent, or a
 * leading existential on the right. The candidates come from the free terms of the bound
 * variable's sort found anywhere in the sequent (collect and its helpers). flatten splits the
 * whole sequent into atoms, each tagged with the quantifier context above it and with the side it
 * acts on. ia and is then walk the quantified body with opposite polarities, matching each atom
 * against atoms from the other side. In this way they narrow the candidate terms step by step.
 * Failure on an unsupported formula shape is signalled by throwing fail.
 */
package kiv.heuristic

import kiv.util.Basicfuns._
import kiv.util.Primitive._
import kiv.expr.{Xov, Type, Expr, All, Ex}
import kiv.expr.FormulaPattern.{Con, Dis, Neg, Imp, Equiv}
import kiv.proof.Seq
import kiv.signature.GlobalSig.{true_op, false_op}
import scala.annotation.tailrec

object Predlogic  {

  /**
   * Looks for any variable of bound_list inside trm, descending through the termlist of compound
   * terms; a variable or constant is itself compared against the list, and an empty list
   * short-circuits to false.
   */
  def has_member(trm : Expr, bound_list : List[Xov]): Boolean =
    if (bound_list.isEmpty)
      false
    else if (!trm.xovp && !trm.constp)
      has_memberstar(trm.termlist, bound_list)
    else bound_list.contains(trm)

  @tailrec
  def has_memberstar(trm_list : List[Expr], bound_list : List[Xov]): Boolean =
    if (trm_list.isEmpty)
      false
    else if (has_member(trm_list.head, bound_list))
      true
    else
      has_memberstar(trm_list.tail, bound_list)

  /**
   * Returns atoms in antecedent role in the first list and in succedent role in the second, each
   * paired with its quantifier context. Binders are prepended, so the innermost comes first.
   */
  def flatten_a(p : Expr, bounds: List[(Xov, Int)]): (List[(Expr, List[(Xov, Int)])], List[(Expr, List[(Xov, Int)])]) =
    if (p.atfmap)
      (List((p, bounds)), List())
    else if (p.conp || p.disp) {
      val aux1 = flatten_a(p.fma1, bounds)
      val aux2 = flatten_a(p.fma2, bounds)
      (aux1._1 ::: aux2._1, aux1._2 ::: aux2._2)
    }
    else if (p.negp)
      // Negation flips the role, so the negated body is flattened as if it stood in the succedent.
      flatten_s(p.fma, bounds)
    else if (p.impp) {
      // The premise of an implication acts in the opposite role, so only the conclusion keeps the
      // antecedent role.
      val aux1 = flatten_s(p.fma1, bounds)
      val aux2 = flatten_a(p.fma2, bounds)
      (aux1._1 ::: aux2._1, aux1._2 ::: aux2._2)
    }
    else if (p.equivp) {
      // Each side of an equivalence occurs in both polarities, so both sides are flattened in both
      // roles and the four results are concatenated.
      val aux1 = flatten_a(p.fma1, bounds)
      val aux2 = flatten_a(p.fma2, bounds)
      val aux3 = flatten_s(p.fma1, bounds)
      val aux4 = flatten_s(p.fma2, bounds)
      (aux1._1 ::: aux2._1 ::: aux3._1 ::: aux4._1,
       aux1._2 ::: aux2._2 ::: aux3._2 ::: aux4._2)
    }
    else if (p == true_op)
      (List(), List())
    else if (p == false_op)
      (List((false_op, List())), List())
    else if (p.allp)
      // Only the head of the variable list is recorded: flag 1 for a universal in antecedent role,
      // 0 for an existential.
      flatten_a(p.fma, (p.vl.head, 1) :: bounds)
    else if (p.exp)
      flatten_a(p.fma, (p.vl.head, 0) :: bounds)
    else
      throw fail

  /**
   * Mirror of flatten_a for succedent role: atoms go to the second list, true yields a (true_op,
   * Nil) entry, false contributes nothing, and the quantifier flags are swapped.
   */
  def flatten_s(p : Expr, bounds: List[(Xov, Int)]): (List[(Expr, List[(Xov, Int)])], List[(Expr, List[(Xov, Int)])]) =
    if (p.atfmap)
      (List(), List((p, bounds)))
    else if (p.conp || p.disp) {
      val aux1 = flatten_s(p.fma1, bounds)
      val aux2 = flatten_s(p.fma2, bounds)
      (aux1._1 ::: aux2._1, aux1._2 ::: aux2._2)
    }
    else if (p.negp)
      flatten_a(p.fma, bounds)
    else if (p.impp) {
      val aux1 = flatten_a(p.fma1, bounds)
      val aux2 = flatten_s(p.fma2, bounds)
      (aux1._1 ::: aux2._1, aux1._2 ::: aux2._2)
    }
    else if (p.equivp) {
      val aux1 = flatten_a(p.fma1, bounds)
      val aux2 = flatten_a(p.fma2, bounds)
      val aux3 = flatten_s(p.fma1, bounds)
      val aux4 = flatten_s(p.fma2, bounds)
      (aux1._1 ::: aux2._1 ::: aux3._1 ::: aux4._1,
       aux1._2 ::: aux2._2 ::: aux3._2 ::: aux4._2)
    }
    else if (p == true_op)
      (List(), List((true_op, List())))
    else if (p == false_op)
      (List(), List())
    else if (p.allp)
      // In succedent role a universal gets flag 0 and an existential flag 1, the reverse of
      // flatten_a.
      flatten_s(p.fma, (p.vl.head, 0) :: bounds)
    else if (p.exp)
      flatten_s(p.fma, (p.vl.head, 1) :: bounds)
    else throw fail

  /**
   * Each formula starts with an empty quantifier context; results are concatenated in list order.
   */
  def flattenstar_a(fl : List[Expr]): (List[(Expr, List[(Xov, Int)])], List[(Expr, List[(Xov, Int)])]) =
    if (fl.isEmpty)
      (List(), List())
    else {
      val aux1 = flatten_a(fl.head, List())
      val aux2 = flattenstar_a(fl.tail)
      (aux1._1 ::: aux2._1, aux1._2 ::: aux2._2)
    }

  def flattenstar_s(fl : List[Expr]): (List[(Expr, List[(Xov, Int)])], List[(Expr, List[(Xov, Int)])]) =
    if (fl.isEmpty)
      (List(), List())
    else {
      val aux1 = flatten_s(fl.head, List())
      val aux2 = flattenstar_s(fl.tail)
      (aux1._1 ::: aux2._1, aux1._2 ::: aux2._2)
    }

  /**
   * Antecedent formulas are flattened in antecedent role and succedent formulas in succedent role,
   * then both pairs of lists are merged.
   */
  def flatten(seq : Seq) : (List[(Expr, List[(Xov, Int)])], List[(Expr, List[(Xov, Int)])]) = {
    val aux1 = flattenstar_a(seq.ant)
    val aux2 = flattenstar_s(seq.suc)
    (aux1._1 ::: aux2._1, aux1._2 ::: aux2._2)
  }



  //find the var in the quantorlist
  @tailrec
  def quant_type(variable : Expr, quant_list : List[(Xov, Int)]) : Int =
    // Returns the flag of the first (innermost) entry for the variable, or -1 when it is not bound
    // in the list.
    if (quant_list.isEmpty)
      -1
    else if (variable == quant_list.head._1)
      quant_list.head._2
    else
      quant_type(variable, quant_list.tail)

  /**
   * Matches argument lists pairwise with flop_match_term; it stops when the pattern list runs out,
   * so f_l must be at least as long as p_l.
   */
  @tailrec
  def flop_match_termstar(p_l : List[Expr], p_q : List[(Xov, Int)], f_l : List[Expr], f_q : List[(Xov, Int)]) : Boolean =
    if (p_l.isEmpty) {
      true
    }
    else if (!p_l.head.asInstanceOf[PredlogicExpr].flop_match_term(p_q, f_l.head, f_q))
      false
    else
      flop_match_termstar(p_l.tail, p_q, f_l.tail, f_q)

  /**
   * Returns the elements u of universe for which formula with x replaced by u matches pattern
   * argument by argument. Equality atoms never match, a true or false pattern accepts the whole
   * universe, and a different predicate symbol matches nothing.
   */
  def flop_match(pattern : Expr, p_q : List[(Xov, Int)], formula : Expr, f_q : List[(Xov, Int)], x : Xov, universe: List[Expr]) : List[Expr] =
    if (formula.eqp || pattern.eqp) {
      // abt. equality
      List()
    }
    else if (pattern.truep || pattern.falsep)
      universe
    else if (pattern.prd != formula.prd)
      List()
    else if (universe.isEmpty)
      List()
    else {
      // check one by one all the elements from the universe
      if (!formula.plfmap)
        throw fail
      // Only the universe head is tried here; the recursion on universe.tail checks the rest, and
      // detunion merges the hits.
      val instantiated_formula = formula.subst(List(x), List(universe.head), false, false)
      detunion(if (flop_match_termstar(pattern.termlist, p_q, instantiated_formula.termlist, f_q)) List(universe.head) else List(),
               flop_match(pattern, p_q, formula, f_q, x, universe.tail ))
    }

  /**
   * Tries each pattern in turn; terms already matched are removed from the universe before the
   * next pattern, so a term is reported at most once across patterns. For example, with universe
   * [a,b] and the first pattern taking [a], the second pattern sees only [b].
   */
  def flop_match_list(pattern_list : List[(Expr, List[(Xov, Int)])], formula : Expr, quant : List[(Xov, Int)], x : Xov, universe: List[Expr]) : List[Expr] =
    if (universe.isEmpty)
      List()
    else if (pattern_list.isEmpty)
      List()
    else {
      val aux = pattern_list.head
      val set1 = flop_match(aux._1, aux._2, formula, quant, x, universe)
      set1 ::: flop_match_list(pattern_list.tail, formula, quant, x, detdifference(universe, set1))
    }

  /**
   * Antecedent-role filter: atoms of forval are matched against the succedent-role atoms of the
   * sequent. Binders add context with the same flags as flatten_a.
   */
  def ia(forval : Expr, x : Xov, quant : List[(Xov, Int)],
         flattened_seq : (List[(Expr, List[(Xov, Int)])], List[(Expr, List[(Xov, Int)])]),  universe: List[Expr] ) : List[Expr] =
    forval match {
      case Con(fma1, fma2) =>
        val set1 = ia(fma1, x, quant, flattened_seq, universe)
        // For a conjunction a candidate from either side is kept; the second side only examines
        // terms the first did not already return.
        detunion(set1, ia(fma2, x, quant, flattened_seq, detdifference(universe, set1)))
      case Dis(fma1, fma2) =>
        val set1 = ia(fma1, x, quant, flattened_seq, universe)
        // For a disjunction the second side is searched only within the first side's result, so a
        // term must be found by both sides. For example, [a,b] from fma1 and then [b] from fma2
        // gives [b].
        ia(fma2, x, quant, flattened_seq, set1)
      case Neg(fma) =>
        is(fma, x, quant, flattened_seq, universe)
      case Imp(fma1, fma2) =>
        val set1 = is(fma1, x, quant, flattened_seq, universe)
        ia(fma2, x, quant, flattened_seq, set1)
      case Equiv(fma1, fma2) =>
        // Keeps candidates found in antecedent role by one side and in succedent role by one side.
        detintersection(detunion(ia(fma1, x, quant, flattened_seq, universe),
                                 ia(fma2, x, quant, flattened_seq, universe)),
                        detunion(is(fma1, x, quant, flattened_seq, universe),
                                 is(fma2, x, quant, flattened_seq, universe)))
      case All(vl, fma) =>
        ia(fma, x, (vl.head, 1 ) :: quant, flattened_seq, universe)
      case Ex(vl, fma) =>
        ia(fma, x, (vl.head, 0 ) :: quant, flattened_seq, universe)
      case _ =>
        if (forval.atfmap) {
          // Atoms are matched against the succedent-role list (._2) of the flattened sequent;
          // non-atomic leftovers yield nothing.
          flop_match_list(flattened_seq._2, forval, quant, x, universe)
        }
        else
          List()
    }

  def is(forval: Expr, x : Xov, quant : List[(Xov, Int)],
         flattened_seq : (List[(Expr, List[(Xov, Int)])], List[(Expr, List[(Xov, Int)])]),  universe: List[Expr] ) : List[Expr] =
    // Dual of ia for succedent role: atoms are matched against antecedent-role atoms, conjunction
    // narrows, disjunction and implication widen, and the binder flags are swapped.
    if (forval.conp) {
      val set1 = is(forval.fma1, x, quant, flattened_seq, universe)
      is(forval.fma2, x, quant, flattened_seq, set1)
    }
    else if (forval.disp) {
      val set1 = is(forval.fma1, x, quant, flattened_seq, universe)
      detunion(set1, is(forval.fma2, x, quant, flattened_seq, detdifference(universe, set1)))
    }
    else if (forval.negp)
      ia(forval.fma, x, quant, flattened_seq, universe)
    else if (forval.impp) {
      val set1 = ia(forval.fma1, x, quant, flattened_seq, universe)
      detunion(set1, is(forval.fma2, x, quant, flattened_seq, detdifference(universe, set1)))
    }
    else if (forval.equivp)
      detintersection(detunion(is(forval.fma1, x, quant, flattened_seq, universe),
                               ia(forval.fma2, x, quant, flattened_seq, universe)),
                      detunion(ia(forval.fma1, x, quant, flattened_seq, universe),
                               is(forval.fma2, x, quant, flattened_seq, universe)))
    else if (forval.allp)
      is(forval.fma, x, (forval.vl.head, 0 ) :: quant, flattened_seq, universe)
    else if (forval.exp)
      is(forval.fma, x, (forval.vl.head, 1 ) :: quant, flattened_seq, universe)
    else if (forval.atfmap) {
      flop_match_list(flattened_seq._1, forval, quant, x, universe)
    }
    else
      List()

/**
 * Folds from the right, so later terms are processed first and the accumulated list is threaded
 * through each term.
 */
def add_non_boundstar(term_list : List[Expr], bound_list : List[Xov], arg_sort: Type, arg_list : List[Expr]) : List[Expr] =
  if (term_list.isEmpty)
    arg_list
  else
    add_non_bound(term_list.head, bound_list, arg_sort, add_non_boundstar(term_list.tail, bound_list, arg_sort, arg_list))

/**
 * Adds argument when it contains no bound variable, is not already listed and has sort arg_sort.
 * Compound terms are also searched for usable subterms. For example, with y bound, f(y,g(a))
 * itself is skipped but g(a) and a can be added.
 */
def add_non_bound(argument : Expr, bound_list : List[Xov], arg_sort: Type, arg_list : List[Expr]) : List[Expr] =
  if (has_member(argument, bound_list)) {
    if (!argument.xovp && !argument.constp)
      add_non_boundstar(argument.termlist, bound_list, arg_sort, arg_list)
    else arg_list
  }
  else if (arg_list.contains(argument))
    arg_list
  else {
    val aux_list = if (argument.typ == arg_sort) argument :: arg_list else arg_list
    if (!argument.xovp && !argument.constp)
      add_non_boundstar(argument.termlist, bound_list, arg_sort, aux_list)
    else aux_list
  }

// collects the free terms of sort arg_sort from the formula
def collect(formula : Expr, bound_list : List[Xov], arg_sort: Type, arg_list : List[Expr]) : List[Expr] =
  // Binary connectives collect from fma2 first, and the result becomes the accumulator for fma1.
  if (formula.impp || formula.conp || formula.disp || formula.equivp)
    collect(formula.fma1, bound_list, arg_sort, collect(formula.fma2, bound_list, arg_sort, arg_list))
  else if (formula.negp)
    collect(formula.fma, bound_list, arg_sort, arg_list)
  else if (formula.boxp || formula.diap) throw fail
  else {
    if(formula.allp || formula.exp)
      // Variables of a nested binder are appended to the bound list for its body only.
      collect(formula.fma, bound_list ::: formula.vl, arg_sort, arg_list)
    else {
      if (!formula.atfmap)
        throw fail
      // An equation contributes the free terms of both sides. True and false contribute nothing,
      // and any other atom that is not a predicate raises fail.
      if (formula.eqp) add_non_bound(formula.term1, bound_list, arg_sort, add_non_bound(formula.term2, bound_list, arg_sort, arg_list))
      else if (formula == true_op || formula == false_op)
        arg_list
      else if (formula.predp)
        add_non_boundstar(formula.termlist, bound_list, arg_sort, arg_list)
      else throw fail
    }
  }

// collects the free terms of sort arg_sort from a formula list
def collectstar(for_list : List[Expr], arg_sort: Type, arg_list : List[Expr]) : List[Expr] =
  if (for_list.isEmpty)
    arg_list
  else
    // Each formula starts with an empty bound list; later formulas are collected first and feed
    // the accumulator for earlier ones.
    collect(for_list.head, List(), arg_sort, collectstar(for_list.tail, arg_sort, arg_list))

def collect_from_fl(fl : List[Expr], arg_sort:Type, arg_list : List[Expr]) : List[Expr] =
  collectstar(fl, arg_sort, arg_list)

//universe bestimmen fuer all_l und ex_r
def collect_from_seq(seq : Seq, arg_sort : Type) : List[Expr] = {
  val help = List[Expr]()
  // The succedent is collected first and its result is passed on as the accumulator for the
  // antecedent.
  collect_from_fl(seq.ant, arg_sort, collect_from_fl(seq.suc, arg_sort, help))
}


/**
 * Returns the first variable of a quantifier's variable list and raises fail when the list is
 * empty.
 */
def quantified_varp(quantified_formula : Expr) : Xov = {
  val var_list = quantified_formula.vl
  if (var_list.isEmpty)
    throw fail
  else var_list.head
}

/**
 * Requires a universal formula at the head of the antecedent and raises fail otherwise. It pairs
 * that formula's first variable with its candidate terms.
 */
def gall_l_check(seq : Seq) : (Xov, List[Expr]) = {
  val formula_list = seq.ant
  if (formula_list.isEmpty)
    throw fail
  val formula = formula_list.head
  if (!formula.allp)
    throw fail
  val aux = quantified_varp(formula)
  val universe = collect_from_seq(seq, aux.typ)
  // With at most one candidate term (length minus one not above zero) the universe is returned
  // unfiltered. Otherwise ia narrows it against the whole flattened sequent, which also contains
  // the quantified formula itself.
  if (!(universe.length - 1 > 0)) (aux, universe) else
  (aux, ia(formula.fma, aux, List(), flatten(seq), universe))
}

/**
 * Mirror of gall_l_check for an existential at the head of the succedent. It uses the
 * succedent-role filter is.
 */
def gex_r_check(seq : Seq) : (Xov, List[Expr]) = {
  val formula_list = seq.suc
  if (formula_list.isEmpty)
    throw fail
  val formula = formula_list.head
  if (!formula.exp)
    throw fail
  val aux = quantified_varp(formula)
  val universe = collect_from_seq(seq, aux.typ)
  // Same one-candidate shortcut as gall_l_check; larger universes are narrowed by is.
  if (!(universe.length - 1 > 0)) (aux, universe) else
  (aux, is(formula.fma, aux, List(), flatten(seq), universe))
}

}
