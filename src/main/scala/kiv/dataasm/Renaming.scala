/*
 * Renames a data ASM specification: state variables are replaced in every expression, program,
 * contract and assertion, and if the ASM's own name is mapped, each procedure's name prefix is
 * swapped and the resulting procedure morphism is applied throughout. mkdataasmrenamingspec is the
 * entry point: it builds one StateVarRenaming, makes the original signature current and calls the
 * RenamingASM applyRenaming on the DataASMSpec7. applyRenaming first recurses into subspecs
 * through the three self-typed traits with the same two maps, then rebuilds its own parts with the
 * private rename helpers. Almost every helper compares its results with eq and returns its input
 * object when nothing changed, so unchanged subtrees keep their identity.
 */
package kiv.dataasm

import kiv.expr._
import kiv.instantiation.Instlist
import kiv.printer.Prettyprint._
import kiv.prog._
import kiv.signature._
import kiv.spec._
import kiv.util.Primitive.{smap, smapcar}
import kiv.util.Typeerror

/**
 * Defines renaming functionality (=morphism application) on DataASMs, i.e. functions that transform
 * a DataASM to a new/renamed one.
 *
 * The functionality is provided in the RenamingASM/-ReducedASM/-RenamedASM/-DataASMType traits.
 *
 * State variables occurring free in expressions (or more specific programs/contracts etc.) will be renamed.
 *
 * Concerning renaming data asms:
 * - all procedure names of a data asm must start with the name of the data asm, followed by an underscore
 * - if renaming the name of a data asm, all its procedure names are renamed accordingly (i.e. the new name of
 * the data asm is prepended again), and the procedure renamings are computed from the name renaming.
 */
object Renaming {

  /** Create the renaming spec and apply the substitution. */
  def mkdataasmrenamingspec(specName: String, baseSpec: Spec, originalASM: DataASMSpec7, stateVarrens: List[Varren],
                            asmNameRenaming: Map[Symbol, Symbol]): Spec = {
    // One StateVarRenaming is built here and passed unchanged to every nested applyRenaming call,
    // so nested ASMs and the top ASM use the same old-to-new variable pairs.
    val stateVarRenaming = StateVarRenaming(stateVarrens)
    // Runs before applyRenaming, so the original ASM's signature is the current one while the
    // renaming below runs.
    DefNewSig.setcurrentsig(originalASM.specsignature)
    // Only this top-level call gets Some(specName); the recursive calls on subspecs use the
    // default None and keep their own spec names.
    val renamedASM = originalASM.applyRenaming(stateVarRenaming, asmNameRenaming, Some(specName))
    // The result keeps both the original and the renamed ASM, plus the raw variable renamings and
    // name map used to produce it.
    new DataASMRenamingSpec(specName, baseSpec, originalASM, renamedASM, stateVarrens, asmNameRenaming)
  }

  /**
   * Renames one group of operation declarations and its labelled ranged assertions; the assertions
   * get only the state renaming, since no procedure morphism is passed to them.
   */
  private def renameOpdeclWA(decl: OpdeclsWithAssertions, stateRenaming: StateVarRenaming, procMorphism: Morphism): OpdeclsWithAssertions = {
        val renOpdecls = decl.opdeclarationlist map {
      opdecl => renameOpdecl(opdecl, stateRenaming, procMorphism)
    }

    // Each ranged assertion is handled by renameLabelRangedAssertions, which leaves it untouched
    // when no assertion changed.
    val renAssertions = decl.labassertions map {renameLabelRangedAssertions(_, stateRenaming)}

    OpdeclsWithAssertions(renOpdecls, renAssertions)
  }

  /**
   * The cast holds because renameAnydecl returns either the input or a copy of it when given an
   * Opdeclaration0.
   */
  private def renameOpdecl(decl: Opdeclaration0, stateRenaming: StateVarRenaming, procMorphism: Morphism): Opdeclaration0 = {
    renameAnydecl(decl, stateRenaming, procMorphism).asInstanceOf[Opdeclaration0]
  }

