/*
 * Supplies a loader that rebuilds a DataASMReductionSpec6 from a positional array of 11 stored
 * values, slots 0 to 10, casting each by index. The one value not stored, the directly available
 * submachines, is taken from basespec's own availablesubmachines_direct. It is inserted third in
 * the constructor call, right after basespec.
 */
package kiv.spec

import kiv.dataasm.Reduction
import kiv.dataasm.reductions.DataASMAtomsOption
import kiv.expr.Xov
import kiv.prog.Proc

object DataASMReductionSpec5 { 

def convertLoad() : (Int,(Array[Any]=>Any)) = {
(11,
 (fields : Array[Any]) => {
val specname : String = fields(0).asInstanceOf[String]
val basespec : Spec = fields(1).asInstanceOf[Spec]
val varcommentlist : List[(Xov,String)] = fields(2).asInstanceOf[List[(Xov,String)]]
/**
 * The data ASM is typed as DataASMSpec7 here, so the cast fails if slot 3 holds any other class.
 */
val dataasm : DataASMSpec7 = fields(3).asInstanceOf[DataASMSpec7]
val inlinecalls : List[Proc] = fields(4).asInstanceOf[List[Proc]]
val reductions : List[Reduction] = fields(5).asInstanceOf[List[Reduction]]
val options : List[DataASMAtomsOption] = fields(6).asInstanceOf[List[DataASMAtomsOption]]
val obligations : List[Theorem] = fields(7).asInstanceOf[List[Theorem]]
val annotations : List[LabelAssertions2] = fields(8).asInstanceOf[List[LabelAssertions2]]
val labassertions : List[LabelRangedAssertions0] = fields(9).asInstanceOf[List[LabelRangedAssertions0]]
val speclabels : List[LabelVars1] = fields(10).asInstanceOf[List[LabelVars1]]
val availablesubmachines_direct = basespec.availablesubmachines_direct

		DataASMReductionSpec6(specname,basespec,availablesubmachines_direct,
			varcommentlist,dataasm,inlinecalls,reductions,
			options,obligations,annotations,labassertions,speclabels)
}
)			
}
 }
