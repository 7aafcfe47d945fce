/*
 * Defines by equality at a type; morphisms and mappings transform only the type, giving one DefEq
 * per mapped type.
 */
package kiv.spec

import kiv.expr._
import kiv.printer.Prettyprint._

case class DefEq(ty: Type) extends AnyDefOp {
   override def defeqp = true
   def apply_morphism(morph: Morphism): AnyDefOp = DefEq(ty.apply_morphism(morph))
   def pprint = "=:"+xpp(ty)
   def apply_mapping(mapp: Mapping, genvars:List[Xov], actvars: List[Xov]): List[AnyDefOp] = {
     val maptys = ty.apply_mapping(mapp)
     maptys.map(DefEq(_))
   }
}
