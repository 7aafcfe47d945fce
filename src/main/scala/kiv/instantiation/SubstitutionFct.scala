package kiv.instantiation

import kiv.expr.{Expr, Xov}

/**
 * Functions on substitutions.
 */
object SubstitutionFct {

  /**
   * The terms for vars in the order of vars; a variable without a term stands for itself.
   */
  def get_ordered_terms(vars: List[Xov], substl: Substlist): List[Expr] =
    vars.map { v =>
      val pos = substl.suvarlist.indexOf(v)
      if (pos < 0) v else substl.sutermlist(pos)
    }

  /**
   * The substitution with the variables of vars first, in the order of vars, followed by its other
   * variables in their order.
   */
  def sort_substlist(substl: Substlist, vars: List[Xov]): Substlist = {
    val pairs = substl.suvarlist.zip(substl.sutermlist)
    val (invars, rest) = pairs.partition(p => vars.contains(p._1))
    val sorted = vars.flatMap(v => invars.find(_._1 == v).toList) ::: rest
    Substlist(sorted.map(_._1), sorted.map(_._2))
  }

  /**
   * The substitution without the variables of vars.
   */
  def substlist_remove(substl: Substlist, vars: List[Xov]): Substlist = {
    val pairs = substl.suvarlist.zip(substl.sutermlist).filterNot(p => vars.contains(p._1))
    Substlist(pairs.map(_._1), pairs.map(_._2))
  }

  /**
   * The instantiation without the variables of vars (the type substitution is kept).
   */
  def instlist_remove(inst: Instlist, vars: List[Xov]): Instlist = Instlist(inst.subst -- vars, inst.tysubst)
}
