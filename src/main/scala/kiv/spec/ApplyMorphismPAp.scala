/*
 * Renames the function and the arguments of a PAp, and returns this when neither changed by
 * reference.
 */
package kiv.spec

import kiv.expr.{PAp, PExpr}
import kiv.printer.Prettyprint
import kiv.util.Basicfuns
import kiv.util.Primitive

trait ApplyMorphismPAp { this:PAp =>
  def ap_morphism(morphism: Morphism): PExpr = {
    val fc = pfct
    val termlist = ptermlist
    val rentermlist = Primitive.smapcar((term: PExpr)=>term.ap_morphism(morphism),termlist)
    val renfct = pfct.ap_morphism(morphism)
    if(fc.eq(renfct) && termlist.eq(rentermlist))
      this
    else if(renfct.typ.typelist != rentermlist.map(x=>x.typ))
      throw Basicfuns.print_error_anyfail(Prettyprint.xformat("termlist ~A ill-typed for ~A.~%Original application: ~A(~A):~%Morphism: ~A",rentermlist,renfct,fc,termlist,morphism))
    else new PAp(renfct,rentermlist) }
}
