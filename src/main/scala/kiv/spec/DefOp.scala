/*
 * Marks a definition of an operation and carries it through morphisms and mappings. An operation
 * is kept only where its image is an instance of an operation at that operation's own type.
 */
package kiv.spec

import kiv.expr._
import kiv.module._
import kiv.printer.Prettyprint._

import kiv.util.ScalaExtensions.ListExtensions

case class DefOp(op: NumOp) extends AnyDefOp {
   override def defopp = true
   /**
    * Only Op values are morphed; other NumOp kinds are returned unchanged.
    */
   def apply_morphism(morph: Morphism): AnyDefOp = if (!op.opp) this else
                                         DefOp(op.asInstanceOf[Op].ap_morphism_op_numok(morph))
   def pprint = xpp(op)
   def apply_mapping(mapp: Mapping, genvars:List[Xov], actvars: List[Xov]): List[AnyDefOp] = {
     val opmaps = mapp.extsymmaplist.filterType[Opmap]
     val optmappedop = op match {
       case op: Op => opmaps.find(_.op == op).map(_.mapexprorproclist)
       case _ => None
     }
     val mapops = if(optmappedop.isDefined) optmappedop.get else List(Isexpr(op.toInstOp()))
     // Any target that is not an instance expression, or any change of type, makes the whole
     // result empty.
     if (! mapops.forall(x => (x.isexprp && x.expr.instopp)))
       Nil
     else {
       val iops = mapops.map(_.expr.asInstanceOf[InstOp])
       if (! iops.forall(iop => iop.typ == iop.rawop.typ))
         Nil
       else iops.map(iop => DefOp(iop.rawop))
     }
  }
}
