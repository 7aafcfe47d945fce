/*
 * Rule argument for rewriting with a lemma, holding its reference, sequent, instantiation, a
 * rotate flag and path lists with a flag; it converts to a plain lemma-application argument.
 */
package kiv.rule

import kiv.printer.{Prepobj, Prepenv}
import kiv.proof.Seq
import kiv.instantiation.Instlist
import kiv.simplifier.Csimprule
import kiv.expr.Expr

case class Rewritearg(override val rewriteoptspecinst : Option[(String,String)],
           override val rewritelemmaname : String,
           override val rewriteseq : Seq,
           override val rewriteinst : Instlist,
           override val rewriterotatep : Boolean,
           override val rewritepathsplus : (List[List[Int]], Boolean)) extends Rulearg {
  /**
   * Keeps lemma reference, sequent and instantiation, but drops rotate flag and paths, passing
   * false as the last field.
   */
  override def toApplyLemmaarg: ApplyLemmaarg =
    ApplyLemmaarg(rewriteoptspecinst, rewritelemmaname, rewriteseq, rewriteinst, false)
  override def rewriteargp = true
  override def anyrewriteargp = true

  override def prep(container: Any, pos: Int, pe: Prepenv): Prepobj = pe.prep_rewritearg(container, pos, this)
  /**
   * Setters return changed copies, leaving this instance untouched.
   */
  override def setRewriteinst(il : Instlist): Rewritearg = copy(rewriteinst = il)
  override def setRewritepathsplus(pplus : (List[List[Int]], Boolean)): Rewritearg = copy(rewritepathsplus = pplus)
  /**
   * Always None for this argument kind.
   */
  override def optinstlhsrestlhssimps: Option[(Expr, Option[Expr], List[Csimprule])] = None
}
