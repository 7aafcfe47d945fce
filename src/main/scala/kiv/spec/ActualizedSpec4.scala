/*
 * Rebuilds an ActualizedSpec5 from a stored 14-field record. The loader reads each field by
 * position and casts it to its expected type, then builds the result and adds one value that the
 * record does not hold.
 */
package kiv.spec

import kiv.proof._
import kiv.prog._
import kiv.signature._

object ActualizedSpec4 {

/**
 * The 14 returned alongside the loader is the number of fields it reads, and the fields must come
 * in this order. A wrong non-list field fails at its cast; wrong list elements fail only later,
 * because list element types are erased.
 */
def convertLoad(): (Int, Array[Any] => Any) = (14, (fields : Array[Any]) => {
   val specname = fields(0).asInstanceOf[String]
   val parameterizedspec = fields(1).asInstanceOf[Spec]
   val actualspeclist = fields(2).asInstanceOf[List[Spec]]
   val morphism = fields(3).asInstanceOf[Morphism]
   val speccomment = fields(4).asInstanceOf[String]
   val specparamsignature = fields(5).asInstanceOf[Signature]
   val specparamaxioms = fields(6).asInstanceOf[List[Seq]]
   val specparamdecls = fields(7).asInstanceOf[List[Anydeclaration]]
   val specsignature = fields(8).asInstanceOf[Signature]
   val specgens = fields(9).asInstanceOf[List[Gen]]
   val specaxioms = fields(10).asInstanceOf[List[Seq]]
   val specdecls = fields(11).asInstanceOf[List[Anydeclaration]]
   val speclabels = fields(12).asInstanceOf[List[LabelVars1]]
   val annotations = fields(13).asInstanceOf[List[LabelAssertions2]]
   // The record holds no submachine list, so it is taken from
   // parameterizedspec.availablesubmachines_direct and passed fourth, which gives 15 constructor
   // arguments.
   ActualizedSpec5(specname, parameterizedspec, actualspeclist, parameterizedspec.availablesubmachines_direct,
                   morphism, speccomment, specparamsignature, specparamaxioms, specparamdecls, specsignature,
                   specgens, specaxioms, specdecls, speclabels, annotations)                    
 })
}
