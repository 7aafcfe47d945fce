/*
 * Turns sequents and formulas into lists of literals that the instantiation searches match
 * against. clausify_antsuc and clausify_suc walk the antecedent and then the succedent, and build
 * a disjunctive normal form of "antecedent holds and succedent fails": each inner list is a
 * conjunction of literals, and the outer list holds the alternatives. fma_to_clfmas and
 * negfma_to_clfmas instead flatten one formula into a single list of literal/flag pairs. Both
 * families split connectives only up to nesting level 2 and keep deeper ones whole. Comparisons on
 * nat and int go through natint_normalize or natint_negate.
 */
package kiv.instantiation

import kiv.expr._
import kiv.expr.Exprfuns.mkneg
import kiv.expr.ExprConstrs.mkap
import kiv.expr.FormulaPattern.Neg
import kiv.util.ListFct.assocsnd
import kiv.util.Basicfuns.orl
import kiv.util.Primitive
import kiv.signature.GlobalSig.{int_less_op, int_lesseq_op, nat_less_op, nat_lesseq_op}
import kiv.gui.DialogFct

object Substitutions {
  /**
   * A comparison whose operator has a partner in the nat/int (<=, <) pairs becomes the negated
   * partner applied to the swapped arguments. Either direction keeps the meaning: x < y agrees
   * with not (y <= x), and x <= y with not (y < x). If the lookup finds no partner, orl returns
   * phi unchanged.
   */
  def natint_normalize(phi: Expr): Expr =
    if (phi.app)
      orl({val newprd = assocsnd(phi.fct, List(nat_leq_ls_pair, int_leq_ls_pair))
           mkneg(mkap(newprd,List(phi.termlist(1),phi.termlist.head)))},
          phi)
    else phi

  /**
   * Negates phi. A negation is stripped and its body normalized. A paired comparison becomes the
   * partner operator on the swapped arguments with no outer negation, so not (x < y) is y <= x.
   * Anything else is wrapped with mkneg.
   */
  def natint_negate(phi: Expr): Expr =
    if (phi.negp) natint_normalize(phi.fma)
    else if (phi.app)
      orl({val newprd = assocsnd(phi.fct, List(nat_leq_ls_pair, int_leq_ls_pair))
           mkap(newprd,List(phi.termlist(1), phi.termlist.head))},
          mkneg(phi))
    else mkneg(phi)

  def negate_cl(cl:List[Expr]) : List[Expr] = cl map (_.negate)
  def negate_clauses(cls:List[List[Expr]]) : List[List[Expr]] = cls map negate_cl

  /**
   * Concatenates every clause of lili1 with every clause of lili2, in lili1's order. For example,
   * [[a],[b]] with [[c],[d]] gives [[a,c],[a,d],[b,c],[b,d]]. An empty input gives an empty
   * result.
   */
  def mapappend[A](lili1 : List[List[A]], lili2 : List[List[A]]) : List[ List[A] ]=
    Primitive.FlatMap((li1: List[A]) => lili2.map(li2 => li1:::li2), lili1)

  // a simple syntactic test
  def isaxiom(gamma:List[Expr]) : Boolean = {
    // True when some formula occurs both plain and negated, as in [p, not p, q].
    val (negs,nonnegs) = gamma.partition( x=> x.negp )
    nonnegs.exists( x=> negs contains Neg(x) )
  }

  val nat_leq_ls_pair = (nat_lesseq_op, nat_less_op)
  val int_leq_ls_pair = (int_lesseq_op, int_less_op)
  /**
   * While this is true, every branch guarded by !considerEquivalencesAsEquations is skipped, and
   * equivalences stay single literals.
   */
  val considerEquivalencesAsEquations = true

  val maxsplits = 6

