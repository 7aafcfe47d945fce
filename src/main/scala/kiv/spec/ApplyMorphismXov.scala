/*
 * A varrenlist entry for this very Xov wins. Otherwise a same-symbol Xov with renamed type is
 * registered via GlobalSig, and the extended form always does this.
 */
package kiv.spec

import kiv.expr.Xov
import kiv.signature.GlobalSig

trait ApplyMorphismXov { this:Xov =>
  def ap_morphism_xov(morphism: Morphism): Xov = {
      val optvr =  morphism.varrenlist.find({ x => x.vari.eq(this)})
      if(!optvr.isEmpty) return optvr.get.renvar
      GlobalSig.add_cached_entry(Xov(xovsym,typ.ap_morphism(morphism),flexiblep)) }

  def apply_extmorphism_xov(morphism: Morphism): List[Xov] = {
      List(GlobalSig.add_cached_entry(Xov(xovsym,typ.ap_morphism(morphism),flexiblep)))
  }

}
