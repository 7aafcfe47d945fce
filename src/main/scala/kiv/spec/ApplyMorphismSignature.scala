/*
 * Renames each of a signature's five components under a morphism and returns this only when none
 * changed.
 */
package kiv.spec

import kiv.expr.{Op, TyCo, Xov}
import kiv.prog.Proc
import kiv.signature.Signature
import kiv.util.Primitive._
import kiv.util.ScalaExtensions._

trait ApplyMorphismSignature { this:Signature =>
  def ap_morphism(obj: Morphism): Signature = {
    val Signature(lsort, loper, lspc, tsort, tspc) = this
    val renlsort = smapcan({ (so: TyCo)=>so.toPolysort.ap_morphism(obj).sorts_of_type},lsort)
    // Renaming may yield a NumOp that is not an Op, and filterType drops those. loper is compared
    // with == since map builds a new list.
    val renoper = loper.map({ op=>op.ap_morphism_op_numok(obj)}).filterType[Op]
    val renlspc = smapcar({ (sp: Proc) =>sp.ap_morphism(obj)},lspc)
    val (rentsort,rentspc) = (smapcar({ (v: Xov) =>v.ap_morphism_xov(obj)},tsort),smapcar({ (p: Op) =>p.ap_morphism_op(obj)},tspc))
    
    if (lsort.eq(renlsort) && loper == renoper && lspc.eq(renlspc) && tsort.eq(rentsort) && tspc.eq(rentspc)) this
    else Signature(renlsort,renoper,renlspc,rentsort,rentspc) }

}