  // case splits are done only up to maxsplits per call and up to nesting level 2
  def clausify_antsuc(antli:List[Expr], sucli: List[Expr], level : Int, splitctr : Int) : List[List[Expr]] =
   if(antli.isEmpty) clausify_suc(sucli, level, splitctr)
   else {
    val phi = antli.head
    DialogFct.checkInterrupted()
    if (phi.truep) clausify_antsuc(antli.tail, sucli, level, splitctr)
    else if (phi.falsep) Nil
    else if (phi.negp) clausify_antsuc(antli.tail, phi.fma::sucli, level, splitctr)
    else if (phi.conp) clausify_antsuc(phi.fma1::phi.fma2::antli.tail, sucli, level, splitctr)
    else if (phi.impp && splitctr < maxsplits) {
     val phiprems =
        if (level<2) clausify_antsuc(Nil, List(phi.fma1), level+1, 0) :::
                     clausify_antsuc(List(phi.fma2), Nil, level+1, 0)
        else List(List(phi))
     // Each alternative of phi is joined with each alternative of the rest, so a two-way split
     // doubles the clause count. Nested calls restart splitctr at 0 but raise level.
     mapappend(phiprems, clausify_antsuc(antli.tail, sucli, level, splitctr + 1))
    }
    else if (phi.disp && splitctr < maxsplits) {
     val phiprems =
        if (level<2) Primitive.FlatMap((psi: Expr) => clausify_antsuc(List(psi),Nil,level+1,0), phi.split_disjunction)
        else List(List(phi))
     mapappend(phiprems, clausify_antsuc(antli.tail, sucli, level, splitctr + 1))
    }
    else if (phi.equivp && splitctr < maxsplits) {
     val phiprems =
        if (level<2) clausify_antsuc(List(phi.fma1,phi.fma2), Nil, level+1, 0) :::
                     clausify_suc(List(phi.fma1,phi.fma2), level+1, 0)
        else List(List(phi))
     mapappend(phiprems, clausify_antsuc(antli.tail, sucli, level, splitctr + 1))
    }
    else if (phi.itep && splitctr < maxsplits) {
     val phiprems =
        // if a then b else c gives two alternatives: "a and b hold", and "c holds while a fails".
        if (level<2) clausify_antsuc(List(phi.fma1,phi.fma2), Nil, level+1, 0) :::
                     clausify_antsuc(List(phi.fma3), List(phi.fma1), level+1, 0)
        else List(List(phi))
     mapappend(phiprems, clausify_antsuc(antli.tail, sucli, level, splitctr + 1))
    }
    else {
       // Atoms join every alternative of the rest. For example, antli [p, q | r] with an empty
       // succedent gives [[p,q],[p,r]].
       val normphi = natint_normalize(phi)
       val res0 = clausify_antsuc(antli.tail, sucli, level, splitctr)
       for (pr<-res0) yield normphi::pr
    }
   }
  def clausify_suc(sucli:List[Expr], level: Int, splitctr : Int) : List[List[Expr]] =
   // Succedent formulas enter clauses negated. false adds nothing, and true cannot fail, so Nil is
   // returned. A disjunction puts both parts into the same clause, while a conjunction splits into
   // one alternative per conjunct.
   if (sucli.isEmpty) List(Nil)
   else {
    val phi = sucli.head
    DialogFct.checkInterrupted()
    if (phi.falsep) clausify_suc(sucli.tail, level, splitctr)
    else if (phi.truep) Nil
    else if (phi.negp) clausify_antsuc(List(phi.fma), sucli.tail, level, splitctr)
    else if (phi.disp) clausify_suc(phi.fma1::phi.fma2::sucli.tail, level, splitctr)
    else if (phi.impp) clausify_antsuc(List(phi.fma1), (phi.fma2)::sucli.tail, level, splitctr)
    else if (phi.conp && splitctr < maxsplits) {
     val phiprems =
        if (level<2) Primitive.FlatMap((psi: Expr) => clausify_suc(List(psi), level+1, 0), phi.split_conjunction)
        else List(List(mkneg(phi)))
     mapappend(phiprems, clausify_suc(sucli.tail, level, splitctr + 1))
    }
    else if (phi.equivp && !considerEquivalencesAsEquations && splitctr < maxsplits) {
     val phiprems =
        if (level<2) clausify_antsuc(List(phi.fma1), List(phi.fma2), level+1, 0) :::
                     clausify_antsuc(List(phi.fma2), List(phi.fma1), level+1, 0)
        else List(List(mkneg(phi)))
     mapappend(phiprems, clausify_suc(sucli.tail, level, splitctr + 1))
    }
    else if (phi.itep && splitctr < maxsplits) {
     val phiprems =
        if (level<2) clausify_antsuc(List(phi.fma1), List(phi.fma2), level+1, 0) :::
                     clausify_suc(List(phi.fma1,phi.fma3), level+1, 0)
        else List(List(mkneg(phi)))
     mapappend(phiprems, clausify_suc(sucli.tail, level, splitctr + 1))
    }
    else {
       val res0 = clausify_suc(sucli.tail, level, splitctr)
       for (pr<-res0) yield natint_negate(phi)::pr
    }
   }

