package kiv.dataasm.refinement

import kiv.dataasm.reductions.{Inlining, MakeStaticSeq}
import kiv.expr._
import kiv.prog._
import kiv.proof.TreeConstrs.mkseq
import kiv.signature.{Csignature, DefNewSig, GlobalSig}
import kiv.spec._
import kiv.util.{Primitive, Typeerror}

/**
 * The refinement of a data ASM (the export, abstract machine) by another one (the import, concrete
 * machine) and its proof obligations, a forward simulation in dynamic logic over the abstraction
 * relation ABS between the states of both machines:
 *  - "<init>-ref":  |- [C_init] <A_init> ABS
 *  - "<op>-ref" for a concrete operation mapped to an abstract one (ProcMapping; without a written
 *    mapping the interface operation of the same name): the abstract one can do the step of the
 *    concrete one with the same inputs and outputs,
 *      ABS, inv_A, inv_C, pre_A |- [C(x; y; z)] <A(x; y0; z0)> (ABS /\ y = y0 /\ z = z0)  (y0 = y first)
 *  - "<op>-ref" for a concrete operation mapped to an abstract program (ProgMapping):
 *      ABS, inv_A, inv_C |- [C(x; y; z)] <prog> ABS
 *  - "<op>-ref" for an unmapped internal concrete operation (a step the abstract machine does not
 *    see; runs when b): ABS, inv_A, inv_C, b |- [C] IE, with IE the internal equivalence if it is
 *    written, else ABS
 *  - "<recovery>-ref" if both machines recover after a crash: from the crash states CR (ABS if none
 *    are written), CR, inv_A, inv_C |- [C_recovery] <A_recovery> ABS.
 * An operation over flexible (concurrent) state is its body with the calls of the machine's and its
 * submachines' operations inlined, made static with the formulas; over static state it is the call
 * of the operation.
 */
object RefinementObligations {

  private def box(prog: Prog, fma: Expr): Expr = ExprConstrs.mkbox(prog, fma, ExceptionSpecification.default_dia)
  private def dia(prog: Prog, fma: Expr): Expr = ExprConstrs.mkdia(prog, fma, ExceptionSpecification.default_dia)

  /** The program of the operation of the machine with the actual parameters. */
  private def opprog(m: DataASMSpec7, decl: Opdeclaration0, apl: Apl): Prog = {
    val call = ProgConstrs.mkcall(decl.declproc, apl)
    if (!m.globalFullState.exists(_.flexiblep)) call
    else {
      val alldecls = (m.rawdecllist ++ m.submachines.flatMap(_.decllist)).map(_.declprocdecl)
      val caller = Opdeclaration0(decl.declname, Procdecl(decl.declproc, Fpl(Nil, Nil, Nil), call), InterfaceOperation, None, "")
      new Inlining(List(caller), Nil, alldecls, m.threadid.orNull).inlineCalls.head.declprocdecl.prog
    }
  }

  private def declof(m: DataASMSpec7, proc: Proc): Opdeclaration0 =
    m.rawdecllist.find(_.declproc == proc)
      .getOrElse(throw Typeerror("The data ASM " + m.name.name + " declares no operation " + proc.procsym.name))