  /**
   * Traverses the anydecl structure and replaces the state vars according to the substitution.
   * Rather brittle because we have to explicitly handle every case and we might forget some.
   */
  private def renameAnydecl(anydecl: Anydeclaration, stateRenaming: StateVarRenaming, procMorphism: Morphism): Anydeclaration = {
    // Opdeclaration0 is tested before the general Declaration case, so operation declarations also
    // get their operation type and contract renamed; any other declaration kind is rejected.
    anydecl match {
      // Opdeclaration
      case decl:Opdeclaration0 =>
        // The procedure declaration, operation type and optional contract are the only parts
        // renamed; the name and the last field are kept.
        val Opdeclaration0(_, declprocdecl, decltype, contract, _) = decl
        val renProcdecl = renameProcdecl(declprocdecl, stateRenaming, procMorphism)
        val renOptype = renameOperationtype(decltype, stateRenaming, procMorphism)
        val renContract = contract.map(c => renameContract(c, stateRenaming))
        // If all three renamed parts are the same objects as before, the original declaration is
        // returned instead of a copy.
        if ((declprocdecl eq renProcdecl) && (renOptype eq decltype) && (renContract eq contract)) decl
        else decl.copy(declprocdecl = renProcdecl, decltype = renOptype, contract = renContract)
      // Declaration
      case decl:Declaration =>
        val renProcdecl = renameProcdecl(decl.declprocdecl, stateRenaming, procMorphism)
        if (decl.declprocdecl eq renProcdecl) decl
        else decl.copy(declprocdecl=renProcdecl)
      case _ =>
        // Raised for declaration kinds this traversal does not handle, naming the offending
        // declaration.
        throw Typeerror(xformat("Unsupported type of declaration ~A while renaming Data ASM.", anydecl.declname))
    }
  }

  /**
   * Applies the procedure morphism first, then substitutes state variables in the formal
   * parameters and the body of the already renamed declaration.
   */
  private def renameProcdecl(procdecl: Procdecl, stateRenaming: StateVarRenaming, procMorphism: Morphism): Procdecl = {
    // The morphism is applied to the whole procedure declaration before the state variables are
    // touched.
    val renProcdecl0 = procdecl.apply_morphism(procMorphism)
    val renFpl = {
      val Fpl(vals, vars, outs) = renProcdecl0.fpl
      // Each parameter is looked up in the state map; parameters not in it stay the same, e.g.
      // with s mapped to t the value parameters (x, s) become (x, t).
      def rename(vs: List[Xov]) = vs map stateRenaming.getRenamed
      Fpl(rename(vals), rename(vars), rename(outs))
    }
    // The body is rewritten with the same old and new state variable lists as expressions use.
    val renProg = stateRenaming.replaceInProg(renProcdecl0.prog)

    if ((renProcdecl0.fpl eq renFpl) && (renProcdecl0.prog eq renProg)) renProcdecl0
    else renProcdecl0.copy(fpl = renFpl, prog = renProg)
  }

  /**
   * Only formulas carried by an operation type are state-renamed; a ghost-code-generated operation
   * instead gets its source procedure renamed by the procedure morphism.
   */
  private def renameOperationtype(optype: OperationType, stateRenaming: StateVarRenaming, procMorphism: Morphism): OperationType = {
    optype match {
      case InterfaceOperation => InterfaceOperation
      // Auxiliary operations carry nothing to rename and are returned as they are.
      case a:AuxiliaryOperation0 => a
      case RecoveryOperation(cond) =>
        val renCond = stateRenaming.replaceInExpr(cond)
        RecoveryOperation(renCond)
      case InitializationOperation(cond) =>
        val renCond = stateRenaming.replaceInExpr(cond)
        InitializationOperation(renCond)
      // The condition saying when the internal operation runs is renamed; the thread id is kept
      // unchanged.
      case InternalOperation1(runsWhen, threadId) =>
        val renRunsWhen = stateRenaming.replaceInExpr(runsWhen)
        InternalOperation1(renRunsWhen, threadId)
      case GeneratedOperation(GhostcodeRemoval(sourceProc)) =>
        val renSourceProc = sourceProc.ap_morphism(procMorphism)
        GeneratedOperation(GhostcodeRemoval(renSourceProc))
    }
  }

