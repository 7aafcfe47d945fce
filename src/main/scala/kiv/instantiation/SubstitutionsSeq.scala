/*
 * Prepares a sequent's clauses for the instantiation searches. Each find method picks the formula
 * to instantiate: a universal in the antecedent, an existential in the succedent, a lemma or an
 * induction hypothesis. It flattens the rest of the sequent with seq_to_clauses and turns that
 * formula's body into alternatives with simplifyandnegate. It then passes both, with the
 * variables, to find_substs, find_instances or their _plus forms. The substitution and instance
 * variants of each case prepare alike and differ only in the search called.
 */
package kiv.instantiation

import kiv.proof._
import kiv.proof.TreeConstrs.mkseq
import kiv.expr.{Expr, Xov}
import kiv.heuristic.{Heuclosingtype, Heutype}
import kiv.kivstate.Options
import kiv.simplifier.Datasimpstuff
import kiv.util.ListFct.remove_element
import kiv.util.Primitive
import kiv.instantiation.Substitutions._

trait SubstitutionsSeq { self : Seq =>
  /**
   * Starts at level 0 with no splits counted, so the whole sequent gets the full split budget.
   */
  def clausify: List[List[Expr]] = clausify_antsuc(ant, suc, 0, 0)
  def simplifyandnegate[A, B](simpstuff:A, options:B) =
    /* (List[List[Expr]], equivcount) */
   {val seqant = self.ant
    val seqsuc = self.suc
    // Both sums add calc_equiv over every formula, while the clause part of the pair is clausify's
    // result alone.
    val sucsum = seqsuc.foldLeft(0)( (sum,phi)=>sum + phi.calc_equiv)
    val antsum = seqant.foldLeft(0)( (sum,phi)=>sum + phi.calc_equiv)
    val phicl0 = this.clausify
    (phicl0,antsum+sucsum)}

  def seq_to_clauses : List[(Expr,Boolean)] =
    // Antecedent formulas go through negfma_to_clfmas and succedent ones through fma_to_clfmas,
    // both at level 0. Antecedent atoms therefore appear normalized and succedent atoms negated.
    Primitive.FlatMap((x: Expr) => negfma_to_clfmas(x,0), ant) ::: Primitive.FlatMap((x: Expr) => fma_to_clfmas(x,0), suc)

/* find_all_(left,ex_right,lemma)_(substitutions,instances):
   clausify the quantified formula or lemma and match its clauses
   against the clauses of the sequent.
*/
  def find_all_left_substitutions(pos:Int, allfma: Expr,
                   simpstuff:Datasimpstuff, options:Options,
                   easyrules : (List[Expr], List[(Expr,Boolean)]),
                   heuristictyp:Heutype) : List[Substres] =
   {
    // The sequent clauses leave out the formula at pos. Its body phi stands alone in the
    // succedent, so its clauses are the alternatives under which phi fails.
    val gamma = remove_element(pos, self.ant)
    val phi = allfma.fma
    val vars = allfma.vl
    val seqcls = mkseq(gamma, self.suc).seq_to_clauses
    val phiclauses = mkseq(Nil, List(phi)).simplifyandnegate(simpstuff, options)
    val phiclauses1 =
     // The closing heuristic drops clauses with more than five literals or with any quantified
     // literal, so a six-atom clause is filtered out. The equivalence count is kept.
     if(heuristictyp eq Heuclosingtype)
      (phiclauses._1.
        filterNot(cla=>cla.length > 5 || cla.exists(phi=>phi.allp || phi.exp)),phiclauses._2)
     else phiclauses
    find_substs(vars, phiclauses1, seqcls, simpstuff, options, easyrules, heuristictyp, true) }

