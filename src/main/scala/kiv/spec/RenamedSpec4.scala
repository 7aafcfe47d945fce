package kiv.spec

import kiv.signature.Signature

// Number of stored fields and a function rebuilding a RenamedSpec5 from them
object RenamedSpec4 { def convertLoad(): (Int, Array[Any] => Any) = (13, (l:Array[Any]) => {val specname=l(0).asInstanceOf[java.lang.String]; val renspec=l(1).asInstanceOf[Spec]; val morphism=l(2).asInstanceOf[Morphism]; val speccomment=l(3).asInstanceOf[java.lang.String]; val specparamsignature=l(4).asInstanceOf[Signature]; val specparamaxioms=l(5).asInstanceOf[List[kiv.proof.Seq]]; val specparamdecls=l(6).asInstanceOf[List[kiv.prog.Anydeclaration]]; val specsignature=l(7).asInstanceOf[Signature]; val specgens=l(8).asInstanceOf[List[kiv.spec.Gen]]; val specaxioms=l(9).asInstanceOf[List[kiv.proof.Seq]]; val specdecls=l(10).asInstanceOf[List[kiv.prog.Anydeclaration]]; val speclabels=l(11).asInstanceOf[List[kiv.spec.LabelVars1]]; val annotations=l(12).asInstanceOf[List[kiv.spec.LabelAssertions2]];RenamedSpec5(specname, renspec, renspec.availablesubmachines_direct, morphism, speccomment: String, specparamsignature, specparamaxioms, specparamdecls, specsignature, specgens, specaxioms, specdecls, speclabels, annotations)})}