  /**
   * Both contract shapes get every formula state-renamed, including the established and
   * strengthened parts of an incremental contract; guards and exception specifications are renamed
   * element by element.
   */
  private def renameContract(contract: OperationContract, stateRenaming: StateVarRenaming): OperationContract = {
    contract match {
      case Contract0(pre, guar, guards, post, throws) =>
        // The guards list is mapped with the expression replacement.
        val renamedGuards = smapcar(stateRenaming.replaceInExpr)(guards)
        val renamedThrows = smapcar(renameOpExceptionSpecification(_, stateRenaming))(throws)
        Contract0(stateRenaming.replaceInExpr(pre), stateRenaming.replaceInExpr(guar), renamedGuards,
                  stateRenaming.replaceInExpr(post), renamedThrows)
      case IncrementalContract0(establishedPre, establishedGuar, establishedPost,
                                strengthenedPre, strengthenedGuar, strengthenedPost,
                                guards, throws) =>
        val renamedGuards = smapcar(stateRenaming.replaceInExpr)(guards)
        val renamedThrows = smapcar(renameOpExceptionSpecification(_, stateRenaming))(throws)
        IncrementalContract0(stateRenaming.replaceInExpr(establishedPre),
                             stateRenaming.replaceInExpr(establishedGuar),
                             stateRenaming.replaceInExpr(establishedPost),
                             stateRenaming.replaceInExpr(strengthenedPre),
                             stateRenaming.replaceInExpr(strengthenedGuar),
                             stateRenaming.replaceInExpr(strengthenedPost),
                             renamedGuards, renamedThrows)
    }
  }

  /**
   * The cast holds because renameExceptionSpecification returns either its input or a copy of it
   * when given an OpExceptionSpecification.
   */
  private def renameOpExceptionSpecification(opExcSpec: OpExceptionSpecification, stateRenaming: StateVarRenaming): OpExceptionSpecification = {
    renameExceptionSpecification(opExcSpec, stateRenaming).asInstanceOf[OpExceptionSpecification]
  }

  /**
   * Of both exception specification kinds only the formula is state-renamed; the other field of an
   * operation exception specification is kept by copy.
   */
  private def renameExceptionSpecification(excSpec: ExceptionSpecification, stateRenaming: StateVarRenaming): ExceptionSpecification = {
    excSpec match {
      case ops:OpExceptionSpecification =>
        val OpExceptionSpecification(_, fma) = ops
        val renamedFma = stateRenaming.replaceInExpr(fma)
        // An unchanged formula gives back the original specification object.
        if (fma eq renamedFma) excSpec
        else ops.copy(fma=renamedFma)
      case defs:DefaultExceptionSpecification =>
        val DefaultExceptionSpecification(fma) = defs
        val renamedFma = stateRenaming.replaceInExpr(fma)
        if (fma eq renamedFma) excSpec
        else defs.copy(fma=renamedFma)
    }
  }

  /**
   * Renames a spec label: its optional procedure goes through the procedure morphism and its
   * variable list through the state map.
   */
  private def renameSpecLabel(lv: LabelVars1, stateRenaming: StateVarRenaming, procMorphism: Morphism): LabelVars1 = {
    // A label without a spec name is treated as an internal error and raised before any renaming.
    if (lv.specname.isEmpty) {
      throw Typeerror(xformat("Internal error: LabelVars ~A does not contain a specname.", lv))
    }

    val renamedOptProc = lv.optproc.map(_.ap_morphism(procMorphism))
    val renamedXovlist = lv.xovlist.map(stateRenaming.getRenamed)

    // When neither the procedure nor the variable list changed, the label object itself is
    // returned.
    if ((lv.optproc eq renamedOptProc) && (lv.xovlist eq renamedXovlist)) lv
    else lv.copy(optproc = renamedOptProc, xovlist = renamedXovlist)
  }

  /**
   * Annotations tied to a procedure: the procedure is renamed by the morphism and each of its
   * assertions by renameAssertion.
   */
  private def renameLabelAssertions(labasserts: LabelAssertions2,
                                    stateRenaming: StateVarRenaming, procMorphism: Morphism): LabelAssertions2 = {
    val renamedProc = labasserts.proc.ap_morphism(procMorphism)
    val renamedAssertions = smapcar {
      a:Assertion => renameAssertion(a, stateRenaming)
    }(labasserts.assertions)

    if ((renamedProc eq labasserts.proc) && (renamedAssertions eq labasserts.assertions)) labasserts
    else labasserts.copy(proc = renamedProc, assertions = renamedAssertions)
  }

