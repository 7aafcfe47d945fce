/*
 * Rebuilds a GenSpec4 from a loaded array of 21 positional fields. The array order is fixed, and
 * each entry is cast to its expected type, so a misordered array fails with a ClassCastException.
 * The list of directly available submachines is not in the array: it is derived from the parameter
 * spec.
 */
package kiv.spec

import kiv.prog._
import kiv.proof._
import kiv.signature.{Csignature,Signature}

import kiv.parser.Machine

object GenSpec3 {
  /**
   * The count 21 matches the indices 0 to 20 that are read below.
   */
  def convertLoad(): (Int, (Array[Any]) => Any) = (21, fields => {
    val specname = fields(0).asInstanceOf[String]
    val parameterspec = fields(1).asInstanceOf[Spec]
    val usedspeclist = fields(2).asInstanceOf[List[Spec]]
    val csignature = fields(3).asInstanceOf[Csignature]
    val cgenlist = fields(4).asInstanceOf[List[Cgen]]
    val axiomlist = fields(5).asInstanceOf[List[Theorem]]
    val theoremlist = fields(6).asInstanceOf[List[Theorem]]
    val rawdecllist = fields(7).asInstanceOf[List[Anydeclaration]]
    val decllist = fields(8).asInstanceOf[List[Anydeclaration]]
    val annotations = fields(9).asInstanceOf[List[LabelAssertions2]]
    val labassertions = fields(10).asInstanceOf[List[LabelRangedAssertions0]]
    val speccomment = fields(11).asInstanceOf[String]
    val freeaxiomlist = fields(12).asInstanceOf[List[Theorem]]
    val specparamsignature = fields(13).asInstanceOf[Signature]
    val specparamaxioms = fields(14).asInstanceOf[List[Seq]]
    val specparamdecls = fields(15).asInstanceOf[List[Anydeclaration]]
    val specsignature = fields(16).asInstanceOf[Signature]
    val specgens = fields(17).asInstanceOf[List[Gen]]
    val specaxioms = fields(18).asInstanceOf[List[Seq]]
    val specdecls = fields(19).asInstanceOf[List[Anydeclaration]]
    val speclabels = fields(20).asInstanceOf[List[LabelVars1]]
    // Derived from the parameter spec, and whatever spec2machine returns is turned into a list.
    val availablesubmachines_direct = Machine.spec2machine(parameterspec).toList
    // The derived submachine list is passed right after usedspeclist, where GenSpec4 expects it.
    GenSpec4(specname, parameterspec, usedspeclist, availablesubmachines_direct, csignature, cgenlist, axiomlist, theoremlist, rawdecllist, decllist, annotations, labassertions, speccomment, freeaxiomlist, specparamsignature, specparamaxioms, specparamdecls, specsignature, specgens, specaxioms, specdecls, speclabels)})
}
