/*
 * Binder node binding a variable list over a body expression, with morphism and mapping support
 * mixed in; Binder returns this when both arguments are the identical objects, and equality uses
 * list_equals_eq on variables and == on bodies.
 */
package kiv.expr

import kiv.printer.Prepenv
import kiv.spec.{ApplyMappingLambda, ApplyMorphismLambda}
import kiv.util.Primitive

@SerialVersionUID(123)
case class Lambda(override val vl:List[Xov], override val lambdaexpr:Expr) extends Binder
                                                                       with ApplyMorphismLambda with ApplyMappingLambda {
  def Binder(rvl:List[Xov], rbody:Expr): Binder = if((rvl eq vl) && (rbody eq lambdaexpr)) this else Lambda(rvl, rbody)
  def Binder_noeqcheck(rvl:List[Xov], rbody:Expr): Binder = Lambda(rvl, rbody)
  def body = lambdaexpr
  override def lambdap = true  
  override def equals(o:Any) =
   if (!o.isInstanceOf[Lambda]) false else {
     val l=o.asInstanceOf[Lambda]
     Primitive.list_equals_eq(l.vl,vl) && l.lambdaexpr==lambdaexpr
   }
  override def prep(container:Any, pos:Int, pe:Prepenv) = pe.prep_lambda(container, pos, this)
  /**
   * Computed once, on first use, by Type.mkfuntype from the variables' types and the body's type.
   */
  override lazy val typ = Type.mkfuntype(vl map (_.typ), lambdaexpr.typ)
}