  /**
   * Ranged assertions carry no procedure, so only their assertions are renamed.
   */
  private def renameLabelRangedAssertions(labasserts: LabelRangedAssertions0, stateRenaming: StateVarRenaming): LabelRangedAssertions0 = {
    val renamedAssertions = smapcar {
      a:Assertion => renameAssertion(a, stateRenaming)
    }(labasserts.assertions)

    if (renamedAssertions eq labasserts.assertions) labasserts
    else labasserts.copy(assertions = renamedAssertions)
  }

  /**
   * Rewrites one assertion by kind; call and skip-call assertions are passed through unchanged,
   * the others have their formulas state-renamed.
   */
  private def renameAssertion(assert: Assertion, stateRenaming: StateVarRenaming): Assertion = {
    assert match {
      case ca:CallAssertion => ca
      case ca:SkipCallAssertion => ca
      case a:ContractAssertion =>
        val (inst, followupAssert) = (a.inst, a.followupAssert)
        // The keys of the instantiation stay; only each substituted expression is renamed, e.g. x
        // mapped to s becomes x mapped to t when s is renamed to t.
        val renamedSubst = inst.subst.transform {
          case (x, e) => stateRenaming.replaceInExpr(e)
        }
        // The optional follow-up assertion is renamed by recursion.
        val renamedFollowup = smap {
          b:Assertion => renameAssertion(b, stateRenaming)
        }(followupAssert)
        if ((renamedSubst eq inst.subst) && (renamedFollowup eq followupAssert)) a
        else a.copy(inst = new Instlist(renamedSubst, inst.tysubst), followupAssert = renamedFollowup)
      case a:WfAssertion =>
        val (scope, wfbound) = (a.scope, a.wfbound)
        val renamedWfbound = stateRenaming.replaceInExpr(wfbound)
        if (renamedWfbound eq wfbound) a
        else WfAssertion(scope, renamedWfbound)
      case a:StructAssertion =>
        val (scope, structbound) = (a.scope, a.structbound)
        val renamedStructbound = stateRenaming.replaceInExpr(structbound)
        if (renamedStructbound eq structbound) a
        else StructAssertion(scope, renamedStructbound)
      // The invariant, each exception specification and the optional well-founded bound are
      // renamed; the scope stays the same.
      case a:InvariantAssertion =>
        val (scope, invariant, exceptions, optwfbound) = (a.scope, a.invariant, a.exceptions, a.optwfbound)
        val renamedInvariant = stateRenaming.replaceInExpr(invariant)
        val renamedExceptions = smapcar(renameExceptionSpecification(_, stateRenaming))(exceptions)
        val renamedOptWfbound = smap(stateRenaming.replaceInExpr)(optwfbound)
        if ((renamedInvariant eq invariant) && (renamedExceptions eq exceptions) && (renamedOptWfbound eq optwfbound)) a
        else InvariantAssertion(scope, renamedInvariant, renamedExceptions, renamedOptWfbound)
      case a:AssumeInvariantAssertion =>
        val (scope, invariant, exceptions, optwfbound) = (a.scope, a.invariant, a.exceptions, a.optwfbound)
        val renamedInvariant = stateRenaming.replaceInExpr(invariant)
        val renamedExceptions = smapcar(renameExceptionSpecification(_, stateRenaming))(exceptions)
        val renamedOptWfbound = smap(stateRenaming.replaceInExpr)(optwfbound)
        if ((renamedInvariant eq invariant) && (renamedExceptions eq exceptions) && (renamedOptWfbound eq optwfbound)) a
        else AssumeInvariantAssertion(scope, renamedInvariant, renamedExceptions, renamedOptWfbound)
      // Only the cut formula is renamed and the assertion is rebuilt without an identity check, so
      // a new object results even when nothing changed.
      case a:AnyCutAssertion =>
        val (scope, cutfma) = (a.scope, a.cutfma)
        val renamedFma = stateRenaming.replaceInExpr(cutfma)
        a.AnyCutAssertion(scope, renamedFma)
    }
  }

  /** Traits to allow usage renaming with OO style. */
  trait RenamingASM {
    // The self type gives this trait direct access to all DataASMSpec7 fields, and the result is
    // built with self.copy.
    self: DataASMSpec7 =>