  /**
   * Creates a data ASM refinement specification: the export (abstract) and import (concrete) data
   * ASM, the used specifications, the written signature and theorems, the procedure mapping (the
   * written one; each interface and the initialization and recovery operations of the concrete
   * machine that it does not map are mapped to the abstract one of the same kind and name), the
   * abstraction relation, the internal equivalence and the crash states, with the proof
   * obligations above. Its signature, axioms and declarations are those of the enrichment of the
   * export, import and used specifications by the written signature.
   */
  def mkdataasmrefinementspec(specname: String, exportspec: DataASMSpec7, importspec: DataASMSpec7, usedspecs: List[Spec],
                              csignature: Csignature, procmapping: List[ProcOrProgMapping], abstraction: Expr,
                              internalequivalence: Option[Expr], crashrestriction: Option[Expr], theorems: List[Theorem],
                              labassertions: List[LabelRangedAssertions0], speccomment: String): DataASMRefinementSpec6 = {
    val (amachine, cmachine) = (exportspec, importspec)
    val shared = Primitive.detintersection_eq(amachine.globalFullStateWithoutTid, cmachine.globalFullStateWithoutTid)
    if (shared.nonEmpty)
      throw Typeerror("The state of the abstract and the concrete data ASM must be disjoint: " + shared.map(_.xovsym.name).mkString(", "))
    val subspecs = exportspec :: importspec :: usedspecs
    val enr = EnrGenspecConstrs.mkenrichedspec(specname, subspecs, csignature, Nil, Nil, theorems, Nil, speccomment, labassertions)
    val varlist = enr.specsignature.varlist
    GlobalSig.withCurrentSig(enr.specsignature) {
      val adecls = amachine.rawdecllist
      val cdecls = cmachine.rawdecllist
      def same(pick: Opdeclaration0 => Boolean, c: Opdeclaration0): Option[Opdeclaration0] =
        adecls.find(a => pick(a) && (a.declname == c.declname || !c.isInterface))
      // the written mapping, then the concrete interface, initialization and recovery operations it leaves out
      val defaults = cdecls.filterNot(c => procmapping.exists(_.concreteProc == c.declproc)).flatMap { c =>
        val kind: Opdeclaration0 => Boolean =
          if (c.isInterface) _.isInterface else if (c.isInitialization) _.isInitialization else if (c.isRecovery) _.isRecovery
          else _ => false
        if (c.isInternal || c.isAuxiliary) Nil
        else List(ProcMapping(c.declproc, same(kind, c).getOrElse(throw Typeerror(
          "The abstract data ASM " + amachine.name.name + " has no operation for the concrete operation " + c.declname)).declproc))
      }
      val mapping = procmapping ++ defaults
      Primitive.get_duplicates(mapping.map(_.concreteProc)).foreach(p =>
        throw Typeerror("The concrete operation " + p.procsym.name + " is mapped twice"))
      val invs = amachine.invariants ++ cmachine.invariants
      val allvars0 = (abstraction :: internalequivalence.toList ::: crashrestriction.toList).flatMap(_.allvars) :::
        (adecls ++ cdecls).flatMap(_.allvars) ::: varlist
      def fresh(xs: List[Xov], forbidden: List[Xov]): List[Xov] =
        xs.foldLeft(List[Xov]())((acc, x) => acc :+ DefNewSig.newxov(x.xovsym.name, x.typ, false, Nil, forbidden ::: acc, true))
      def po(name: String, ants: List[Expr], goal: Expr): Theorem =
        Theorem(name + "-ref", MakeStaticSeq.static_seq_specvars(mkseq(ants.filterNot(_.truep), List(goal)), varlist), Nil, "")
      def opref(c: Opdeclaration0, a: Opdeclaration0): Theorem = {
        val (cf, af) = (c.declprocdecl.fpl, a.declprocdecl.fpl)
        def types(f: Fpl) = (f.fvalueparams.map(_.typ), f.fvarparams.map(_.typ), f.foutparams.map(_.typ))
        if (types(cf) != types(af))
          throw Typeerror("The concrete operation " + c.declname + " and the abstract operation " + a.declname +
            " have parameters of different types")
        val copies = fresh(cf.fvarparams ++ cf.foutparams, allvars0 ::: cf.allparams)
        val (vars0, outs0) = copies.splitAt(cf.fvarparams.length)
        val aprog = opprog(amachine, a, ProgConstrs.mkapl(cf.fvalueparams, vars0, outs0))
        val cprog = opprog(cmachine, c, ProgConstrs.mkapl(cf.fvalueparams, cf.fvarparams, cf.foutparams))
        val pre = a.pre.replace(af.allparams, cf.fvalueparams ::: vars0 ::: outs0, true)
        val init = c.isInitialization
        val (ants, start) =
          if (init) (Nil, abstraction)
          else if (c.isRecovery) (crashrestriction.getOrElse(abstraction) :: invs, abstraction)
          else (abstraction :: invs ::: List(pre), abstraction)
        val goal = FormulaFct.mk_t_f_conjunction(start :: FormulaFct.mk_equation(cf.fvarparams ::: cf.foutparams, vars0 ::: outs0))
        po(c.declname, FormulaFct.mk_equation(vars0, cf.fvarparams) ::: ants, box(cprog, dia(aprog, goal)))
      }
      val mappedPOs = mapping.map {
        case m: ProcMapping => opref(declof(cmachine, m.concreteProc), declof(amachine, m.abstractProc))
        case m: ProcMappingWithLPs => opref(declof(cmachine, m.concreteProc), declof(amachine, m.abstractProc))
        case m: ProgMapping =>
          val c = declof(cmachine, m.concreteProc)
          val cf = c.declprocdecl.fpl
          po(c.declname, abstraction :: invs,
            box(opprog(cmachine, c, ProgConstrs.mkapl(cf.fvalueparams, cf.fvarparams, cf.foutparams)), dia(m.abstractProg, abstraction)))
      }
      val internalPOs = cdecls.filter(c => c.isInternal && !mapping.exists(_.concreteProc == c.declproc)).map { c =>
        val cf = c.declprocdecl.fpl
        val runs = c.decltype match {
          case InternalOperation1(b, _) => b
          case _ => GlobalSig.true_op
        }
        po(c.declname, abstraction :: invs ::: List(runs),
          box(opprog(cmachine, c, ProgConstrs.mkapl(cf.fvalueparams, cf.fvarparams, cf.foutparams)), internalequivalence.getOrElse(abstraction)))
      }
      val (_, annotations, speclabels) = SpecAssertions.extractAnnotations(specname, Nil, labassertions,
        SpecAssertions.annotations_speclist(subspecs), SpecAssertions.labvars_speclist(subspecs))
      DataASMRefinementSpec6(specname, exportspec, importspec, mapping, abstraction, internalequivalence, crashrestriction,
        csignature, mappedPOs ++ internalPOs, theorems, Nil, Nil, Nil, usedspecs, enr.availablesubmachines_direct, Nil,
        annotations, labassertions, speccomment, enr.specparamsignature, enr.specparamaxioms, enr.specparamdecls,
        enr.specsignature, enr.specgens, enr.specaxioms, enr.specdecls, speclabels)
    }
  }
}
