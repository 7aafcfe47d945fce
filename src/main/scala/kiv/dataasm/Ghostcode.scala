package kiv.dataasm

import kiv.prog._
import kiv.parser.Location
import kiv.expr._
import kiv.util.Primitive._
import kiv.printer.Prettyprint._
import kiv.util.Typeerror

/**
 * Enables the transformation of a list of declarations into a corresponding list of ghost code-free declarations
 * and the detection of incorrect use of ghostcode in a declaration.
 *
 * The RM-Ghost types of all procedures (declared by the operation declarations of the machine and by the
 * specification declarations) are calculated on construction and used both for the ghost code removal
 * ([[makeGhostfreeOperationDeclarations()]]) and for the checks ([[checkGhostcodeOpdeclarations()]]).
 *
 * @param ghoststate all ghost variables of the machine
 * @param threadid the optional variable for the current thread; it is not treated as a ghost variable
 *                 in the parameters of calls to non-ASM procedures.
 * @param completeSubmachineGhoststate all ghost variables of the complete submachine
 *                                     (including inherited submachines).
 * @param opdecls the operation declarations with ghost code of the machine.
 * @param submachineOpdecls the operation declarations with ghost code of the complete submachine.
 * @param specanydecls the declarations with/without ghost code of the non-ASM procedures.
 * @param use_orig_procnames whether the RM-Ghost procedure types are calculated with the original procedure names.
 */
