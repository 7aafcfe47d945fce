/*
 * Mixed into Spec, it computes the spec's target signature and finds this spec inside another
 * spec's structure. subspecp descends sp2 by variant through its base, reduction, parameter and
 * used specs, and subspeclistp returns the first defined result in list order.
 */
package kiv.spec

import kiv.signature._

trait CheckEnrGenDataspecSpec {
  spec: Spec =>

  /**
   * The spec's signature minus its parameter signature, via rawsignature_difference.
   */
  def spectargetsignature : Signature = specsignature.rawsignature_difference(specparamsignature)
  
  def subspeclistp(spli : List[Spec]) : Option[Boolean] =
    if(spli.isEmpty) None
    else {
      val res = subspecp(spli.head)
      // Stops at the first entry giving Some, so an earlier Some(false) wins over a later
      // Some(true).
      if(res.isEmpty) subspeclistp(spli.tail) else res
    }

  // Some(true) if this spec is sp2 or used below it, Some(false) if it lies within a parameter, None if not found
  def subspecp(sp2 : Spec) : Option[Boolean] =
    if (this eq sp2) Some(true)
      else sp2 match {
        case _ : DataASMSpec7 | _ : DataASMRefinementSpec6 | _: ASMSpec4 | _ : EnrichedSpec4 => subspeclistp(sp2.speclist)
        case _ : AutomatonSpec9 => subspeclistp(sp2.speclist)
        case rdasp : ReducedDataASMSpec => subspecp(rdasp.reductionspec)
        case dasp : DataASMReductionSpec6 => subspecp(dasp.basespec)
        case drnsp : DataASMRenamingSpec => subspecp(drnsp.basespec)
        case sp : AutomatonProofs => subspecp(sp.basespec)
        case asp : AutomatonRefinement2 => subspeclistp(asp.exportautspec :: asp.importautspec :: asp.speclist)
        // Renamed specs are not searched further.
        case _: RenamedSpec5 => None
        case _: ActualizedSpec5 => subspeclistp(sp2.actualspeclist)
        case _: InstantiatedSpec5 => subspeclistp(sp2.actualspeclist)
        // Parameter specs are searched first, and any hit there, even Some(true), becomes
        // Some(false).
        case _ : ComplexSpec4 => if(subspeclistp(sp2.parameterspeclist).isEmpty) subspeclistp(sp2.intusedspeclist) else Some(false)
        case _ : GenSpec4 | _ : GendataSpec5 =>  if(subspecp(sp2.parameterspec).isEmpty) subspeclistp(sp2.usedspeclist) else Some(false)
        case _ : BasicdataSpec4 => subspeclistp(sp2.usedspeclist)
        case _ : RuleSpec5 => subspeclistp(sp2.speclist)
        case _ : BasicSpec3 => None
      }
  

}
