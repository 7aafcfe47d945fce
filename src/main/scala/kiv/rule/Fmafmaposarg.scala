/*
 * Rule argument pairing a formula with a formula position, which it prints by handing itself to
 * the Prepenv.
 */
package kiv.rule

import kiv.expr.Expr

case class Fmafmaposarg(override val thefma: Expr, override val thefmapos: Fmapos) extends Rulearg
{
  override def fmafmaposargp = true
  override def prep(container:Any, pos:Int,pe:kiv.printer.Prepenv) = pe.prep_fmafmaposarg(container, pos, this)
}