class Ghostcode(ghoststate : List[Xov], threadid : Option[Xov],
                completeSubmachineGhoststate : List[Xov], opdecls : List[Opdeclaration0],
                submachineOpdecls : List[Opdeclaration0], specanydecls : List[Anydeclaration],
                use_orig_procnames: Boolean = false) {
  /**
   * Union of the machine's and the complete submachine's ghost variables. It is the default set
   * for every check and for every RM-Ghost type calculation below.
   */
  private val completeGhoststate = detunion_eq(ghoststate, completeSubmachineGhoststate)
  // declarations grouped by the procedure they declare
  private val groupedSpecanydecls : Map[Proc, List[Anydeclaration]] = groupSpecanydecls(specanydecls)
  /**
   * Class vals are initialized in declaration order. groupedSpecanydecls and completeGhoststate
   * must be defined above this line, because the builders read them and would otherwise see null.
   */
  private val specanydeclsGhostProcTypes : Map[Proc, RmGhostProcType] = buildGhostProcTypeMap(groupedSpecanydecls)
  private val opdeclGhostProcTypes : Map[Proc, RmGhostProcType] = buildOpdeclGhostProcTypeMap(opdecls)

  // Procedures declared by operations and by spec declarations must be disjoint. Otherwise `++` on
  // the next line would silently let the operation's type override the spec type.
  assert(opdeclGhostProcTypes.keySet.intersect(specanydeclsGhostProcTypes.keySet).isEmpty)
  private val completeGhostTypeMap = specanydeclsGhostProcTypes ++ opdeclGhostProcTypes
  // callee bodies currently being checked, with their ghost formal parameters and ghost-statement flag
  private var calleesInCheck : Set[(Proc, List[Xov], Boolean)] = Set()

  /**
   * Given a list of (possibly ghost code-containing) operation declarations,
   * generate a list of new ghost code-free operation declarations with ghost code removed from the
   * procedure declaration and the contract.
   * @param opdecls a list of declarations with ghost code.
   * @return the list of pairs of the original procedure and the new declaration named `<declname>_ghostfree`
   *         of type [[GhostcodeRemoval]].
   * @see [[GhostcodeRemoval]], [[Ghostcode.completeGhostTypeMap]]
   */
  def makeGhostfreeOperationDeclarations(opdecls : List[Opdeclaration0]) : List[(Proc, Opdeclaration0)] = {
    // Precondition: every passed declaration must be one of the constructor's opdecls, so its
    // procedure already has an RM-Ghost type.
    assert(subsetp_eq(opdecls.map(x => x.declprocdecl.proc), opdeclGhostProcTypes.keys.toList))
    // Declarations whose procedure cannot have ghost code removed yield None and are dropped, so
    // the result may be shorter than the input.
    opdecls.flatMap(opdecl => makeGhostfreeOperationDeclaration(opdecl))
  }

  /**
   * Given a (possibly ghost code-containing) operation declaration,
   * generate a new ghost code-free operation declaration with ghost code removed from the
   * procedure declaration and the contract.
   * @param opdecl a declaration with ghost code.
   * @return the original procedure and the new declaration named `<declname>_ghostfree` of type
   *         [[GhostcodeRemoval]], if ghost code can be removed from the procedure declaration.
   * @see [[GhostcodeRemoval]], [[Ghostcode.completeGhostTypeMap]]
   */
  private def makeGhostfreeOperationDeclaration(opdecl : Opdeclaration0) : Option[(Proc, Opdeclaration0)] = {
    val Opdeclaration0(declname, declprocdecl, optype, contract, _) = opdecl // orginal operation declaration
    // The body is rewritten using the RM-Ghost types of all known procedures. The contract only
    // needs the ghost state.
    val ghostfreeProcdecl = declprocdecl.rmGhost(completeGhoststate, completeGhostTypeMap)
    // Computed even when the procedure removal yields None; in that case it is discarded.
    val ghostfreeContract = contract.map(_.rmGhost(completeGhoststate))
    for (gfprocdecl <- ghostfreeProcdecl) yield {
      val originalProc = declprocdecl.proc
      (originalProc, Opdeclaration0(declname + "_ghostfree", gfprocdecl, GeneratedOperation(GhostcodeRemoval(originalProc)), ghostfreeContract,
        "Declaration with removed ghost code generated from '" + declname + "'."))
    }
  }

  /**
   * Check that the ghost code of the given list of ghost-containing declarations is used correctly.
   * @param opdecls the list of operation declarations to check.
   * @see [[checkGhostcodeOpdeclaration]]
   */
  def checkGhostcodeOpdeclarations(opdecls : List[Opdeclaration0]) {
    opdecls.foreach(x => checkGhostcodeOpdeclaration(x))
  }

  /**
   * Check that the ghost code of the given ghost-containing declaration is used correctly.
   * @param opdecl the operation declaration to check.
   * @see [[checkGhostcodeOpdeclarations()]]
   */
  def checkGhostcodeOpdeclaration(opdecl : Opdeclaration0) {
    val optloc1 = opdecl.location
    val declloc = if (optloc1 == null) None else Some(optloc1) // the location may be unset
    checkGhostcodeProcdecl(opdecl.declprocdecl, declloc)
  }

  /**
   * Check that the procedure declared in the procdecl
   * with the optional location declloc of the declaration for reporting only
   *  uses ghost code correctly, i.e.
   * - It does not contain ghostvariables in loop conditions,
   * - non-ghost assignments do not use ghostvariables,
   * - Ghost statements do not modify non-ghost variables.
   *
   * @param procdecl the procedure declaration to check
   * @param declloc  the optional declaration location for error reporting
   * @throws Typeerror if the ghost code is invalid
   */
  def checkGhostcodeProcdecl(procdecl : Procdecl, declloc : Option[Location]) {
    val Procdecl(proc, _, prog) = procdecl
    checkGhostcode(prog, proc, declloc)
  }

  /**
   * Check that the given program (in the declaration of procedure `declproc` `(declloc)`) does not contain any illegal
   * use of ghostcode.
   * @param prog           the program to check.
   * @param declproc       the name of the procedure in which `prog` is the body.
   * @param declloc        the location of `prog` (for error reporting).
   * @param ghostvars      the ghostvariables wrt. to which the program should be checked.
   * @param inGhostStatementp
   *                       whether the program `prog` is already part of a ghost statement.
   */
  private def checkGhostcode(prog : PExpr, declproc : Proc, declloc : Option[Location],
                             ghostvars : List[Xov] = completeGhoststate, inGhostStatementp : Boolean = false) {
    // declproc and declloc name the declaration being reported. For a recursive check of a
    // callee's body, they are the callee and None.
    def checkGhostcodeError(msg : String) = throw Typeerror(xformat("Illegal use of ghost code in declaration of procedure '~A': " + msg, declproc), declloc)

    // A program form not listed below raises a MatchError.
    prog match {
      case Skip =>
      case Abort =>
      case Comp(prog1, prog2) =>
        checkGhostcode(prog1, declproc, declloc, ghostvars, inGhostStatementp)
        checkGhostcode(prog2, declproc, declloc, ghostvars, inGhostStatementp)
      case parasg : Parasg1 =>
        parasg.assignlist1.foreach(_.checkGhostcode(ghostvars, declproc, declloc, inGhostStatementp))
      case If(bxp, prog1, prog2) => checkGhostcodeIf(bxp, prog1, prog2)
      case Itlif(bxp, prog1, prog2) => checkGhostcodeIf(bxp, prog1, prog2)
      // Loops are rejected inside ghost statements, and their condition may never mention ghost
      // variables.
      case While(bxp, prog) => checkGhostcodeLoop(bxp, prog)
      case Itlwhile(bxp, prog) => checkGhostcodeLoop(bxp, prog)
      // Arguments are swapped: the counter expression cxp is checked as the condition, so it must
      // not contain ghost variables either.
      case Loop(prog, cxp) => checkGhostcodeLoop(cxp, prog)
      case Let(vl, prog) => checkGhostcodeLet(vl, prog)
      case Itllet(vl, prog) => checkGhostcodeLet(vl, prog)
      case Choose(choosevl, simplebxp, prog1, prog2) => checkGhostcodeChoose(choosevl, simplebxp, prog1, prog2)
      case Itlchoose(choosevl, simplebxp, prog1, prog2) => checkGhostcodeChoose(choosevl, simplebxp, prog1, prog2)
      case Por(prog1, prog2) =>
        checkGhostcode(prog1, declproc, declloc, ghostvars, inGhostStatementp)
        checkGhostcode(prog2, declproc, declloc, ghostvars, inGhostStatementp)
      case Itlpor(prog1, prog2) =>
        checkGhostcode(prog1, declproc, declloc, ghostvars, inGhostStatementp)
        checkGhostcode(prog2, declproc, declloc, ghostvars, inGhostStatementp)
      case Call(proc, apl : Apl) =>
        val varparams = apl.avarparams
        val outparams = apl.aoutparams
        // Var and out parameters are the ones a call modifies. Inside a ghost statement, all of
        // them must be ghost variables.
        val nonghostmodparams = detdifference_eq(varparams ++ outparams, ghostvars)
        if(inGhostStatementp && nonghostmodparams.nonEmpty)
          checkGhostcodeError(xformat("Call ~A is part of a ghost statement, but modifies non-ghostvariable parameters ~{~A~^,~}.", prog, nonghostmodparams))
        else
          checkGhostcodeCall(proc, apl, inGhostStatementp)
      // Unlike Call, a Bcall is rejected in a ghost statement regardless of its parameters.
      case bcall : Bcall =>
        notInGhoststatementAllowed()
        checkGhostcodeCall(bcall.proc, bcall.apl, inGhostStatementp)
      // Precalls must not reach this check; the error carries no location.
      case _ : Precall => throw Typeerror(xformat("Error in Ghostcode.checkGhostcode: Unexpected precall ~A found.", prog))
      case Throw0(_, _) => notInGhoststatementAllowed()
      case TryCatch(prog, eh) =>
        checkGhostcode(prog, declproc, declloc, ghostvars, inGhostStatementp)
        eh.foreach(x => checkGhostcode(x.prog, declproc, declloc, ghostvars, inGhostStatementp))
      case Pstar(prog) =>
        notInGhoststatementAllowed()
        checkGhostcode(prog, declproc, declloc, ghostvars, inGhostStatementp)
      case Atomic(_, _, prog) => checkGhostcode(prog, declproc, declloc, ghostvars, inGhostStatementp)
      case When(prog) =>
        checkGhostcode(prog, declproc, declloc, ghostvars, inGhostStatementp)
      case Exprprog(_) => notInGhoststatementAllowed()
      case Forall(_, bxp, prog, _) =>
        notInGhoststatementAllowed()
        // Unlike loop conditions, which use vars, only the free variables of the Forall condition
        // are checked.
        val bxpghostvars = detintersection_eq(bxp.free, ghostvars)
        if(bxpghostvars.nonEmpty)
          checkGhostcodeError(xformat("'bxp' of Forall uses ghost-variables ~{~A~^,~}.", bxpghostvars))
        checkGhostcode(prog, declproc, declloc, ghostvars, inGhostStatementp)
      case Pblocked => notInGhoststatementAllowed()
      case Rpar(prog1, prog2) =>
        notInGhoststatementAllowed()
        checkGhostcode(prog1, declproc, declloc, ghostvars, inGhostStatementp)
        checkGhostcode(prog2, declproc, declloc, ghostvars, inGhostStatementp)
      case Apar(prog1, prog2) =>
        notInGhoststatementAllowed()
        checkGhostcode(prog1, declproc, declloc, ghostvars, inGhostStatementp)
        checkGhostcode(prog2, declproc, declloc, ghostvars, inGhostStatementp)
      case Spar(prog1, prog2) =>
        notInGhoststatementAllowed()
        checkGhostcode(prog1, declproc, declloc, ghostvars, inGhostStatementp)
        checkGhostcode(prog2, declproc, declloc, ghostvars, inGhostStatementp)
      case IntPar(_, prog1, _, prog2, _, _) =>
        notInGhoststatementAllowed()
        checkGhostcode(prog1, declproc, declloc, ghostvars, inGhostStatementp)
        checkGhostcode(prog2, declproc, declloc, ghostvars, inGhostStatementp)
      case Await(_) =>
        notInGhoststatementAllowed()
      case Annotated(_, _, _, Some(prog)) =>
        checkGhostcode(prog, declproc, declloc, ghostvars, inGhostStatementp)
      case Annotated(_, _, _, None) =>
      case Labeled3(_, _, _, _, Some(prog)) =>
        checkGhostcode(prog, declproc, declloc, ghostvars, inGhostStatementp)
      case Labeled3(_, _, _, _, None) =>
      // Return statements are accepted without any check.
      case ReturnProg(_, _) =>
    }

    def checkGhostcodeLoop(bxp : PExpr, prog0 : PExpr) {
      notInGhoststatementAllowed()
      // condition must not contain a ghostvariable
      val bxpGhostvars = detintersection_eq(bxp.vars, ghostvars)
      if(bxpGhostvars.nonEmpty)
        checkGhostcodeError(xformat("Condition of (while-)loop ~A contains ghostvariables ~{~A~^,~}.", prog, bxpGhostvars))
      checkGhostcode(prog0, declproc, declloc, ghostvars, inGhostStatementp)
    }

    def checkGhostcodeIf(bxp : PExpr, prog1 : PExpr, prog2 : PExpr) {
      // A ghost variable in the condition makes both branches ghost statements, so they may assign
      // only ghost variables. For example, with ghost g and non-ghost x, `if g > 0 then x := 1` is
      // rejected.
      val ghostStatementp = inGhostStatementp || !disjoint_eq(bxp.vars, ghostvars)
      checkGhostcode(prog1, declproc, declloc, ghostvars, ghostStatementp)
      checkGhostcode(prog2, declproc, declloc, ghostvars, ghostStatementp)
    }

    def checkGhostcodeLet(vl : List[Vdecl], prog0 : PExpr) {
      // Which declared variables become ghost is decided by declaresNewLocalGhostvarp. The
      // extended set applies only inside the body.
      val ghostVdecls = vl.filter(_.declaresNewLocalGhostvarp(ghostvars, inGhostStatementp))
      val extendedGhostvars = detunion_eq(ghostvars, ghostVdecls.map(_.vari))
      checkGhostcode(prog0, declproc, declloc, extendedGhostvars, inGhostStatementp)
    }

    def checkGhostcodeChoose(cvars : List[Xov], bxp : Expr, prog1 : PExpr, prog2 : PExpr) {
      // If the condition uses a ghost variable, every chosen variable becomes ghost in both
      // branches. The ghost-statement flag is not changed, unlike for If.
      val newGhostvars = if(disjoint_eq(bxp.free, ghostvars)) Nil else cvars
      val extendedGhostvars = detunion_eq(ghostvars, newGhostvars)
      checkGhostcode(prog1, declproc, declloc, extendedGhostvars, inGhostStatementp)
      checkGhostcode(prog2, declproc, declloc, extendedGhostvars, inGhostStatementp)
    }

    /**
     * Check the correct use of ghostvariables in [[Call]]/[[Bcall]] of `proc` with parameters `apl` depending on `ghostvars`.
     *
     * @param proc the procedure name to be called.
     * @param apl the actual parameters of the call.
     * @param inGhostStatementp whether the call is already part of a ghost statement.
     * @throws Typeerror if the parameters are used incorrectly.
     */
    def checkGhostcodeCall(proc : Proc, apl : Apl, inGhostStatementp : Boolean) {
      if(!isAsmProc(proc)) {
        // If non-ASM-procedure, all variables used as parameters must
        // be either all non-ghostvariables or all ghostvariables
        // (or it is possible due to the corresponding fpl being ghost)

        val paramVars = apl.allparams.flatMap(_.toExpr.free)
        // The thread id is not counted as ghost here, so passing it alongside non-ghost parameters
        // is not treated as mixing.
        val ghostparamvars = detintersection_eq(paramVars, ghostvars diff threadid.toList)
        // Only mixed parameter lists need further checking. Calls whose parameters are all ghost,
        // all non-ghost, or variable-free pass immediately.
        if(ghostparamvars.nonEmpty && !subsetp_eq(paramVars, ghostparamvars)) {
          // Only the first matching declaration is used.
          val declOpt = specanydecls.find(_.declproc == proc)
          declOpt match {
            case None =>
              val nonghostparamvars = detdifference_eq(paramVars, ghostparamvars)
              checkGhostcodeError(xformat("No declaration found for non-ASM procedure ~A but call ~A uses ghost-variables ~{~A~^,~} as well as non-ghost-variables ~{~A~^,~} as parameters.",
                                           proc, prog, ghostparamvars, nonghostparamvars))
            case Some(decl) =>
              // check the program of the declaration with all formal parameters that get
              // actual parameters containing ghostvariables as ghostvariables.

              val fpl = decl.declprocdecl.fpl
              val fparams = fpl.allparams
              val aparams = apl.allparams

              // formal parameters with corresponding actual parameter containing ghostvariables
              val ghostfparams = fsts(fparams.zip(aparams).filter(fa =>
                detintersection_eq(fa._2.toExpr.free, ghostvars diff threadid.toList).nonEmpty))

              // The callee's body is checked with only these formal parameters as ghost variables.
              // Errors then name the callee and carry no location.
              val calleeKey = (proc, ghostfparams, inGhostStatementp)
              if (!calleesInCheck.contains(calleeKey)) {
                calleesInCheck += calleeKey
                try checkGhostcode(decl.declprocdecl.prog, proc, None, ghostfparams, inGhostStatementp)
                finally calleesInCheck -= calleeKey
              }
          }
        }
      } else {
        // only ghostprocedures allowed to use ghost params.
        // all ghost formal parameters must correspond only to actual ghost parameters
        completeGhostTypeMap.get(proc) match {
          case None =>
            checkGhostcodeError(xformat("Call to unknown ASM procedure ~A.", proc))
          case Some(PureGhostProc) => // ghost parameters are allowed here
          case Some(PureNonGhostProc) =>
            val paramghostvars = detintersection_eq(apl.allvars, ghostvars)
            if(paramghostvars.nonEmpty)
              checkGhostcodeError(xformat("Call ~A of non-ghost procedure uses ghost-variables ~{~A~^,~} as parameters.",
                                          prog, paramghostvars))
          case Some(grp : GhostRemovableProc) =>
            // After ghost parameters are removed, the remaining actual parameters must contain no
            // ghost variable.
            val ghostfreeApl = grp.rmGhostApl(apl)
            val paramghostvars = detintersection_eq(ghostfreeApl.allvars, ghostvars)
            if(paramghostvars.nonEmpty)
              checkGhostcodeError(xformat("Call ~A of procedure uses ghost-variables ~{~A~^,~} as non-ghost parameters.",
                                          prog, paramghostvars))
        }
      }
    }

    /**
     * Throw a [[Typeerror]] if `inGhostStatementp` as e.g. Pstar in ghost statements of programs is not allowed.
     */
    def notInGhoststatementAllowed() {
      // prog is the whole program matched by the enclosing call, not a subprogram.
      if(inGhostStatementp) checkGhostcodeError(xformat("~A not allowed in ghost statements.", prog))
    }
  }

  /**
   * Group all declarations with and without ghost code according to the procedure they declare.
   * Ghost code removed declarations are grouped with the procedure they were generated from.
   * @param anydecls the list of declarations
   * @return the declarations grouped by procedure.
   */
  private def groupSpecanydecls(anydecls : List[Anydeclaration]) : Map[Proc, List[Anydeclaration]] = {
    // A generated ghost-free declaration falls into the same group as its original, which yields
    // the two-element case in calcSpecdeclGhostProcType.
    anydecls.groupBy({
      // in the case of ghost code removed declarations, map the ghost code removed declarations
      // to the procedure they were generated from.
      case Opdeclaration0(_, _, GeneratedOperation(GhostcodeRemoval(originalProc)), _, _) => originalProc
      case decl => decl.declprocdecl.proc
    })
  }

  /**
   * Calculate the RM-Ghost type of every procedure from its grouped declarations.
   *
   * For details see [[calcSpecdeclGhostProcType()]].
   *
   * @param groupedDecls the declarations grouped by procedure.
   * @return the mapping from the procedures to their RM-Ghost types.
   */
  private def buildGhostProcTypeMap(groupedDecls : Map[Proc, List[Anydeclaration]])
        : Map[Proc, RmGhostProcType] = {
    groupedDecls.map({case (proc, decls) => (proc, calcSpecdeclGhostProcType(proc, decls, use_orig_procnames))})
  }

  /**
   * Calculate the RM-Ghost type of a procedure from its declarations:
   * a single declaration is handled by [[RMGhost.calculateRmGhostProcType()]];
   * for two declarations (one with and one generated without ghost code)
   * a [[GhostRemovableProc]] is built from both.
   *
   * @param proc the procedure.
   * @param procanydecls the declarations for the given procedure
   * @param use_orig_procnames whether the original procedure names are used
   * @return the RM-Ghost procedure type for `proc`.
   * @throws Typeerror if there is no declaration, more than two declarations, or two declarations
   *                   of which not exactly one is generated for ghostcode removal.
   */
  private def calcSpecdeclGhostProcType(proc: Proc, procanydecls: List[Anydeclaration], use_orig_procnames: Boolean) : RmGhostProcType = {
	
    val name = proc.procsym.name
    	  
    if (name=="mutex_lock#"){
      val zz=1
    }

    procanydecls match {
      case Nil =>
        throw Typeerror(xformat("Error in dataasm.Ghostcode.calcSpecdeclGhostProcType: No declaration was found for procedure ~A.", proc))
      // Procedure names get the suffix "*" unless use_orig_procnames is set;
      // makeGhostRemovableProc does the same.
      case List(d) => RMGhost.calculateRmGhostProcType(d.declprocdecl, completeGhoststate, "", if (use_orig_procnames) "" else "*")
      // Only two Opdeclaration0 match here. Two declarations of another kind reach the last case
      // and are reported as "more than two".
      case List(Opdeclaration0(_, Procdecl(proc1, fpl1, _), optype1, _, _), Opdeclaration0(_, Procdecl(proc2, fpl2, _), optype2, _, _)) =>
        // check whether one or both of the declarations is a ghost code removed declaration
        (optype1, optype2) match {
          case (GeneratedOperation(GhostcodeRemoval(_)), GeneratedOperation(GhostcodeRemoval(_))) =>
            throw Typeerror(xformat("Error in dataasm.Ghostcode.calcSpecdeclGhostProcType: Two declarations were found for procedure ~A, but both of them are generated for ghostcode removal.", proc))
          case (GeneratedOperation(GhostcodeRemoval(_)), _) =>
            // Arguments are the generated procedure, the original's fpl, then the ghost-free fpl.
            GhostRemovableProc(proc1, fpl2, fpl1)
             // first procedure removed ghost code from second one
          case (_, GeneratedOperation(GhostcodeRemoval(_))) =>
            GhostRemovableProc(proc2, fpl1, fpl2) // second procedure removed ghost code from first one
          case (_, _) =>
            throw Typeerror(xformat("Error in dataasm.Ghostcode.calcSpecdeclGhostProcType: Two declarations were found for procedure ~A, but none of them is generated for ghostcode removal.", proc))
        }
      case _ =>
        throw Typeerror(xformat("Error in dataasm.Ghostcode.calcSpecdeclGhostProcType: More than two declarations were found for procedure ~A.", proc))
    }
  }

  /**
   * Generate a mapping from the procedures obtained from the operation declarations to their RM-Ghost types
   * using the complete ghost state.
   */
  private def buildOpdeclGhostProcTypeMap(opdecls : List[Opdeclaration0]) : Map[Proc, RmGhostProcType] = {
    opdecls.map(makeGhostRemovableProc).toMap
  }

  private def isAsmProc(proc : Proc) : Boolean = {
    // Includes submachine operations and is recomputed on every call.
    val asmProcs = (opdecls ++ submachineOpdecls).map(_.declprocdecl.proc)
    asmProcs contains proc
  }

  /**
   * Calculate the RM-Ghost type of the procedure declared in an operation declaration.
   *
   * @param opdecl the operation declaration from which it is to be derived.
   * @return the pair of the procedure obtained from the declaration and its RM-Ghost type.
   */
  private def makeGhostRemovableProc(opdecl : Opdeclaration0) : (Proc, RmGhostProcType) = {
    val procdecl @ Procdecl(proc, _, _) = opdecl.declprocdecl
    (proc, if (use_orig_procnames) RMGhost.calculateRmGhostProcType(procdecl, completeGhoststate, "", "")
      else RMGhost.calculateRmGhostProcType(procdecl, completeGhoststate, "", "*"))
  }

}
