/*
 * Builds a loader that turns an 18-entry untyped field array into a GendataSpec5. Each entry is
 * cast to its fixed type by position. The only new value is a list of directly available
 * submachines, taken from the parameter specification. It goes in after the used specifications,
 * and every other field is passed through in its original order.
 */
package kiv.spec

import kiv.prog.Anydeclaration
import kiv.proof.Seq
import kiv.signature.Signature
import kiv.parser.Machine
import kiv.expr.{Op, Xov}

object GendataSpec4{

/**
 * Returns the field count 18 paired with the converter. Callers must supply entries 0 to 17 in the
 * cast order shown. A wrong type at any position fails with ClassCastException, and a shorter
 * array fails with an index error.
 */
def convertLoad(): (Int, Array[Any] => Any) = {
  val conversionfct: (Array[Any] => Any) = { fields: Array[Any] =>
  {
    val specname:String = fields(0).asInstanceOf[String]
    val parameterspec:Spec = fields(1).asInstanceOf[Spec]
    val usedspeclist:List[Spec] = fields(2).asInstanceOf[List[Spec]]
    val datasortdeflist:List[Datasortdef] = fields(3).asInstanceOf[List[Datasortdef]]
    val varcommentlist:List[(Xov, String)] = fields(4).asInstanceOf[List[(Xov, String)]]
    val sizefctcommentlist:List[(Op, String)] = fields(5).asInstanceOf[List[(Op, String)]]
    val lessprdcommentlist:List[(Op, String)] = fields(6).asInstanceOf[List[(Op, String)]]
    val speccomment:String = fields(7).asInstanceOf[String]
    val genaxiomlist:List[Theorem] = fields(8).asInstanceOf[List[Theorem]]
    val specparamsignature:Signature = fields(9).asInstanceOf[Signature]
    val specparamaxioms:List[Seq] = fields(10).asInstanceOf[List[Seq]]
    val specparamdecls:List[Anydeclaration] = fields(11).asInstanceOf[List[Anydeclaration]]
    val specsignature:Signature = fields(12).asInstanceOf[Signature]
    val specgens:List[Gen] = fields(13).asInstanceOf[List[Gen]]
    val specaxioms:List[Seq] = fields(14).asInstanceOf[List[Seq]]
    val specdecls:List[Anydeclaration] = fields(15).asInstanceOf[List[Anydeclaration]]
    val speclabels:List[LabelVars1] = fields(16).asInstanceOf[List[LabelVars1]]
    val annotations:List[LabelAssertions2] = fields(17).asInstanceOf[List[LabelAssertions2]]


    // the parameter specification, if it describes a machine, is available as a submachine
    val availablesubmachine = Machine.spec2machine(parameterspec)
    // Turns the Option into a list: None gives an empty list and Some(m) gives List(m). So at most
    // one submachine is ever available directly.
    val availablesubmachines_direct:List[Machine] = if(availablesubmachine.isEmpty) List() else
    List(availablesubmachine.get)
    // The submachine list is the fourth constructor argument, between the used specifications and
    // the datasort definitions.
    new GendataSpec5(specname,parameterspec,usedspeclist, availablesubmachines_direct, datasortdeflist,
      varcommentlist,sizefctcommentlist,lessprdcommentlist,speccomment,genaxiomlist,
      specparamsignature,specparamaxioms ,
  specparamdecls ,
  specsignature,
  specgens ,
  specaxioms,
  specdecls,
  speclabels,
  annotations)
  }
  }
  (18, conversionfct)
}

}