        /**
     * Applies the renaming to this DataASMSpec and (potential) subspecs.
     */
    def applyRenaming(stateRenaming: StateVarRenaming, asmNameRenaming: Map[Symbol, Symbol], newSpecname: Option[String] = None): DataASMSpec7 = {
      // Subspecs are renamed first, each data ASM kind by its own applyRenaming with the same
      // maps; any other spec is kept unchanged.
      val renamedSpeclist = smapcar[Spec]({
        case dataASMSpec: DataASMSpec7 => dataASMSpec.applyRenaming(stateRenaming, asmNameRenaming)
        case reducedDataASM: ReducedDataASMSpec => reducedDataASM.applyRenaming(stateRenaming, asmNameRenaming)
        case asmRenamingSpec: DataASMRenamingSpec => asmRenamingSpec.applyRenaming(stateRenaming, asmNameRenaming)
        case spec => spec
      })(this.speclist)

      // 1. case: the asm name is not subject to renaming (== default) --> incorporate results of renaming subspecs
      // (operations on classes), but all other renamings are not applied.
      asmNameRenaming.get(self.name) match {
        case None =>
          // A nested call (no new spec name) whose subspecs did not change returns this very spec
          // object.
          if (newSpecname.isEmpty && (renamedSpeclist eq self.speclist)) self
          else self.copy(specname = newSpecname.getOrElse(self.specname),
                         speclist = renamedSpeclist)

        // 2. case: the name of this asm is subject to renaming --> apply renaming to all procedure names
        // all occurring state vars (incl. those from sub-asms) have to renamed regardless.
        case Some(renAsmName) =>
          // 2.1: Rename state vars
          val renState = self.state map stateRenaming.getRenamed
          // Ghost state variables go through the same map as ordinary state variables.
          val renGhostState = self.ghoststate map stateRenaming.getRenamed

          // 2.2 : Rename all procedure names
          val oldAsmName = self.name.name

          // Interface, internal, auxiliary and generated procedures are gathered in one list; the
          // zip below relies on renAsmProcs keeping this order.
          val asmProcs = self.interface ::: self.internal ::: self.auxiliary ::: self.generated
          val renAsmProcs =  asmProcs map { proc =>
            val oldProcName = proc.procsym.name
            // Precondition: each procedure name begins with the old ASM name and an underscore;
            // otherwise a Typeerror is raised before anything is built.
            if (!oldProcName.startsWith(oldAsmName + "_")) {
              throw Typeerror(xformat("Internal error: Name of procedure ~A of ASM ~A does not start with ASM name prefix.", proc,  self.name))
            }

            // The old prefix is cut off and the new name put in front, e.g. ASM Buf renamed to Q
            // turns Buf_put into Q + _put = Q_put.
            proc.copy(procsym = Symbol(renAsmName.name + oldProcName.substring(oldAsmName.length)))
          }
          // Each old declaration is paired with its renamed copy to form one procedure renaming;
          // together they make the ASM's procedure morphism.
          val procRens = (asmProcs zip renAsmProcs) map {case (oldProc, newProc) => MorphismConstrs.mkprocren(oldProc, newProc, "")}
          val procMorphism = MorphismConstrs.mkmorphism(procRens)

          // The morphism is checked against the original signature and its domain extended; this
          // extended morphism is what the declarations, labels and annotations below use.
          val (extProcMorphism, errmsgs) = CheckRenActspec.check_morphism_and_extend_domain(
            procMorphism, self.specsignature, procMorphism.symrenlist, Nil, None)

          // Any error message from the check aborts the renaming with all messages.
          if (!errmsgs.isEmpty) {
            throw Typeerror(errmsgs)
          }

          // 2.3 rename other components of the asm besides procedures and state vars
          val renamedDataasmType = self.dataasmtype.applyRenaming(stateRenaming)
          val renamedRawdeclswithassertionslist = self.rawdeclswithassertionslist map { d =>
            renameOpdeclWA(d, stateRenaming, extProcMorphism)
          }
          val renamedDecllist = self.decllist map {d => renameOpdecl(d, stateRenaming, extProcMorphism)}
          val renamedSpecdecls = self.specdecls map {d => renameAnydecl(d, stateRenaming, extProcMorphism)}
          val renamedSpecparamdecls = self.specparamdecls map {d => renameAnydecl(d, stateRenaming, extProcMorphism)}

          // Spec labels use the extended morphism for their optional procedure.
          val renamedSpecLabels = self.speclabels map {lv => renameSpecLabel(lv, stateRenaming, extProcMorphism)}

          val renamedAnnotations = self.annotations map {la =>
            renameLabelAssertions(la, stateRenaming, extProcMorphism)}

          // Obligations and the generated, generated-theorem and derived theorem lists get only
          // the procedure morphism applied to their sequents; derived theorems keep their
          // dependencies.
          val renamedObligations = self.obligations map { thm =>
            thm.copy(theoremseq = thm.theoremseq.ap_morphism(procMorphism))}
          val renamedGenaxiomlist = self.genaxiomlist map { thm =>
            thm.copy(theoremseq = thm.theoremseq.ap_morphism(procMorphism))}
          val renamedGentheoremlist = self.gentheoremlist map { thm =>
            thm.copy(theoremseq = thm.theoremseq.ap_morphism(procMorphism))}
          val renamedDerivedtheoremlist = self.derivedtheoremlist map { case DerivedTheorem(thm, deps) =>
            DerivedTheorem(thm.copy(theoremseq = thm.theoremseq.ap_morphism(procMorphism)), deps)
          }

          // Procedure comments are rekeyed through the morphism and variable comments through the
          // state map, keeping the comment texts.
          val renamedProccommentlist = self.csignature.proccommentlist map { case (p, c) =>
            (p.ap_morphism(procMorphism), c) }
          val renamedVarcommentlist = self.csignature.varcommentlist map { case (v, c) =>
            (stateRenaming.getRenamed(v), c) }

          val renamedCsig = self.csignature.copy(proccommentlist=renamedProccommentlist, varcommentlist=renamedVarcommentlist)

          // The signatures are recomputed from the renamed comment signature, renamed subspecs,
          // the unchanged axiom and theorem lists and the renamed operation declarations, so this
          // must follow their renaming; the third result is not used.
          val (renamedSpecsignature, renamedSpecparamsignature, _) =
            ProofObligations.dataasmspec_signature(renamedCsig, renamedSpeclist,
              self.axiomlist, self.theoremlist, renamedRawdeclswithassertionslist flatMap {_.opdeclarationlist})

          // Without a new spec name the renamed ASM keeps its old spec name, while its ASM name
          // becomes renAsmName.
          val renamedSpecname = newSpecname.getOrElse(self.specname)
          self.copy(specname = renamedSpecname, name = renAsmName, speclist = renamedSpeclist,
                    state = renState, ghoststate = renGhostState, dataasmtype = renamedDataasmType,
                    csignature = renamedCsig,
                    specsignature = renamedSpecsignature, specparamsignature = renamedSpecparamsignature,
                    rawdeclswithassertionslist = renamedRawdeclswithassertionslist,
                    decllist = renamedDecllist, specdecls = renamedSpecdecls, specparamdecls = renamedSpecparamdecls,
                    obligations = renamedObligations,
                    genaxiomlist = renamedGenaxiomlist,
                    gentheoremlist = renamedGentheoremlist, derivedtheoremlist = renamedDerivedtheoremlist,
                    annotations = renamedAnnotations,
                    speclabels = renamedSpecLabels)
      }
    }

  }

