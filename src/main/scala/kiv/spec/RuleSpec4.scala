/*
 * Turns a stored array of 16 fields into a RuleSpec5, casting each slot by position and rebuilding
 * the directly available submachines from the spec list. convertLoad pairs the expected field
 * count with the conversion function, and the slot order must match the casts below.
 */
package kiv.spec

import kiv.parser.Machine
import kiv.signature._
import kiv.proof._

import kiv.prog._
import kiv.expr._

object RuleSpec4 {
  // Rebuilds a RuleSpec5 from its 16 stored fields; the directly available
  // submachines are not stored but derived from speclist.
  def convertLoad(): (Int, Array[Any] => Any) =
    (16, (fields: Array[Any]) =>
        {
          // Casts on generic Lists check only that the slot is a List; element types are erased,
          // so a wrongly typed element fails only when it is used.
          val specname = fields(0).asInstanceOf[String]
          val speclist = fields(1).asInstanceOf[List[Spec]]
          val ruleopcommentlist = fields(2).asInstanceOf[List[(Op, String)]]
          val varcommentlist = fields(3).asInstanceOf[List[(Xov, String)]]
          val rulelist = fields(4).asInstanceOf[List[Theorem]]
          val speccomment = fields(5).asInstanceOf[String]
          val genaxiomlist = fields(6).asInstanceOf[List[Theorem]]
          val specparamsignature = fields(7).asInstanceOf[Signature]
          val all_paramaxioms_rulespec = fields(8).asInstanceOf[List[Seq]]
          val all_paramdecls_rulespec = fields(9).asInstanceOf[List[Anydeclaration]]
          val specsignature = fields(10).asInstanceOf[Signature]
          val specgens = fields(11).asInstanceOf[List[Gen]]
          val specaxioms = fields(12).asInstanceOf[List[Seq]]
          val specdecls = fields(13).asInstanceOf[List[Anydeclaration]]
          val speclabels = fields(14).asInstanceOf[List[LabelVars1]]
          val annotations = fields(15).asInstanceOf[List[LabelAssertions2]]
          // Keeps speclist order; a spec for which spec2machine yields nothing adds no machine.
          val availablesubmachines_direct = speclist.flatMap(s => Machine.spec2machine(s))
          // The derived submachines go third, so stored slots 2 to 15 fill constructor positions 4
          // to 17.
          RuleSpec5(specname, speclist, availablesubmachines_direct, ruleopcommentlist, varcommentlist, 
            rulelist, speccomment, genaxiomlist, specparamsignature, all_paramaxioms_rulespec, 
            all_paramdecls_rulespec, specsignature, specgens, specaxioms, specdecls, speclabels, 
            annotations)
        })
}
