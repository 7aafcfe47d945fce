/*
 * Helper routines for the AC-equality checks in the Expr, PExpr and Prog comparisons. They match
 * flattened argument or program lists in any order, try two arguments in both orders, and compare
 * quantifier bodies after giving both sides the same new bound variables. Each tentative match
 * first saves the Acmatch used-rule state and restores it if the match fails, so rules tried
 * during a failed match are discarded. The swapeqs flag starts true and lets equations match with
 * their sides swapped.
 */
package kiv.expr

import kiv.util._
import scala.annotation.tailrec
import kiv.simplifier._
import kiv.signature._

object EqualmodAC {
  private val swapeqs = new KIVDynamicVariable(true)
  def swapeqsp = swapeqs.value
  /**
   * Runs code with equation swapping switched off; afterwards the flag is true again, whether code
   * returned normally or threw.
   */
  def without_swapeqs[A](code : => A) : A = {
    swapeqs.value = false
    try {
      code
    } finally {
      swapeqs.value = true
    }
  }

  // every program of progs1 must be ac-equal to a different program of progs2, in any order
  @tailrec
  def eqlmod_ac_pexprs(progs1 : List[PExpr], progs2 : List[PExpr]) : Boolean = {
    // Both lists must run out together; e.g. [a, b] against [b, a]: a matches at index 1 and is
    // removed once, leaving [b], then b matches that b.
    if (progs1.isEmpty) progs2.isEmpty
    else {
      val carprogs1 = progs1.head
      val pos = progs2.indexWhere(prog2 => {
        val (saved_ur, saved_un) = Acmatch.get_acmatch_usedrules
        val res = carprogs1.eql_mod_ac(prog2)
        // a failed attempt must not leave its used rules behind
        if (!res) Acmatch.init_acmatch(saved_ur, saved_un)
        res
      }) + 1
      if (pos == 0) false
      else eqlmod_ac_pexprs(progs1.tail, Primitive.remove_equal_once(progs2(pos - 1), progs2))
    }
  }

  def eqlmod_ac_quant(pvl : List[Xov], pfma : Expr, cvl : List[Xov], cfma : Expr) : Boolean = {
    if (Primitive.Forall2((x : Xov, y : Xov) => x.typ eq y.typ, pvl, cvl)) {
      // Keeps only the positions whose bound variables differ; identical variables need no
      // renaming.
      val (pdiffs, cdiffs) = ListFct.Filter2((x : Xov, y : Xov) => x ne y, pvl, cvl)
      if (pdiffs.isEmpty) pfma eql_mod_ac cfma
      else {
        val pats = Primitive.detunion_eq(Primitive.detdifference_eq(pfma.vars, pvl),
                                         Primitive.detdifference_eq(cfma.vars, cvl))
        val forbs = Primitive.detunion_eq(pfma.vars, cfma.vars)
        // Both bodies get the same new variables at the differing positions, so All x. p(x)
        // against All y. p(y) reduces to comparing two identical renamed bodies.
        val new_vl = DefNewSig.new_xov_list(pdiffs, pats, forbs, true)
        val new_pfma = pfma.repl(pdiffs, new_vl, true)
        val new_cfma = cfma.repl(cdiffs, new_vl, true)
        new_pfma eql_mod_ac new_cfma
      }
    } else false
  }

  @tailrec
  def eqlmod_ac_acap(objs : List[Expr], terms : List[Expr], assoc : Csimprule, comm : Csimprule) : Boolean = {
    // The caller checked equal lengths and each step removes one term, so no terms remain here;
    // this match needed both associativity and commutativity, so both rules are recorded.
    if (objs.isEmpty) {
      Acmatch.adjoinusedrule(assoc)
      Acmatch.adjoinusedrule(comm)
      true
    } else Destrfuns.delete_if_once((subter : Expr) => {
        val (saved_ur, saved_un) = Acmatch.get_acmatch_usedrules
        val res = objs.head.eql_mod_ac(subter)
        if (!res) Acmatch.init_acmatch(saved_ur, saved_un)
        res
      }, terms) match {
      case None => false
      case Some(restterms) => eqlmod_ac_acap(objs.tail, restterms, assoc, comm)
    }
  }

  def eqlmod_ac_cap(o1 : Expr, o2 : Expr, t1 : Expr, t2 : Expr, commp : Option[Csimprule]) : Boolean = {
    val (saved_ur, saved_un) = Acmatch.get_acmatch_usedrules
    if (o1.eql_mod_ac(t1) && o2.eql_mod_ac(t2)) true
    else {
      // retry with swapped arguments
      Acmatch.init_acmatch(saved_ur, saved_un)
      if (o1.eql_mod_ac(t2) && o2.eql_mod_ac(t1)) {
        // Only the swapped order needs commutativity; for equations commp is None and nothing is
        // recorded.
        if (commp.isDefined) Acmatch.adjoinusedrule(commp.get)
        true
      } else false
    }
  }

}
