package kiv.spec

import kiv.command.{HtmlSpec, ShowseqSpec}
import kiv.dataasm.Reduction
import kiv.expr.{Expr, Op, TyCo, Xov}
import kiv.latex.LatexSpecificationSpec
import kiv.lemmabase.{AddLemmaSpec, FindBaseContractsSpec, LemmaVariant}
import kiv.parser.Machine
import kiv.printer.{Prepenv, Prepobj}
import kiv.prog.{Anydeclaration, Proc}
import kiv.proof.Seq
import kiv.signature.{Csignature, Signature}
import kiv.util.{KivType, Typeerror}
import kiv.util.Primitive.{detunion, fsts}

/**
 * A specification. The kinds are the case classes: BasicSpec3, EnrichedSpec4, GenSpec4,
 * BasicdataSpec4, GendataSpec5, ComplexSpec4, ActualizedSpec5, RenamedSpec5, InstantiatedSpec5,
 * ASMSpec4, RuleSpec5, DataASMSpec7, DataASMRefinementSpec6, DataASMReductionSpec6,
 * ReducedDataASMSpec, DataASMRenamingSpec, AutomatonSpec9, AutomatonRefinement2, AutomatonProofs.
 *
 * Every kind holds the flattened information (spec... members: signature, axioms, generators,
 * declarations of the spec and of its parameter). The other members are the fields of some kinds
 * only: asking a kind for a field it does not have raises a Typeerror, except for the lists of
 * theorems, declarations, labels and the like, which are empty for the kinds without them.
 */