  /**
   * Collects a succedent formula's literals, with atoms negated by natint_negate. The flag is true
   * only at level 0, which only negation, disjunction and implication keep. Conjunction and
   * if-then-else raise the level and are kept whole with flag false past the limit. Both sides of
   * a split land in one flat list.
   */
  def fma_to_clfmas(phi: Expr, level : Int) : List[(Expr,Boolean)] = {
    DialogFct.checkInterrupted()
    if (phi.negp) negfma_to_clfmas(phi.fma, level)
    else if (phi.disp) fma_to_clfmas(phi.fma1,level):::fma_to_clfmas(phi.fma2, level)
    else if (phi.impp) negfma_to_clfmas(phi.fma1,level):::fma_to_clfmas(phi.fma2,level)
    else if (phi.conp) {
      if (level<2) fma_to_clfmas(phi.fma1,level+1):::fma_to_clfmas(phi.fma2,level+1)
      else List((natint_negate(phi),false))
    }
    else if (phi.equivp) {
      if (level<2 && !considerEquivalencesAsEquations)
        fma_to_clfmas(phi.fma1,level+1):::fma_to_clfmas(phi.fma2,level+1):::
        negfma_to_clfmas(phi.fma1,level+1):::negfma_to_clfmas(phi.fma2,level+1)
      else List((natint_negate(phi),level==0))
    }
    else if (phi.itep) {
      if (level<2)
        fma_to_clfmas(phi.fma1,level+1):::negfma_to_clfmas(phi.fma1,level+1):::
        fma_to_clfmas(phi.fma2,level+1):::fma_to_clfmas(phi.fma3,level+1)
      else List((natint_negate(phi),false))
    }
    else List((natint_negate(phi), level==0))
  }

  /**
   * Mirrors fma_to_clfmas for antecedent formulas. Atoms are normalized, not negated, and
   * conjunction keeps the level. Implication, disjunction and if-then-else raise it, and past the
   * limit they are kept unnormalized with flag false.
   */
  def negfma_to_clfmas(phi: Expr, level : Int) : List[(Expr,Boolean)] = {
    DialogFct.checkInterrupted()
    if (phi.negp) fma_to_clfmas(phi.fma, level)
    else if (phi.conp) negfma_to_clfmas(phi.fma1,level):::negfma_to_clfmas(phi.fma2,level)
    else if (phi.impp)
      if (level<2) fma_to_clfmas(phi.fma1,level+1):::negfma_to_clfmas(phi.fma2,level+1)
      else List((phi,false))
    else if (phi.disp)
      if (level<2) negfma_to_clfmas(phi.fma1,level+1):::negfma_to_clfmas(phi.fma2,level+1)
      else List((phi,false))
    else if (phi.equivp) {
      if (level<2 && !considerEquivalencesAsEquations)
        fma_to_clfmas(phi.fma1,level+1):::fma_to_clfmas(phi.fma2,level+1):::
        negfma_to_clfmas(phi.fma1,level+1):::negfma_to_clfmas(phi.fma2,level+1)
      else List((phi,level==0))
    }
    else if (phi.itep)
      if (level<2)
        fma_to_clfmas(phi.fma1,level+1):::negfma_to_clfmas(phi.fma1,level+1):::
        negfma_to_clfmas(phi.fma2,level+1):::negfma_to_clfmas(phi.fma3,level+1)
      else List((phi,false))
    else List((natint_normalize(phi), level==0))
  }
}
