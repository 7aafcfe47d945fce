/*
 * Renames the types of the value, var and out parameters and the result type of a MethodType, and
 * carries thisparam over unchanged.
 */
package kiv.spec

import kiv.expr._
import kiv.util.Primitive._
import kiv.prog.MethodType
trait ApplyMorphismMethodType { this:MethodType =>
  def ap_morphism(morphism: Morphism): MethodType = {
    val renmvaluepms = smapcar((so:Type)=>so.ap_morphism(morphism),mvalueparams)
    val renmvarpms = smapcar((so:Type)=>so.ap_morphism(morphism),mvarparams)
    val renmoutpms = smapcar((so:Type)=>so.ap_morphism(morphism),moutparams)
    val renrestype = resulttype.ap_morphism(morphism)
    // The original is kept only when all three lists and the result type are reference-identical
    // to the renamed ones.
    if(mvalueparams.eq(renmvaluepms) && mvarparams.eq(renmvarpms) && moutparams.eq(renmoutpms) && resulttype.eq(renrestype)) this
    else MethodType(renmvaluepms,renmvarpms,renmoutpms,renrestype,thisparam)
  }

}