  /**
   * Renaming for a reduced data ASM spec, which carries its data ASM in a single field.
   */
  trait RenamingReducedASM {
    self: ReducedDataASMSpec =>

    /**
     * Applies the renaming to this ReducedDataASMSpec and (potential) subspecs.
     */
    def applyRenaming(stateRenaming: StateVarRenaming, asmNameRenaming: Map[Symbol, Symbol]): ReducedDataASMSpec = {
      // Delegates to the wrapped data ASM with the same maps, and copies only if that returned a
      // different object.
      val renamedReducedDataASM = self.reduceddataasm.applyRenaming(stateRenaming, asmNameRenaming)
      if (self.reduceddataasm eq renamedReducedDataASM) self
      else self.copy(reduceddataasm = renamedReducedDataASM)
    }
  }

  /**
   * Renaming for an ASM renaming spec: only its renamed ASM is renamed again; its stored original
   * ASM is left as it was.
   */
  trait RenamingRenamedASM {
    self: DataASMRenamingSpec =>

    /**
     * Applies the renaming to this DataASMRenamingSpec and (potential) subspecs.
     */
    def applyRenaming(stateRenaming: StateVarRenaming, asmNameRenaming: Map[Symbol, Symbol]): DataASMRenamingSpec = {
      val renamedRenamedDataASM = self.renamedASM.applyRenaming(stateRenaming, asmNameRenaming)
      if (self.renamedASM eq renamedRenamedDataASM) self
      else self.copy(renamedASM = renamedRenamedDataASM)
    }
  }

