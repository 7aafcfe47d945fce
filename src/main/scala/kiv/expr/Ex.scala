/*
 * Boolean Quantifier node over a variable list and body; Binder delegates to Quantifier, which
 * returns this when both arguments are the identical objects, while the noeqcheck versions always
 * build a new Ex.
 */
package kiv.expr

import kiv.printer.Prepenv
import kiv.signature.GlobalSig
import kiv.util.Primitive

@SerialVersionUID(123)
case class Ex(override val vl:List[Xov], override val fma:Expr) extends Quantifier {
  def Binder(rvl:List[Xov], rbody:Expr): Binder = Quantifier(rvl, rbody)
  def Binder_noeqcheck(rvl:List[Xov], rbody:Expr): Binder = Ex(rvl, rbody)
  def Quantifier(rvl:List[Xov], rbody:Expr): Quantifier = if((rvl eq vl) && (rbody eq fma)) this else Ex(rvl, rbody)
  def Quantifier_noeqcheck(rvl:List[Xov], rbody:Expr): Quantifier = Ex(rvl, rbody)
  def body = fma
  override def exp = true
  /**
   * Equal to another Ex when Primitive.list_equals_eq accepts the variable lists and the bodies
   * are equal by ==.
   */
  override def equals(o:Any) =
   if (!o.isInstanceOf[Ex]) false else {
     val e=o.asInstanceOf[Ex]
     Primitive.list_equals_eq(e.vl,vl) && e.fma==fma
   }
  override def prep(container:Any, pos:Int, pe:Prepenv) = pe.prep_ex(container, pos, this)
  override def typ = GlobalSig.bool_type
}
