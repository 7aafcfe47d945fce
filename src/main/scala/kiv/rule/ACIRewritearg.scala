/*
 * Holds the arguments of one ACI rewrite step as an immutable case class, which marks itself as a
 * rewrite argument and turns into a lemma application argument.
 */
package kiv.rule

import kiv.expr.Expr
import kiv.instantiation.Instlist
import kiv.printer.{Prepobj, Prepenv}
import kiv.proof.Seq
import kiv.simplifier.Csimprule
import scala.collection.immutable


case class ACIRewritearg(override val rewriteoptspecinst: Option[(String, String)], override val rewritelemmaname: String, override val rewriteseq: Seq,
                          override val rewriteinst: Instlist, override val rewriteinstlhs: Expr, override val rewriterestlhs: Option[Expr],
                          override val rewritesimps: List[Csimprule], override val rewriterotatep: Boolean, override val rewritepathsplus: (List[List[Int]], Boolean)) extends Rulearg {
  /**
   * Keeps only the spec instance, lemma name, sequent and instantiation, and fixes the last
   * argument to false; the left sides, simplifier rules, rotation flag and paths are dropped.
   */
  override def toApplyLemmaarg: ApplyLemmaarg = new ApplyLemmaarg(rewriteoptspecinst, rewritelemmaname, rewriteseq, rewriteinst, false)
  override def acirewriteargp = true
  override def anyrewriteargp = true
  override def prep(container:Any, pos:Int, pe:Prepenv):Prepobj = pe.prep_acirewritearg(container, pos, this)
  /**
   * Both setters return a new copy and leave the receiver unchanged.
   */
  override def setRewriteinst (il : Instlist) : ACIRewritearg = copy(rewriteinst = il)
  override def setRewritepathsplus(pplus : (immutable.List[immutable.List[Int]], Boolean)) : ACIRewritearg = copy(rewritepathsplus = pplus)
  /**
   * Always Some here, packing the three fields together.
   */
  override def optinstlhsrestlhssimps: Option[(Expr, Option[Expr], List[Csimprule])] = Some((rewriteinstlhs, rewriterestlhs, rewritesimps))
}
