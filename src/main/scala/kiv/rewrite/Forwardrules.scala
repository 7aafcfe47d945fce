/*
 * Keeps forward rules in two immutable maps keyed by the trigger's operator: one for triggers in
 * the antecedent, one for triggers in the succedent. Every change returns a new Forwardrules value
 * rather than altering this one. A rule sequent is split into a trigger premise, side conditions
 * and a result. The shape of the trigger decides which map and which insert or delete helper is
 * used, and equation triggers are stored in both orientations. gen_forwardrules runs all deletions
 * before all additions.
 */
package kiv.rewrite

import kiv.expr.{Ap, Expr, Op, PExpr}
import kiv.printer.{Prepenv, Prepobj}
import kiv.printer.Prettyprint.lformat
import kiv.proof.Seq
import kiv.signature.GlobalSig
import kiv.simplifier.{Csimpforward, Csimprule, Forwardsimpl}
import kiv.util.Basicfuns.{fail, orl, print_error_anyfail}
import kiv.util.KivType
import kiv.util.Primitive.detdifference

import scala.collection.immutable.Map

// Forward rules, indexed by their predicate or equation symbol,
// separately for antecedent and succedent.
case class Forwardrules(fpredant : Map[kiv.expr.Op,Cont],
                        fpredsuc : Map[kiv.expr.Op,Cont]) extends KivType {

  def forwardrulesp = true 
  def dlforwardrulesp = true 

  // installs generated methods for this rewrite data structure.
  def maybe_install_forward_functions() = { InstallCode.maybe_install_forward_functions(this); true }

  import MtermFct._

  /**
   * Prints only a fixed banner, never the stored rules.
   */
  override def prep(container:Any, pos:Int,pe:Prepenv) : Prepobj = {
    pe.prep_rawstring("** SOME FORWARD RULES **", pos)
  }

  // an equation is inserted in both orientations
  def insert_fw_eqant(eqfma:Expr,predsim:Forwardsimpl,afcts:List[kiv.expr.Op]) =
    // When eqfma.app holds, the swapped b = a is inserted into fpredant first, and a = b is then
    // inserted into that result; otherwise a single insertion happens.
    Forwardrules(insertpred(false,eqfma,predsim,
                            if(eqfma.app) insertpred(false,new Ap(eqfma.fct,List(eqfma.term2,eqfma.term1)),predsim,fpredant,afcts)
                            else fpredant,
                            afcts),
                 fpredsuc)
  /**
   * Same two-orientation scheme, but applied to fpredsuc; fpredant is carried over untouched.
   */
  def insert_fw_eqsuc(eqfma:Expr,predsim:Forwardsimpl,afcts:List[kiv.expr.Op]) =
    Forwardrules(fpredant,
                 insertpred(false,eqfma,predsim,
                            if(eqfma.app) insertpred(false,new Ap(eqfma.fct,List(eqfma.term2,eqfma.term1)),predsim,fpredsuc,afcts)
                            else fpredsuc,
                            afcts))
  def insert_fw_predant(predfma:Expr,predsim:Forwardsimpl,afcts:List[kiv.expr.Op]) =
    Forwardrules(insertpred(false,predfma,predsim,fpredant,afcts),fpredsuc)
  def insert_fw_predsuc(predfma:Expr,predsim:Forwardsimpl,afcts:List[kiv.expr.Op]) =
    Forwardrules(fpredant,insertpred(false,predfma,predsim,fpredsuc,afcts))

  def delete_fw_eqant(eqfma:Expr,csimpru:Csimprule,afcts:List[kiv.expr.Op]) =
    // Mirrors insert_fw_eqant, so it removes both orientations that the insertion added.
    Forwardrules(deletepred(eqfma,csimpru,
                            if(eqfma.app) deletepred(new Ap(eqfma.fct,List(eqfma.term2,eqfma.term1)),csimpru,fpredant,afcts)
                            else fpredant,
                            afcts),
                 fpredsuc)
  def delete_fw_eqsuc(eqfma:Expr,csimpru:Csimprule,afcts:List[kiv.expr.Op]) =
    Forwardrules(fpredant,
                 deletepred(eqfma,csimpru,
                            if(eqfma.app) deletepred(new Ap(eqfma.fct,List(eqfma.term2,eqfma.term1)),csimpru,fpredsuc,afcts)
                            else fpredsuc,
                            afcts))
  def delete_fw_predant(predfma:Expr,csimpru:Csimprule,afcts:List[kiv.expr.Op]) =
    Forwardrules(deletepred(predfma,csimpru,fpredant,afcts),fpredsuc)
  def delete_fw_predsuc(predfma:Expr,csimpru:Csimprule,afcts:List[kiv.expr.Op]) =
    Forwardrules(fpredant,deletepred(predfma,csimpru,fpredsuc,afcts))

  // The premises and the result of a forward rule: of Γ ⊦ ψ the formulas of Γ and ψ (false if the
  // succedent is empty), of ⊦ φ → ψ the conjuncts of φ and ψ.
  private def fw_premises(seq:Seq) : List[Expr] =
    // When there is no antecedent, seq.suc.head must exist and act as the implication whose first
    // formula is split.
    if(seq.ant.nonEmpty) seq.ant else seq.suc.head.fma1.split_conjunction
  private def fw_result(seq:Seq) : Expr =
    if(seq.ant.nonEmpty) seq.suc.headOption.getOrElse(GlobalSig.false_op) else seq.suc.head.fma2

  def insert_forward_rule(seq:Seq,afcts:List[kiv.expr.Op],cfcts:List[kiv.expr.Op]) = orl({
      // The first premise is the trigger, the others are side conditions.
      val phi0s = fw_premises(seq)
      // phi0s must be nonempty here, since head is taken without a check.
      val (phi,phis) = (phi0s.head,phi0s.tail)
      val psi = fw_result(seq)
      val predli = phis filter (_.predp)
      val eqli = phis filter (_.equp)
      // These are the side conditions that are neither predicates nor equations, with their outer
      // formula removed through .fma.
      val negli = detdifference(detdifference(phis,predli),eqli) map (_.fma)
      val negpredli = negli filter (_.predp)
      val negeqli = negli filter (_.equp)
      val rest = detdifference(detdifference(negli,negpredli),negeqli)
      // Any other side condition, for example a disjunction, calls fail(); orl is given this as
      // its alternative, so the rules come back unchanged.
      if(! rest.isEmpty) fail () 
      val phisConds = new SideConds(eqli,predli,negeqli,negpredli)
      val predsim=new Forwardsimpl(phisConds,List(), psi, List(), List(), List(), new Csimpforward(seq))
      // The trigger picks the target map: a plain predicate or equation goes to the antecedent
      // map, a negated one to the succedent map under its inner formula.
      if(phi.eqp) insert_fw_eqant(phi,predsim,afcts)
      else if(phi.predp) insert_fw_predant(phi,predsim,afcts)
      else if(phi.negp)
	if(phi.fma.predp) insert_fw_predsuc(phi.fma,predsim,afcts)
	else if(phi.fma.eqp) insert_fw_eqsuc(phi.fma,predsim,afcts)
	else fail ()
      else fail ()}, this)

  // Only the trigger's shape is checked here, not the side conditions; an illegal trigger is
  // reported through print_error_anyfail instead of being skipped silently.
  def del_forward_rule(seq:Seq,afcts:List[kiv.expr.Op],cfcts:List[kiv.expr.Op]) = {
    val csimpru = new Csimpforward(seq)
    val phi = fw_premises(seq).head
    (if(phi.negp) phi.fma else phi,csimpru,this,afcts)
    if(phi.eqp)
      delete_fw_eqant(phi,csimpru,afcts)
    else if(phi.predp)
      delete_fw_predant(phi,csimpru,afcts)
    else if(! phi.negp)
      print_error_anyfail(lformat("Cannot delete illegal forward rule ~%~%~A~%",seq))
    else if(phi.fma.predp)
      delete_fw_predsuc(phi.fma,csimpru,afcts)
    else if(phi.fma.eqp)
      delete_fw_eqsuc(phi.fma,csimpru,afcts)
    else print_error_anyfail(lformat("Cannot delete illegal forward rule ~%~%~A~%",seq))
  }

  def add_forward_rules(fwseqs:List[Seq],afcts:List[kiv.expr.Op],cfcts:List[kiv.expr.Op]) =
    // Each sequent is inserted into the result of the previous one, so the changes accumulate from
    // left to right.
    fwseqs.foldLeft (this) ((fwrules, fwseq) => fwrules.insert_forward_rule(fwseq, afcts, cfcts))

  def del_forward_rules(fwseqs:List[Seq],afcts:List[kiv.expr.Op],cfcts:List[kiv.expr.Op]) =
    // Deletions accumulate in the same left-to-right fold over the current rules.
    fwseqs.foldLeft (this) ((fwrules, fwseq) => fwrules.del_forward_rule(fwseq, afcts, cfcts))
  
  def gen_forwardrules(toaddlems:List[Seq],todellems:List[Seq],afcts:List[kiv.expr.Op],cfcts:List[kiv.expr.Op]) =
    // Since deletion runs first, a sequent found in both lists ends up installed.
    del_forward_rules(todellems, afcts, cfcts).add_forward_rules(toaddlems, afcts, cfcts)
}

object Forwardrules {
  /**
   * Empty starting point with no rules in either map.
   */
  val null_forwardrules = Forwardrules(Map(), Map())
}
