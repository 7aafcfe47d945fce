/*
 * Renames the value, var and out argument lists of an Apl under a morphism. It returns the same
 * Apl when smapcar gives back each original list by reference.
 */
package kiv.spec

import kiv.expr.{Expr, PExpr}
import kiv.prog.Apl
import kiv.util.Primitive._

trait ApplyMorphismApl { this:Apl =>
  def ap_morphism(morphism: Morphism): Apl = {
      val svalp = smapcar((v: PExpr)=>v.ap_morphism(morphism),this.avalueparams)
      val svarp = smapcar((v: Expr)=>v.ap_morphism(morphism),this.avarparams)
      val sprocp = smapcar((x: Expr)=>x.ap_morphism(morphism),this.aoutparams)
      if(this.avalueparams.eq(svalp) && this.avarparams.eq(svarp) && this.aoutparams.eq(sprocp)) return this
      Apl(svalp,svarp,sprocp) }
}
