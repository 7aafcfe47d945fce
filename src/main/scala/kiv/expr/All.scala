/*
 * Boolean Quantifier node over a variable list and body; Binder delegates to Quantifier, which
 * returns this when both arguments are the identical objects, while the noeqcheck versions always
 * build a new All.
 */
package kiv.expr

import kiv.printer.Prepenv
import kiv.signature.GlobalSig
import kiv.util.Primitive

@SerialVersionUID(123)
case class All(override val vl:List[Xov], override val fma:Expr) extends Quantifier {
  def body = fma; 
  def Binder(rvl:List[Xov], rbody:Expr): Binder = Quantifier(rvl, rbody)
  def Binder_noeqcheck(rvl:List[Xov], rbody:Expr): Binder = All(rvl, rbody)
  def Quantifier(rvl:List[Xov], rbody:Expr): Quantifier = if((rvl eq vl) && (rbody eq fma)) this else All(rvl, rbody)
  def Quantifier_noeqcheck(rvl:List[Xov], rbody:Expr): Quantifier = All(rvl, rbody)
  override def allp = true;
  /**
   * Equal to another All when Primitive.list_equals_eq accepts the two variable lists and the
   * bodies are equal by ==.
   */
  override def equals(o:Any) =
   if (!o.isInstanceOf[All]) false else {
     val a=o.asInstanceOf[All]
     Primitive.list_equals_eq(a.vl,vl) && a.fma==fma
   }
  override def prep(container:Any, pos:Int, pe:Prepenv) = pe.prep_all(container, pos, this)
  override def typ = GlobalSig.bool_type
}