abstract class Spec extends KivType
  with SpecFctSpec with LatexSpecificationSpec with ShowseqSpec with HtmlSpec
  with FindBaseContractsSpec with AddLemmaSpec {

  private def undefined(field: String): Nothing =
    throw Typeerror(List(field + " undefined on " + simpleClassName + " " + specname))

  /* ------------------------------------------------------------------ */
  /* fields every kind has                                              */

  def specname: String
  def setSpecname(name: String): Spec
  def prep(container: Any, pos: Int, pe: Prepenv): Prepobj

  def speccomment: String = ""

  def specparamsignature: Signature
  def specparamaxioms: List[Seq]
  def specparamdecls: List[Anydeclaration]
  def specsignature: Signature
  def specgens: List[Gen]
  def specaxioms: List[Seq]
  def specdecls: List[Anydeclaration]

  def speclabels: List[LabelVars1] = Nil
  def annotations: List[LabelAssertions2] = Nil
  def labassertions: List[LabelRangedAssertions0] = Nil

  /* ------------------------------------------------------------------ */
  /* kinds                                                              */

  def basicspecp: Boolean = false
  def enrichedspecp: Boolean = false
  def genspecp: Boolean = false
  def basicdataspecp: Boolean = false
  def gendataspecp: Boolean = false
  def complexspecp: Boolean = false
  def actualizedspecp: Boolean = false
  def renamedspecp: Boolean = false
  def instantiatedspecp: Boolean = false
  def asmspecp: Boolean = false
  def rulespecp: Boolean = false
  def dataasmspecp: Boolean = false
  def dataasmrefinementspecp: Boolean = false
  def dataasmreductionspecp: Boolean = false
  def reduceddataasmspecp: Boolean = false
  def dataasmrenamingspecp: Boolean = false
  def automatonspecp: Boolean = false
  def automatonrefinementp: Boolean = false
  def automatonproofsp: Boolean = false

  /** a data specification (basic, generic or complex) */
  def dataspecp: Boolean = basicdataspecp || gendataspecp || complexspecp

  /**
   * An enriched spec with no signature, generators, axioms or declarations of its own: the union
   * of its used specs.
   */
  def unionenrspecp: Boolean =
    enrichedspecp && csignature.sortlist.isEmpty && csignature.oplist.isEmpty &&
      csignature.proclist.isEmpty && csignature.varlist.isEmpty && csignature.poplist.isEmpty &&
      cgenlist.isEmpty && axiomlist.isEmpty && theoremlist.isEmpty && decllist.isEmpty

  /* ------------------------------------------------------------------ */
  /* fields of some kinds                                               */

  def csignature: Csignature = undefined("csignature")
  def cgenlist: List[Cgen] = Nil
  def axiomlist: List[Theorem] = Nil
  def theoremlist: List[Theorem] = Nil
  def freeaxiomlist: List[Theorem] = Nil
  def genaxiomlist: List[Theorem] = Nil
  def gentheoremlist: List[Theorem] = Nil
  def obligations: List[Theorem] = Nil
  def rulelist: List[Theorem] = Nil
  def lemmavariantlist: List[LemmaVariant] = Nil
  def contracttheoremlist: List[ContractTheorem] = Nil
  def derivedtheoremlist: List[DerivedTheorem] = Nil
  def rawdecllist: List[Anydeclaration] = Nil
  def decllist: List[Anydeclaration] = Nil

  def datasortdeflist: List[Datasortdef] = Nil
  def varcommentlist: List[(Xov, String)] =
    if (basicspecp || enrichedspecp || genspecp || asmspecp || automatonspecp || automatonrefinementp)
      csignature.varcommentlist
    else undefined("varcommentlist")
  def sizefctcommentlist: List[(Op, String)] = undefined("sizefctcommentlist")
  def lessprdcommentlist: List[(Op, String)] = undefined("lessprdcommentlist")
  def ruleopcommentlist: List[(Op, String)] = undefined("ruleopcommentlist")

  def parameterspec: Spec = undefined("parameterspec")
  def usedspeclist: List[Spec] = undefined("usedspeclist")
  def parameterspeclist: List[Spec] = undefined("parameterspeclist")
  def parameterizedspec: Spec = undefined("parameterizedspec")
  def actualspeclist: List[Spec] = undefined("actualspeclist")
  def renspec: Spec = undefined("renspec")
  def morphism: Morphism = undefined("morphism")
  def mapping: Mapping = undefined("mapping")
  def extintusedspeclist: List[(Spec, Boolean)] = undefined("extintusedspeclist")
  def intusedspeclist: List[Spec] = undefined("intusedspeclist")
  def extusedspeclist: List[Spec] = undefined("extusedspeclist")

  def asmproc: Proc = undefined("asmproc")
  def asmruleproc: Proc = undefined("asmruleproc")
  def inputvarlist: List[Xov] = undefined("inputvarlist")
  def state: List[Xov] = undefined("state")
  def initpred: Expr = undefined("initpred")
  def finalpred: Expr = undefined("finalpred")

  def exportspec: DataASMSpec7 = undefined("exportspec")
  def importspec: DataASMSpec7 = undefined("importspec")
  def abstraction: Expr = undefined("abstraction")

  def all_paramaxioms_rulespec: List[Seq] = undefined("all_paramaxioms_rulespec")
  def all_paramdecls_rulespec: List[Anydeclaration] = undefined("all_paramdecls_rulespec")

  /** the reductions of atomic steps collected from the spec and its sub specs */
  def aggregatedASMReductions: List[Reduction] = Nil

  /* ------------------------------------------------------------------ */
  /* derived members                                                    */

  /**
   * The specifications this one is built on directly, in the order of the spec text.
   */
  def speclist: List[Spec] = this match {
    case _: BasicSpec3 => Nil
    case s: GenSpec4 => s.parameterspec :: s.usedspeclist
    case s: GendataSpec5 => s.parameterspec :: s.usedspeclist
    case s: BasicdataSpec4 => s.usedspeclist
    case s: ComplexSpec4 => s.parameterspeclist ::: fsts(s.extintusedspeclist)
    case s: ActualizedSpec5 => s.parameterizedspec :: s.actualspeclist
    case s: RenamedSpec5 => List(s.renspec)
    case s: InstantiatedSpec5 => s.parameterspeclist ::: (s.parameterizedspec :: s.actualspeclist)
    case s: AutomatonProofs => List(s.basespec)
    case s: DataASMReductionSpec6 => List(s.basespec, s.dataasm)
    case s: ReducedDataASMSpec => List(s.reductionspec)
    case s: DataASMRenamingSpec => List(s.basespec, s.originalASM)
    case _ => undefined("speclist")
  }

  /** the machines of the data ASMs this spec is built on */
  def availablesubmachines_direct: List[Machine] = speclist.flatMap(sp => Machine.spec2machine(sp).toList)

  /** the machines of the data ASMs this spec is built on, with their sub machines */
  def availablesubmachines: List[Machine] =
    detunion(availablesubmachines_direct, availablesubmachines_direct.flatMap(_.getAvailablesubmachinesRecursively))

  /** the variables of the spec (of the flattened signature) */
  def specvars: List[Xov] = specsignature.varlist

  /* parameter signature parts */
  def specparamsorts: List[TyCo] = specparamsignature.sortlist
  def specparamconsts: List[Op] = specparamsignature.constlist
  def specparamfcts: List[Op] = specparamsignature.fctlist
  def specparamprds: List[Op] = specparamsignature.prdlist
  def specparamprocs: List[Proc] = specparamsignature.proclist
  def specparamvars: List[Xov] = specparamsignature.varlist
  def specparampops: List[Op] = specparamsignature.poplist
}