  /**
   * Renames the formulas held by the ASM type: invariants, guarantees and, for concurrent ASMs,
   * idle, termination, atomic guards and ownership data.
   */
  trait RenamingDataASMType {
    self: DataASMType =>

    def applyRenaming(stateRenaming: StateVarRenaming): DataASMType = {
        self match {
        // For a sequential ASM the invariants keep their names while their expressions are
        // renamed; an unchanged result returns self.
        case SequentialDataASM(invariants, establishedInvariants, explicitGuarantee, establishedGuarantee) =>
          val renamedInvariants = smapcar(renameNamedExpr(_, stateRenaming))(invariants)
          val renamedEstablishedInvariants = smapcar(renameNamedExpr(_, stateRenaming))(establishedInvariants)
          val renamedExpGuarantee = stateRenaming.replaceInExpr(explicitGuarantee)
          val renamedEstablishedExpGuarantee = stateRenaming.replaceInExpr(establishedGuarantee)

          if ((renamedInvariants eq invariants) && (renamedEstablishedInvariants eq establishedInvariants) &&
            (renamedExpGuarantee eq explicitGuarantee) && (renamedEstablishedExpGuarantee eq establishedGuarantee)) self
          else SequentialDataASM(renamedInvariants, renamedEstablishedInvariants,
            renamedExpGuarantee, renamedEstablishedExpGuarantee)
        // For a concurrent ASM, isFinal and owner are carried over unchanged; every other
        // component is renamed.
        case ConcurrentDataASM(isFinal, invariants, establishedInvariants, explicitGuarantee, establishedGuarantee,
        idle, establishedIdle, terminationCriterion,
        atomicguards, owner, ownershipfields, exprownershiphierarchy, establishedexprownershiphierarchy,
        asmownershiphierarchy, invariantexpressions, establishedInvariantExpressions) =>
          val renamedInvariants = smapcar(renameNamedExpr(_, stateRenaming))(invariants)
          val renamedEstablishedInvariants = smapcar(renameNamedExpr(_, stateRenaming))(establishedInvariants)
          val renamedExpGuarantee = stateRenaming.replaceInExpr(explicitGuarantee)
          val renamedEstablishedExpGuarantee = stateRenaming.replaceInExpr(establishedGuarantee)

          val renamedIdle = stateRenaming.replaceInExpr(idle)
          val renamedEstablishedIdle = stateRenaming.replaceInExpr(establishedIdle)

          // The termination criterion has its predicate renamed by renameTerminationCriterion.
          val renamedTerminationCriterion = renameTerminationCriterion(terminationCriterion, stateRenaming)

          val renamedAtomicguards = smapcar(stateRenaming.replaceInExpr)(atomicguards)

          // Ownership fields and both expression ownership hierarchies are renamed element by
          // element; the ASM hierarchy renames its owner and guarded state.
          val renamedOwnershipfields = smapcar(renameOwnershipField(_, stateRenaming))(ownershipfields)
          val renamedOHierarchy = smapcar(renameExprOwnedBy(_, stateRenaming))(exprownershiphierarchy)
          val renamedEstablishedOHierarchy = smapcar(renameExprOwnedBy(_, stateRenaming))(establishedexprownershiphierarchy)
          val renamedAsmOHierarchy = smapcar(renameAsmOwnedBy(_, stateRenaming))(asmownershiphierarchy)

          val renamedInvariantExprs = smapcar(renameInvariantExpr(_, stateRenaming))(invariantexpressions)
          val renamedEstablishedInvariantExprs = smapcar(renameInvariantExpr(_, stateRenaming))(establishedInvariantExpressions)

          if ((renamedInvariants eq invariants) && (renamedEstablishedInvariants eq establishedInvariants) &&
            (renamedExpGuarantee eq explicitGuarantee) && (renamedEstablishedExpGuarantee eq establishedGuarantee) &&
            (renamedIdle eq idle) && (renamedEstablishedIdle eq establishedIdle) &&
            (renamedTerminationCriterion eq terminationCriterion) && (renamedAtomicguards eq atomicguards) &&
            (renamedOwnershipfields eq ownershipfields) &&
            (renamedOHierarchy eq exprownershiphierarchy) && (renamedEstablishedOHierarchy eq establishedexprownershiphierarchy) &&
            (renamedAsmOHierarchy eq asmownershiphierarchy) &&
            (renamedInvariantExprs eq invariantexpressions) && (renamedEstablishedInvariantExprs eq establishedInvariantExpressions)) self
          else
            // A new ConcurrentDataASM is built only when at least one of the renamed components is
            // a different object.
            ConcurrentDataASM(isFinal, renamedInvariants, renamedEstablishedInvariants,
            renamedExpGuarantee, renamedEstablishedExpGuarantee,
            renamedIdle, renamedEstablishedIdle, renamedTerminationCriterion,
            renamedAtomicguards, owner, renamedOwnershipfields,
            renamedOHierarchy, renamedEstablishedOHierarchy, renamedAsmOHierarchy,
            renamedInvariantExprs, renamedEstablishedInvariantExprs)
      }
    }