  def find_all_left_instances(pos:Int, allfma: Expr,
                 simpstuff:Datasimpstuff, options:Options,
                 easyrules : (List[Expr], List[(Expr,Boolean)]),
                 heuristictyp:Heutype) : List[Instres] =
   {
    // Prepared as in find_all_left_substitutions, but searches for instances.
    val gamma = remove_element(pos, this.ant)
    val phi = allfma.fma
    val vars = allfma.vl
    val seqcls = mkseq(gamma, this.suc).seq_to_clauses
    val phiclauses = mkseq(Nil, List(phi)).simplifyandnegate(simpstuff, options)
    val phiclauses1 =
     if(heuristictyp eq Heuclosingtype)
      (phiclauses._1.
        filterNot(cla=>cla.length > 5 || cla.exists(phi=>phi.allp || phi.exp)),phiclauses._2)
     else phiclauses
    find_instances(vars, phiclauses1, seqcls, simpstuff, options, easyrules, heuristictyp, true) }

  def find_ex_right_substitutions(pos: Int, exfma : Expr,
                 simpstuff:Datasimpstuff, options:Options,
                 easyrules : (List[Expr], List[(Expr,Boolean)]),
                 heuristictyp:Heutype) : List[Substres] =
   {
    // The existential is removed from the succedent, and its body is clausified alone in the
    // antecedent, giving the alternatives under which the body holds.
    val delta = remove_element(pos, this.suc)
    val phi = exfma.fma
    val vars = exfma.vl
    val seqcls = mkseq(this.ant,delta).seq_to_clauses
    val phiclauses = mkseq(List(phi),Nil).simplifyandnegate(simpstuff,options)
    val phiclauses1 =
     if(heuristictyp eq Heuclosingtype)
      (phiclauses._1.
        filterNot(cla=>cla.length > 5 || cla.exists(phi=>phi.allp || phi.exp)),phiclauses._2)
     else phiclauses
    find_substs(vars, phiclauses1, seqcls, simpstuff, options, easyrules, heuristictyp, true) }

  def find_ex_right_instances(pos:Int, exfma: Expr,
                simpstuff:Datasimpstuff, options:Options,
                easyrules : (List[Expr], List[(Expr,Boolean)]),
                heuristictyp:Heutype) : List[Instres] =
   {
    val delta = remove_element(pos, this.suc)
    val phi = exfma.fma
    val vars = exfma.vl
    val seqcls = mkseq(this.ant,delta).seq_to_clauses
    val phiclauses = mkseq(List(phi),Nil).simplifyandnegate(simpstuff,options)
    val phiclauses1 =
     if(heuristictyp eq Heuclosingtype)
      (phiclauses._1.
        filterNot(cla=>cla.length > 5 || cla.exists(phi=>phi.allp || phi.exp)),phiclauses._2)
     else phiclauses
    find_instances(vars, phiclauses1, seqcls, simpstuff, options, easyrules, heuristictyp, true) }

  def find_lemma_substitutions(lemma:Seq, opt_initial_substres: Option[Substres],
                 simpstuff:Datasimpstuff, options:Options,
                 easyrules : (List[Expr], List[(Expr,Boolean)]),
                 heuristictyp:Heutype) : List[Substres] =
   {
    // All free variables of the lemma may be instantiated, and the current sequent is matched in
    // full. An earlier result may seed the search.
    val vars = lemma.free
    val seqcls = self.seq_to_clauses
    val lemmacls = lemma.simplifyandnegate(simpstuff, options)
    find_substs_plus(vars, lemmacls, seqcls, opt_initial_substres,
                     simpstuff, options, easyrules, heuristictyp, false) }

  def find_lemma_instances(lemma:Seq, opt_initial_instres: Option[Instres],
                simpstuff:Datasimpstuff, options:Options,
                easyrules : (List[Expr], List[(Expr,Boolean)]),
                heuristictyp:Heutype) : List[Instres] =
     {
    val vars = lemma.free
    val seqcls = self.seq_to_clauses
    val lemmacls = lemma.simplifyandnegate(simpstuff, options)
    find_instances_plus(vars, lemmacls, seqcls, opt_initial_instres,
                        simpstuff, options, easyrules, heuristictyp, false) }

