/*
 * Holds every part of a complex specification as one immutable case class that fills in the Spec
 * interface. Renaming returns a copy whose labelled annotations are rewritten from the old name to
 * the new one. The external used specs come from the internal list, expanded entry by entry
 * according to each entry's flag and kind. Contract lookup gathers all four theorem lists of this
 * spec and hands them to the general search.
 */
package kiv.spec

import kiv.expr.{Op, Xov}
import kiv.parser._
import kiv.prog.Anydeclaration
import kiv.proof.Seq
import kiv.signature.{Csignature, Signature}
import kiv.prog.SpecAssertions._
import kiv.util._
import kiv.printer.Prepenv
import kiv.printer.Prepobj

case class ComplexSpec4 (override val specname: String,
                         override val parameterspeclist : List[Spec],
                         override val availablesubmachines_direct : List[Machine],
                         override val extintusedspeclist: List[(Spec,Boolean)],
                         override val datasortdeflist: List[Datasortdef],
                         override val varcommentlist: List[(Xov,String)],
                         override val sizefctcommentlist: List[(Op,String)],
                         override val lessprdcommentlist: List[(Op,String)],
                         override val csignature: Csignature, override val cgenlist: List[Cgen], override val axiomlist: List[Theorem],
                         override val theoremlist: List[Theorem], override val rawdecllist : List[Anydeclaration],
                         override val decllist : List[Anydeclaration],
                         override val annotations : List[LabelAssertions2],
                         override val labassertions : List[LabelRangedAssertions0],
                         override val speccomment: String,
                         override val genaxiomlist : List[Theorem], override val freeaxiomlist : List[Theorem],
                         override val specparamsignature:Signature, override val specparamaxioms:List[Seq],override val specparamdecls : List[Anydeclaration],
                         override val specsignature:Signature, override val specgens:List[Gen], override val specaxioms:List[Seq],override val specdecls : List[Anydeclaration],
                         override val speclabels:List[LabelVars1]) extends Spec
{
   /**
    * The old name passed to rename_spec_labassertions is this instance's specname, because copy's
    * arguments are evaluated before the new copy exists. Only annotations are rewritten;
    * labassertions is copied unchanged.
    */
   override def setSpecname (name:String) : Spec = copy(specname=name, 
                                        annotations=rename_spec_labassertions(annotations,specname,name))

   override def complexspecp = true
   override def prep (container:Any,pos:Int,pe:Prepenv) : Prepobj = pe.prep_complexspec(container,pos,this)
   override def intusedspeclist = extintusedspeclist.map(_._1)
   /**
    * A flagged entry is kept as is. An unflagged renamed spec gives its renspec. An unflagged
    * actualized spec gives its parameterized spec followed by its actual specs, so one with two
    * actual specs yields three entries. Any other unflagged spec raises a Typeerror.
    */
   override def extusedspeclist = extintusedspeclist flatMap {x =>
                                                        if (x._2) List(x._1)
                                                        else if (x._1.renamedspecp) List(x._1.renspec)
                                                        else if (x._1.actualizedspecp) 
                                                           x._1.parameterizedspec :: x._1.actualspeclist
                                                        else throw Typeerror(List("Illegal extern used spec in complex spec"))}


   override def findBaseContract(baseContractName:String, specnameOpt:Option[String],
                        extratheorems:List[Theorem],
                        baseContractNameLocOpt:Option[Location]) : Theorem = {
      // Candidates are ordered as axioms, theorems, free axioms, then generated axioms. They go
      // with speclist to the six-argument overload.
      val potentialContracts = axiomlist ++ theoremlist ++ freeaxiomlist ++ genaxiomlist
      findBaseContract(baseContractName,specnameOpt,potentialContracts,extratheorems,speclist, baseContractNameLocOpt)
   }
}
