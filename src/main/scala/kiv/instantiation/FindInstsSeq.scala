/*
 * Searches instantiations of vars for this sequent: the clauses are valued, the formulas to
 * compare are sorted and a search border is computed, then trivial instances seed the search over
 * the sorted formulas, and select_instances filters its results. find_instances is the entry
 * without a starting result.
 */
package kiv.instantiation

import kiv.expr._
import kiv.heuristic.Heutype
import kiv.kivstate.Options
import kiv.proof.Seq
import kiv.simplifier.Datasimpstuff
import kiv.util.Basicfuns.fail
import kiv.util.Primitive

/**
 * Instance search on a sequent: the counterpart of FindSubstitutionsSeq that computes Instres
 * (instantiations) instead of Substres.
 */
trait FindInstsSeq { this: Seq =>

  import FindInstsBasic.{make_valued_clauses, distinct_fmalists, calc_border}
  import Primitive.{detunion, mapremove}

  def find_instances_plus(vars: List[Xov], substclauses: (List[List[Expr]], Int),
                          tocompare: List[(Expr, Boolean)], opt_initial_instres: Option[Instres],
                          simpstuff: Datasimpstuff, options: Options,
                          easyrules: (List[Expr], List[(Expr, Boolean)]),
                          heuristictyp: Heutype, quantp: Boolean): List[Instres] = {
    val valuedclauses = make_valued_clauses(substclauses._1, heuristictyp)
    val sorted = distinct_fmalists(tocompare)
    val border = calc_border(valuedclauses, sorted.fsdias.isEmpty, heuristictyp, this, sorted, substclauses._2)
    val seqterms = detunion(terms_of_seq(false, false), free)
    // A variable gets a trivial term when exactly one term or free variable of the sequent has its
    // type: a flexible variable needs a flexible variable, any other variable a rigid term. E.g. x
    // of type nat with n as the only nat term gives (x, n).
    val triv_pairs = mapremove({ (v: Xov) =>
      val so = v.typ
      val seqts = seqterms.filter(_.typ eq so)
      if (seqts.length == 1 && (if (v.flexiblep) seqts.head.xovp && seqts.head.flexiblep else seqts.head.rigidplfmap))
        (v, seqts.head)
      else fail
    }, vars)

    val initinsts =
      // A given starting result replaces the trivial seed entirely.
      if (opt_initial_instres.isEmpty) {
        val instres = Instres(Nil, Instlist(triv_pairs.toMap, Map()), true, false)
        // With quantifiers, the empty instantiation is tried as well, so the search is not bound
        // to the trivial terms.
        if (quantp && triv_pairs.nonEmpty) List(instres, Instres(Nil, Instlist(Map(), Map()), true, false))
        else List(instres)
      } else List(opt_initial_instres.get)

    val res0 = sorted.find_instances_h(vars, valuedclauses, simpstuff, options, easyrules, border, heuristictyp, initinsts)
    sorted.select_instances(vars, res0, easyrules, simpstuff, options, border)
  }

  def find_instances(vars: List[Xov], substclauses: (List[List[Expr]], Int),
                     tocompare: List[(Expr, Boolean)], simpstuff: Datasimpstuff, options: Options,
                     easyrules: (List[Expr], List[(Expr, Boolean)]),
                     heuristictyp: Heutype, quantp: Boolean): List[Instres] =
    find_instances_plus(vars, substclauses, tocompare, None, simpstuff, options, easyrules, heuristictyp, quantp)
}
