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
  with FindBaseContractsSpec with AddLemmaSpec with CheckEnrGenDataspecSpec {

  private def undefined(field: String): Nothing =
    throw Typeerror(List(field + " undefined on " + simpleClassName + " " + specname))

  /* ------------------------------------------------------------------ */
  /* fields every kind has                                              */

  def specname: String
  def setSpecname(name: String): Spec
  def prep(container: Any, pos: Int, pe: Prepenv): Prepobj

  def speccomment: String = ""

  def specparamsignature: Signature
  /** a rule spec keeps the axioms of its parameter in all_paramaxioms_rulespec */
  def specparamaxioms: List[Seq] =
    if (rulespecp) all_paramaxioms_rulespec else undefined("specparamaxioms")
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
  /** the variables with their comments: those of the spec's own signature (data and rule specs keep their own) */
  def varcommentlist: List[(Xov, String)] = csignature.varcommentlist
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
    case s: DataASMReductionSpec6 => List(s.basespec)
    case s: ReducedDataASMSpec => List(s.reductionspec)
    case s: DataASMRenamingSpec => List(s.basespec)
    case _ => undefined("speclist")
  }

  /**
   * All specifications this one is built on directly, in the order of the spec text: speclist, for
   * a refinement its export and import specification before it (the units the development graph
   * records as used).
   */
  def subspeclist: List[Spec] = this match {
    case s: DataASMRefinementSpec6 => s.exportspec :: s.importspec :: s.speclist
    case s: AutomatonRefinement2 => s.exportautspec :: s.importautspec :: s.speclist
    case _ => speclist
  }

  /** the fields of the spec's kind (its case class), in order */
  def factors: List[Any] = this match {
    case p: Product => p.productIterator.toList
    case _ => Nil
  }

  /** the generating functions (constructors) of all generator clauses of the spec */
  def specgenfcts: List[Op] = specgens.flatMap(_.genfctlist)

  /** the machines of the data ASMs this spec is built on */
  def availablesubmachines_direct: List[Machine] = speclist.flatMap(sp => Machine.spec2machine(sp).toList)

  /** the machines of the data ASMs this spec is built on, with their sub machines */
  def availablesubmachines: List[Machine] =
    detunion(availablesubmachines_direct, availablesubmachines_direct.flatMap(_.getAvailablesubmachinesRecursively))

  /** the variables of the spec (of the flattened signature) */
  def specvars: List[Xov] = specsignature.varlist

  /* flattened signature parts */
  def specsorts: List[TyCo] = specsignature.sortlist
  def specops: List[Op] = specsignature.oplist
  def specpops: List[Op] = specsignature.poplist

  /* ------------------------------------------------------------------ */
  /* the spec's own part (not in the specs it is built on)              */

  /** the symbols introduced by this spec: its signature without the signatures of its sub specs */
  def top_signature: Signature = {
    val subs = speclist
    if (subs.isEmpty) specsignature
    else specsignature.rawsignature_difference(
      subs.tail.foldLeft(subs.head.specsignature)((sig, sp) => sig.rawsignature_union(sp.specsignature)))
  }

  /** sorts, constants, functions, predicates, variables and procedures introduced by this spec */
  def top_spec_symbols: (List[TyCo], List[Op], List[Op], List[Op], List[Xov], List[Proc]) = {
    val sig = top_signature
    (sig.sortlist, sig.constlist, sig.fctlist, sig.prdlist, sig.varlist, sig.proclist)
  }

  def top_fcts: List[Op] = top_signature.fctlist
  def top_prds: List[Op] = top_signature.prdlist

  /** the axioms of this spec itself (stated and generated) */
  def top_namedaxioms: List[Theorem] = axiomlist ::: genaxiomlist ::: freeaxiomlist ::: rulelist

  /** the declarations of this spec itself */
  def top_decls: List[Anydeclaration] = decllist

  /** the generation principles of this spec itself */
  def top_cgens: List[Cgen] = cgenlist

  /** the less predicates of a data spec (with their comments) */
  def top_namedlprds: List[(Op, String)] = if (dataspecp) lessprdcommentlist else Nil

  /**
   * The spec with its sub specs replaced by specs (in the order of the specs it uses, as speclist
   * gives them), e.g. after the sub specs were reloaded or renamed. Enrichments, generic, data,
   * complex, renamed, actualized and instantiated specs are built again over them by their
   * constructors, asm and rule specs as enrichments of them, data ASMs and their renamings,
   * reductions, refinements and reduced data ASMs, automata with their proof obligations (checked against them, their flattened parts taken
   * from them: a Typeerror if the spec no longer fits); the other kinds only get the new sub specs.
   */
  def replace_subspecs(specs: List[Spec]): Spec = {
    def need(n: Int): Unit =
      if (specs.length < n) throw Typeerror(List("replace_subspecs: too few specs for " + specname))
    this match {
      case s: BasicSpec3 => s
      case s: GenSpec4 => need(1 + s.usedspeclist.length)
        val p = specs.head
        val enr = EnrGenspecConstrs.mkenrichedspec(s.specname, specs.take(1 + s.usedspeclist.length), s.csignature, s.cgenlist,
          s.axiomlist, s.theoremlist, s.decllist, s.speccomment, s.labassertions)
        s.copy(parameterspec = p, usedspeclist = specs.slice(1, 1 + s.usedspeclist.length),
          availablesubmachines_direct = enr.availablesubmachines_direct, specparamsignature = p.specsignature, specparamaxioms = p.specaxioms, specparamdecls = p.specdecls,
          specsignature = enr.specsignature, specgens = enr.specgens, specaxioms = enr.specaxioms, specdecls = enr.specdecls,
          speclabels = enr.speclabels)
      case s: GendataSpec5 => need(1 + s.usedspeclist.length)
        DataspecConstrs.mkgendataspec(s.specname, specs.head, specs.slice(1, 1 + s.usedspeclist.length), s.datasortdeflist,
          s.varcommentlist, s.sizefctcommentlist, s.lessprdcommentlist, s.speccomment).copy(annotations = s.annotations)
      case s: BasicdataSpec4 => need(s.usedspeclist.length)
        DataspecConstrs.mkbasicdataspec(s.specname, specs.take(s.usedspeclist.length), s.datasortdeflist,
          s.varcommentlist, s.sizefctcommentlist, s.lessprdcommentlist, s.speccomment).copy(annotations = s.annotations)
      case s: EnrichedSpec4 => need(s.speclist.length)
        EnrGenspecConstrs.mkenrichedspec(s.specname, specs.take(s.speclist.length), s.csignature, s.cgenlist, s.axiomlist,
          s.theoremlist, s.decllist, s.speccomment, s.labassertions).copy(rawdecllist = s.rawdecllist,
          annotations = s.annotations, freeaxiomlist = s.freeaxiomlist)
      case s: ComplexSpec4 =>
        val plen = s.parameterspeclist.length
        need(plen + s.extintusedspeclist.length)
        ComplexspecConstr.mkcomplexspec(s.specname, specs.take(plen),
          specs.slice(plen, plen + s.extintusedspeclist.length).zip(s.extintusedspeclist.map(_._2)), s.datasortdeflist,
          s.varcommentlist, s.sizefctcommentlist, s.lessprdcommentlist, s.csignature, s.cgenlist, s.axiomlist, s.theoremlist,
          s.decllist, s.speccomment, s.labassertions) match {
          case c: ComplexSpec4 => c.copy(rawdecllist = s.rawdecllist, annotations = s.annotations, freeaxiomlist = s.freeaxiomlist)
          case c => c
        }
      case s: ActualizedSpec5 => need(1 + s.actualspeclist.length)
        RenActspecConstrs.mkactualizedspec(s.specname, specs.head, specs.slice(1, 1 + s.actualspeclist.length), s.morphism,
          s.speccomment).copy(annotations = s.annotations)
      case s: RenamedSpec5 => need(1)
        RenActspecConstrs.mkrenamedspec(s.specname, specs.head, s.morphism, s.speccomment).copy(annotations = s.annotations)
      case s: InstantiatedSpec5 =>
        val plen = s.parameterspeclist.length
        need(plen + 1 + s.actualspeclist.length)
        InstspecConstr.mkinstantiatedspec(s.specname, specs.take(plen), specs(plen),
          specs.slice(plen + 1, plen + 1 + s.actualspeclist.length), s.mapping, s.speccomment).copy(annotations = s.annotations)
      case s: ASMSpec4 => need(s.speclist.length)
        val enr = EnrGenspecConstrs.mkenrichedspec(s.specname, specs.take(s.speclist.length), s.csignature, Nil, Nil, Nil,
          s.decllist, s.speccomment, s.labassertions)
        s.copy(speclist = enr.speclist, availablesubmachines_direct = enr.availablesubmachines_direct,
          specparamsignature = enr.specparamsignature, specparamaxioms = enr.specparamaxioms, specparamdecls = enr.specparamdecls,
          specsignature = enr.specsignature, specgens = enr.specgens, specaxioms = enr.specaxioms, specdecls = enr.specdecls,
          speclabels = enr.speclabels)
      case s: RuleSpec5 => need(s.speclist.length)
        val enr = EnrGenspecConstrs.mkenrichedspec(s.specname, specs.take(s.speclist.length),
          Csignature(Nil, s.ruleopcommentlist, Nil, s.varcommentlist, Nil), Nil, Nil, Nil, Nil, s.speccomment, Nil)
        s.copy(speclist = enr.speclist, availablesubmachines_direct = enr.availablesubmachines_direct,
          specparamsignature = enr.specparamsignature, all_paramaxioms_rulespec = enr.specparamaxioms,
          all_paramdecls_rulespec = enr.specparamdecls, specsignature = enr.specsignature, specgens = enr.specgens,
          specaxioms = enr.specaxioms, specdecls = enr.specdecls, speclabels = enr.speclabels)
      case s: DataASMSpec7 => need(s.speclist.length)
        kiv.dataasm.ProofObligations.mkdataasmspec(s.specname, s.name, specs.take(s.speclist.length), s.usedsubmachines,
          s.csignature, s.axiomlist, s.theoremlist, Nil, Nil, s.lemmavariantlist, s.contracttheoremlist, s.options,
          s.threadid, s.state, s.localstate, s.ghoststate, s.initproc, s.dataasmtype, s.crash, s.rawdeclswithassertionslist,
          Nil, s.speccomment, None, false)
      case s: AutomatonSpec9 => need(s.speclist.length)
        AutomatonConstrs.mkautomatonspec(s.specname, s.name, specs.take(s.speclist.length), s.csignature, s.axiomlist,
          s.theoremlist, s.automatonoptions, s.state, s.localstate, s.ghoststate, s.threadid, s.externalLabels, s.specialActions,
          s.initpred, s.labopdecllist, s.labinvariants, s.optrely, s.speccomment)
      case s: AutomatonRefinement2 => need(2 + s.speclist.length)
        (specs.head, specs(1)) match {
          case (e: AutomatonSpec9, i: AutomatonSpec9) =>
            AutomatonConstrs.mkautomatonrefinement(s.specname, e, i, specs.slice(2, 2 + s.speclist.length), s.csignature,
              s.cgenlist, s.axiomlist, s.theoremlist, s.optabstraction, s.localabstractions, s.actionmapping, s.speccomment)
          case _ => throw Typeerror(List("replace_subspecs: export and import of " + specname + " must be automata"))
        }
      case s: DataASMRefinementSpec6 => need(2 + s.speclist.length)
        (specs.head, specs(1)) match {
          case (e: DataASMSpec7, i: DataASMSpec7) =>
            kiv.dataasm.refinement.RefinementObligations.mkdataasmrefinementspec(s.specname, e, i, specs.slice(2, 2 + s.speclist.length),
              s.csignature, s.procmapping, s.abstraction, s.internalequivalence, s.crashrestriction, s.theoremlist,
              s.labassertions, s.speccomment)
          case _ => throw Typeerror(List("replace_subspecs: export and import of " + specname + " must be data ASMs"))
        }
      case s: AutomatonProofs => need(1)
        s.copy(basespec = specs.head)
      case s: DataASMReductionSpec6 => need(1)
        kiv.dataasm.reductions.Reductions.mkdataasmreductionspec(s.specname, specs.take(1),
          Csignature(Nil, Nil, Nil, s.varcommentlist, Nil), s.inlinecalls, s.reductions, s.options, s.labassertions)
      case s: ReducedDataASMSpec => need(1)
        specs.head match {
          case r: DataASMReductionSpec6 =>
            kiv.dataasm.reductions.Reductions.mkreduceddataasmspec(s.specname, s.reduceddataasm.name, r, s.varcommentlist,
              s.dataasmtype, s.options, s.contractRestatements, s.labassertions)
          case _ => throw Typeerror(List("replace_subspecs: " + specname + " must use a reduction spec"))
        }
      case s: DataASMRenamingSpec => need(1)
        val original = specs.head match {
          case d: DataASMSpec7 => d
          case r: DataASMRenamingSpec => r.renamedASM
          case r: ReducedDataASMSpec => r.reduceddataasm
          case _ => throw Typeerror(List("replace_subspecs: " + specname + " must rename a data ASM"))
        }
        kiv.dataasm.Renaming.mkdataasmrenamingspec(s.specname, specs.head, original, s.stateRenaming, s.asmNameRenaming)
      case _ => undefined("replace_subspecs")
    }
  }

  /**
   * True if the axioms of the lemma base show that prd is well-founded: it is a less predicate of
   * a data spec or a lexical combination of the well-founded predicates wfprds.
   */
  def check_less_pred_axioms(prd: Op, base: kiv.lemmabase.Lemmabase, wfprds: List[Op]): Boolean =
    prd.is_wellfounded_prd(wfprds, this, base.theseqlemmas.filter(_.is_axiom).map(_.thelemma))

  /**
   * Splits the axioms of the spec (the axioms of its lemma base) into the recursive definitions of
   * its own operations -- an axiom |- (conds ->) f(args) = rhs (or <->) defines f with the arity
   * of args -- and the other axioms. With verbosep the definitions found are printed.
   */
  def splitspec(name: String, base: kiv.lemmabase.Lemmabase, spbases: List[kiv.lemmabase.Speclemmabase],
                verbosep: Boolean): SpecWithAllInfos = {
    val topsig = top_signature
    val ownops = topsig.oplist ::: topsig.poplist
    val axioms = base.theseqlemmas.filter(_.is_axiom).map(l => (l.lemmaname, l.thelemma))
    def definedop(ax: Seq): Option[(AnyDefOp, Int)] =
      if (ax.suc.length != 1) None
      else {
        val phi = ax.suc.head
        val body = if (phi.impp) phi.fma2 else phi
        val lhs = if (body.app && (body.fct.eqopp || body.equivp)) body.termlist.head else body
        kiv.util.Basicfuns.orl(() => {
          val (dop, args) = SplitSpec.opargs(lhs)
          dop match {
            case DefOp(op: Op) if ownops.contains(op) => Some((dop, args.length))
            case _ => None
          }
        }, () => None)
      }
    val classified = axioms.map(nax => (nax, definedop(nax._2)))
    val recdefs = classified.collect { case (nax, Some(key)) => (key, nax) }.groupBy(_._1).toList.map {
      case ((dop, rank), naxs) => SwaiRecDef(dop, rank, naxs.map(_._2))
    }
    if (verbosep) recdefs.foreach(rd => System.out.println(name + ": " + rd + " defined by " + rd.swai_defaxioms.map(_._1)))
    SpecWithAllInfos(name, topsig, specsignature, recdefs, classified.collect { case ((_, ax), None) => ax })
  }

  /* parameter signature parts */
  def specparamsorts: List[TyCo] = specparamsignature.sortlist
  def specparamconsts: List[Op] = specparamsignature.constlist
  def specparamfcts: List[Op] = specparamsignature.fctlist
  def specparamprds: List[Op] = specparamsignature.prdlist
  def specparamprocs: List[Proc] = specparamsignature.proclist
  def specparamvars: List[Xov] = specparamsignature.varlist
  def specparampops: List[Op] = specparamsignature.poplist
}

object Spec {
  /** The spec of empty data (no unit selected): a basic spec without name and contents. */
  val null_spec: Spec = BasicSpec3("", Csignature.empty_csignature, Nil, Nil, Nil, Nil, Nil, Nil, Nil, "", Nil, Nil)
}