  def find_static_lemma_substitutions(lemma:Seq,
                simpstuff:Datasimpstuff, options:Options,
                easyrules : (List[Expr], List[(Expr,Boolean)]),
                heuristictyp:Heutype) : List[Substres] =
      {
    // Flexible variables are excluded, so only the other free variables get instantiated, and no
    // initial result is passed.
    val vars = lemma.free.filterNot(x=>x.flexiblep)
    val seqcls = self.seq_to_clauses
    val lemmacls = lemma.simplifyandnegate(simpstuff, options)
    find_substs(vars, lemmacls, seqcls, simpstuff, options,
                easyrules, heuristictyp, false) }

  def find_static_lemma_instances(lemma:Seq,
               simpstuff:Datasimpstuff, options:Options,
               easyrules : (List[Expr], List[(Expr,Boolean)]),
               heuristictyp:Heutype) : List[Instres] =
{
    val vars = lemma.free.filterNot(x=>x.flexiblep)
    val seqcls = self.seq_to_clauses
    val lemmacls = lemma.simplifyandnegate(simpstuff, options)
    find_instances(vars, lemmacls, seqcls, simpstuff, options,
                   easyrules, heuristictyp, false) }

  def find_apply_induction_substitutions(pos:Int,simpstuff:Datasimpstuff, options:Options,
                                easyrules : (List[Expr], List[(Expr,Boolean)]),
                                heuristictyp:Heutype) : List[Substres] =
   {
    // pos counts from 1, since ant(pos-1) reads the hypothesis. One outer layer is stripped when
    // pallp holds, and the rest supplies the variables vl and the body fma.
    val ind_hyp0 = self.ant(pos-1)
    val ind_hyp = if(ind_hyp0.pallp) ind_hyp0.fma else ind_hyp0
    val hypfma = ind_hyp.fma
    val gamma = remove_element(pos, self.ant)
    val seqcls = mkseq(gamma, self.suc).seq_to_clauses
    val vars = ind_hyp.vl
    val hypclauses = mkseq(Nil, List(hypfma)).simplifyandnegate(simpstuff, options)
    find_substs(vars, hypclauses, seqcls, simpstuff, options, easyrules, heuristictyp, false) }

  def find_apply_vd_induction_substitutions(pos:Int, simpstuff:Datasimpstuff, options:Options,
                                   easyrules : (List[Expr], List[(Expr,Boolean)]),
                                   heuristictyp:Heutype, quanthypfma:Expr) :
                                  List[Substres] =
   {val ind_hyp = self.ant(pos-1)
    val gamma = remove_element(pos, self.ant)
    val seqcls = mkseq(gamma,self.suc).seq_to_clauses
    // Variables and body come from quanthypfma. A formula that is not universal gives no variables
    // and is clausified whole.
    val vars = if(quanthypfma.allp) quanthypfma.vl else Nil
    val body = if(quanthypfma.allp) quanthypfma.fma else quanthypfma
    val hypclauses = mkseq(Nil,List(body)).simplifyandnegate(simpstuff,options)
    find_substs(vars, hypclauses, seqcls, simpstuff, options, easyrules, heuristictyp, false) }

   def find_induction_substitutions(vars : List[Xov], phi : Expr, psi : Expr,
                       simpstuff:Datasimpstuff, options:Options,
                       easyrules : (List[Expr], List[(Expr,Boolean)]),
                       heuristictyp:Heutype) : List[Substres] = {
    // Nothing is removed from the current sequent. The sequent phi |- psi is clausified, giving
    // the alternatives where phi holds and psi fails.
    val seqcls = seq_to_clauses
    val hypclauses = mkseq(List(phi), List(psi)).simplifyandnegate(simpstuff,options)
    find_substs(vars, hypclauses, seqcls,simpstuff,options,easyrules, heuristictyp, false)}
}
