/*
 * Renames the value, var and out parameter variables of an Fpl through ap_morphism_xov. It returns
 * this when all three renamed lists are the very same objects.
 */
package kiv.spec

import kiv.expr.Xov
import kiv.prog.Fpl
import kiv.util.Primitive._

trait ApplyMorphismFpl { this:Fpl =>
  def ap_morphism(morphism: Morphism):Fpl = {
      val svalp = smapcar((v: Xov)=>v.ap_morphism_xov(morphism),fvalueparams)
      val svarp = smapcar((v: Xov)=>v.ap_morphism_xov(morphism),fvarparams)
      val soutp =smapcar((v: Xov)=>v.ap_morphism_xov(morphism),foutparams)
      if(fvalueparams.eq(svalp) && fvarparams.eq(svarp) && foutparams.eq(soutp)) return this
      Fpl(svalp,svarp,soutp) }

}