    /**
     * Only the expression of a named expression is renamed; its name stays.
     */
    private def renameNamedExpr(nexpr: NamedExpr, stateRenaming: StateVarRenaming): NamedExpr = {
      val renamedExpr = stateRenaming.replaceInExpr(nexpr.expr)
      if (renamedExpr eq nexpr.expr) nexpr
      else nexpr.copy(expr = renamedExpr)
    }

    /**
     * Both the expression and the list of quantified variables are renamed, the variables through
     * the state map.
     */
    private def renameInvariantExpr(invExpr: InvariantExpression, stateRenaming: StateVarRenaming): InvariantExpression = {
      val renamedExpr = stateRenaming.replaceInExpr(invExpr.expr)
      val renamedQuantified = smapcar(stateRenaming.getRenamed)(invExpr.quantified)
      if ((renamedExpr eq invExpr.expr) && (renamedQuantified eq invExpr.quantified)) invExpr
      else invExpr.copy(expr = renamedExpr, quantified = renamedQuantified)
    }

    private def renameOwnershipField(ownershipField: OwnershipField, stateRenaming: StateVarRenaming): OwnershipField = {
      val renamedField = stateRenaming.replaceInExpr(ownershipField.field)
      if (renamedField eq ownershipField.field) ownershipField
      else ownershipField.copy(field = renamedField)
    }

    /**
     * Renames both ownee and owner expressions and the single guarded state variable.
     */
    private def renameExprOwnedBy(ownedByExpr: ExprOwnedBy, stateRenaming: StateVarRenaming): ExprOwnedBy = {
      val renamedOwnee = stateRenaming.replaceInExpr(ownedByExpr.ownee)
      val renamedOwner = stateRenaming.replaceInExpr(ownedByExpr.owner)
      val renamedGuardedState = stateRenaming.getRenamed(ownedByExpr.guardedstate)

      if ((renamedOwnee eq ownedByExpr.ownee) && (renamedOwner eq ownedByExpr.owner) && (renamedGuardedState eq ownedByExpr.guardedstate)) ownedByExpr
      else ownedByExpr.copy(ownee = renamedOwnee, owner = renamedOwner, guardedstate = renamedGuardedState)
    }

    /**
     * Renames the owner expression and each variable in the guarded state list.
     */
    private def renameAsmOwnedBy(ownedByExpr: ASMOwnedBy1, stateRenaming: StateVarRenaming): ASMOwnedBy1 = {
      val renamedOwner = stateRenaming.replaceInExpr(ownedByExpr.owner)
      val renamedGuardedState = smapcar(stateRenaming.getRenamed)(ownedByExpr.guardedstate)

      if ((renamedOwner eq ownedByExpr.owner) && (renamedGuardedState eq ownedByExpr.guardedstate)) ownedByExpr
      else ownedByExpr.copy(owner = renamedOwner, guardedstate = renamedGuardedState)
    }

    /**
     * Every criterion with a predicate gets it state-renamed; NoTerminationCriterion is returned
     * unchanged.
     */
    private def renameTerminationCriterion(criterion: TerminationCriterion, stateRenaming: StateVarRenaming): TerminationCriterion = {
      criterion match {
        case NoTerminationCriterion => NoTerminationCriterion
        case DeadlockFreedom(pred) =>
          val renamedPred = stateRenaming.replaceInExpr(pred)
          DeadlockFreedom(renamedPred)
        case LockFreedom(pred) =>
          val renamedPred = stateRenaming.replaceInExpr(pred)
          LockFreedom(renamedPred)
      }
    }
  }
}
