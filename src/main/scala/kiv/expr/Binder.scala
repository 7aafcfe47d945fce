package kiv.expr

/**
 * Expressions that bind the variables vl in their body: lambda and the quantifiers.
 */
abstract class Binder extends Expr {
  override def vl: List[Xov]
  def body: Expr
  /** Rebuilds this kind of binder; returns this when both parts are the identical objects. */
  def Binder(rvl: List[Xov], rbody: Expr): Binder
  def Binder_noeqcheck(rvl: List[Xov], rbody: Expr): Binder
  override def binderp = true
}
