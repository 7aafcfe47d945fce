/*
 * Collects, for one operation of a data ASM, every step of its program that touches the affected
 * variables, packaging each as an AffectedStatement with a label, precondition, thread and one
 * composed program. getAffectedStatements walks the program with the nested affectedStmtsProg,
 * which carries three things through the recursion: a prefix list of programs, a precondition
 * built from establish and assume assertions, and an AtomicityInference that tracks which local
 * variables the thread owns. Where a step ends (assignment, skip, loop entry, non-atomic
 * branching, subprocedure body), the prefix is flushed into a statement, and the code that follows
 * starts again with an empty prefix, no label and precondition true. With the BuildExtendedAtoms
 * option, right-moving let bindings, conditions and atomic blocks stay in the current prefix.
 * Partial results are merged with detunion, and the label a piece ends at is handed to the next
 * statement of a composition.
 */
package kiv.dataasm.reductions

import kiv.dataasm._
import kiv.prog._
import kiv.spec.{LabelAssertions2, DataASMSpec7}
import kiv.expr._
import kiv.util._
import kiv.util.ScalaExtensions._
import kiv.signature.{DefNewSig, GlobalSig}
import AtomicityInference._
import kiv.printer.Prettyprint._

/** Input data for building atoms.
  * @param dataasm The dataasm for which we build the atoms.
  */
case class Atoms(dataasm: DataASMSpec7,
                 threadid: Xov,
                 subspecdecls: Map[Proc,Procdecl],
                 annotations: List[LabelAssertions2],
                 affectedVars: List[Xov],
                 options: List[DataASMAtomsOption]) {

  /**
   * True only when BuildExtendedAtoms is among the options; it enables the right-mover cases for
   * Let, If and leading Atomic statements in compositions.
   */
  val extendedAtoms = options.contains(BuildExtendedAtoms)
  /**
   * Global state without the thread id; it limits affectedState and seeds local variable ownership
   * for the atomicity inference.
   */
  val fullstate = dataasm.globalFullStateWithoutTid
  /**
   * Only affected variables that belong to the global state count; every disjointness test below
   * compares against this set, so entries of affectedVars outside the state are ignored.
   */
  val affectedState = fullstate.intersect(affectedVars)
  private lazy val moverPatterns = ownershipMoverPattern(dataasm)
  private val dataasmspecname = dataasm.specname
  /**
   * Tells calls to procedures inside the machine apart from subprocedure calls and splits their
   * state parameters.
   */
  private val calls = Calls(dataasm)
  /**
   * Global state plus every variable of every declared procedure body; fresh variables made below
   * avoid all of them.
   */
  private val forbVars = Primitive.detunion_eq(dataasm.globalFullStateWithoutTid, dataasm.decllist.flatMap(_.declprocdecl.prog.allvars))
  /**
   * One fresh flexible boolean, created on first use and shared by all recorded conditions; it
   * stores the value of an If or While condition or whether a multi-variable choose found a
   * witness.
   */
  private lazy val bv : Xov = DefNewSig.new_xov_list(List(GlobalSig.flexbool_var), List(), forbVars, true).head

  /**
   * Returns the shared bv unless a prefix program already mentions it; then a new boolean is made
   * that also avoids the prefix's variables, so recording a second condition never clobbers one
   * already in the same prefix.
   */
  private def freshBv(prefixProgs : List[Prog]) : Xov = {
    val additionalForbs = Primitive.detunionmap_eq((p: Prog) => p.vars, prefixProgs)
    if(additionalForbs.contains(bv))
      return DefNewSig.new_xov_list(List(bv), List(bv), Primitive.detunion_eq(forbVars, additionalForbs), true).head
    else
      return bv
  }

  /**
   * Runs the recursive walk over the operation's program and returns only the statement list; the
   * final label of the walk is dropped.
   */
  def getAffectedStatements(decl: Opdeclaration0) : List[AffectedStatement] = {
    val proc = decl.declproc
    val prog = decl.declprocdecl.prog
    val precondition = decl.pre
    val thread = decl.decltype.threadId

    // An empty prefix yields no statement; otherwise the prefix programs are composed in order,
    // e.g. [a, b] gives one statement whose program is a;b.
    def mkAffectedStmt(lbl : Option[String], pre : Expr, progs : List[Prog]) = {
      if (progs.isEmpty) List()
      else List(AffectedStatement(lbl, proc, pre, thread, ProgFct.mk_comp(progs)))
    }

    /** Collects the affected statements of prog, together with the label reached at its end. */
    def affectedStmtsProg(optLabel : Option[String], prefixProgs : List[Prog], prog : PExpr,
                          precondition : Expr = GlobalSig.true_op(),
                          atomicityInference: AtomicityInference) : (List[AffectedStatement], Option[String]) = {

      // Skip ends the step: the prefix collected so far is emitted and no label is reached.
      if(prog == Skip) {
        val res = mkAffectedStmt(optLabel, precondition, prefixProgs)
        return (res, None)
      }
      // Abort yields nothing, and the pending prefix is dropped.
      if(prog == Abort) return (List(), None)

      // An assignment always ends the step; it joins the prefix only if it mentions affected
      // state, but earlier prefix programs are emitted either way.
      if(prog.isInstanceOf[Parasg1]) {
        val parasg = prog.asInstanceOf[Parasg1]

        val newPrefixProgs =
          if(Primitive.disjoint_eq(parasg.vars, affectedState)) prefixProgs
          else prefixProgs ::: List(parasg)

        val res = mkAffectedStmt(optLabel, precondition, newPrefixProgs)
        return (res, None)
      }
      if(prog.isInstanceOf[Annotated]) {
        val Annotated(optlbl, _, assertionlist, optprog) = prog.asInstanceOf[Annotated]

        // Only establish and assume assertions become preconditions; filterValidPreconds drops any
        // that mention variables assigned by the prefix.
        val assertionPreconds = assertionlist.filter(assertion => assertion.establishassertp || assertion.assumeassertp).map(_.cutfma)
        val newprecond = mk_simp_t_f_con(List(precondition) ::: filterValidPreconds(assertionPreconds, prefixProgs))

        // A label already pending from an enclosing statement takes precedence over the
        // annotation's own label.
        val newLbl =
          if(optLabel.isDefined) optLabel
          else optlbl

        // An annotation without a program emits the prefix and reports its own label as the final
        // label, so the next statement of a composition is tagged with it.
        if(optprog.isEmpty) {
          val res = mkAffectedStmt(newLbl, newprecond, prefixProgs)
          return (res, optlbl)
        }

        return affectedStmtsProg(newLbl, prefixProgs, optprog.get, newprecond,
          atomicityInference)
      }

      // Same as an annotation, but the assertions are looked up in annotations by spec name, label
      // and this proc.
      if(prog.isInstanceOf[Labeled3]) {
        val Labeled3(label, _, _, _, optprog) = prog.asInstanceOf[Labeled3]

        val assertionPreconds = getMatchingAssertions(label, proc)
          .filter(assertion => assertion.establishassertp || assertion.assumeassertp).map(_.cutfma)
        val newprecond = mk_simp_t_f_con(List(precondition) ::: filterValidPreconds(assertionPreconds, prefixProgs))

        val newLbl =
          if(optLabel.isDefined) optLabel
          else Some(label)

        if(optprog.isEmpty) {
          val res = mkAffectedStmt(newLbl, newprecond, prefixProgs)
          return (res, Some(label))
        }

        return affectedStmtsProg(newLbl, prefixProgs, optprog.get, newprecond,
          atomicityInference)
      }

      // Let: the bound variables become thread-owned for the body's atomicity inference.
      if(prog.isInstanceOf[Let]) {
        val Let(vl, prg) = prog.asInstanceOf[Let]

        // Only Vardecl entries produce initial assignments; vardeclAsg is lazy and is built only
        // on the paths that use it.
        val vardecls = vl.filterType[Vardecl]
        lazy val vardeclAsg = Parasg1(vardecls.map(vdecl => new Asg(vdecl.vari, vdecl.term)))

        val extAtomicityInference = atomicityInference.withLocalVariableOwnership(vl.map(_.vari))
        // With extended atoms, the binding stays in the current atom when the greatest lower bound
        // of the bound variables' mover types moves right.
        val vlInSameAtom = extendedAtoms && movesRight(vl, atomicityInference)

        if(vlInSameAtom) {
          return affectedStmtsProg(optLabel, prefixProgs ::: List(vardeclAsg), prg, precondition,
            extAtomicityInference)
        }
        else {
          // Otherwise the binding is its own step, holding the initial assignments only if their
          // terms read affected state; the body then restarts with no label and precondition true.
          val freevars = vardecls.flatMap(_.termAsExpr.free)
          val affectedLetProgs =
            if(Primitive.disjoint_eq(freevars, affectedState)) prefixProgs
            else prefixProgs ::: List(vardeclAsg)
          val letAs = mkAffectedStmt(optLabel, precondition, affectedLetProgs)
          val (recAs, recFinLbl) = affectedStmtsProg(None, List(), prg, GlobalSig.true_op(),
                                                     extAtomicityInference)
          return (Primitive.detunion(letAs, recAs), recFinLbl)
        }
      }

      // Itllet always continues the current step: the initial assignments join the prefix when
      // their terms read affected state, and the body keeps the label and precondition.
      if(prog.isInstanceOf[Itllet]) {
        val Itllet(vl, prg) = prog.asInstanceOf[Itllet]

        val vardecls = vl.filterType[Vardecl]
        lazy val vardeclAsg = Parasg1(vardecls.map(vdecl => new Asg(vdecl.vari, vdecl.term)))

        val freevars = vardecls.flatMap(_.termAsExpr.free)
        val newPrefixProgs =
          if(Primitive.disjoint_eq(freevars, affectedState)) prefixProgs
          else prefixProgs ::: List(vardeclAsg)
        val extAtomicityInference = atomicityInference.withLocalVariableOwnership(vl.map(_.vari))
        return affectedStmtsProg(optLabel, newPrefixProgs, prg, precondition,
                                 extAtomicityInference)
      }

      // Nondeterministic choice ends the step; each branch is analysed afresh. A final label
      // survives only when both branches report the same one, None included.
      if(prog.isInstanceOf[Por]) {
        val Por(alpha, beta) = prog.asInstanceOf[Por]

        val porAs = mkAffectedStmt(optLabel, precondition, prefixProgs)
        val (rec1As, rec1FinLbl) = affectedStmtsProg(None, List(), alpha, GlobalSig.true_op(),
          atomicityInference)
        val (rec2As, rec2FinLbl) = affectedStmtsProg(None, List(), beta, GlobalSig.true_op(),
          atomicityInference)

        val finLbl = if(rec1FinLbl == rec2FinLbl) rec1FinLbl else None
        return (Primitive.detunion(porAs, Primitive.detunion(rec1As, rec2As)), finLbl)
      }

      // Interleaved choice keeps the step: both branches continue from the same prefix and
      // precondition, so each branch's statements include that prefix.
      if(prog.isInstanceOf[Itlpor]) {
        val Itlpor(alpha, beta) = prog.asInstanceOf[Itlpor]

        val (rec1As, rec1FinLbl) = affectedStmtsProg(optLabel, prefixProgs, alpha, precondition,
          atomicityInference)
        val (rec2As, rec2FinLbl) = affectedStmtsProg(optLabel, prefixProgs, beta, precondition,
          atomicityInference)

        val finlabel = if(rec1FinLbl == rec2FinLbl) rec1FinLbl else None
        return (Primitive.detunion(rec1As, rec2As), finlabel)
      }

      // The condition must be a plain expression, otherwise a Typeerror is thrown.
      if(If.unapply(prog).isDefined) {
        val If(bxp, alpha, beta) = prog

        if(!bxp.exprp)
          throw Typeerror(xformat("Invalid If in getAffectedStatements: bxp ~A is no Expr.", bxp))

        val simpleBxp = bxp.toExpr

        // A right-moving condition under extended atoms keeps both branches in the current atom;
        // each branch is prefixed with a guard that aborts unless its case of the condition holds.
        val conditionInSameAtom = extendedAtoms && movesRight(simpleBxp, atomicityInference)

        if(conditionInSameAtom) {
          val conditionThenProg = mkConditionPrefixProg(simpleBxp)
          val (thenAs, thenFinLbl) = affectedStmtsProg(optLabel, prefixProgs :+ conditionThenProg, alpha,
            precondition, atomicityInference)

          val conditionElseProg = mkConditionPrefixProg(simpleBxp.negate)
          val (elseAs, elseFinLbl) = affectedStmtsProg(optLabel, prefixProgs :+ conditionElseProg, beta,
            precondition, atomicityInference)

          val finlabel = if(thenFinLbl == elseFinLbl) thenFinLbl else None
          return (Primitive.detunion(thenAs, elseAs), finlabel)
        }
        else {
          // Otherwise the condition is evaluated in a step of its own, recorded as an assignment
          // to a fresh boolean only when it reads affected state; both branches restart from
          // scratch.
          lazy val bv0 = freshBv(prefixProgs)
          lazy val bxpAsg = Parasg1(List(Asg(bv0, simpleBxp)))
          val affectedIfProgs =
            if(Primitive.disjoint_eq(simpleBxp.free, affectedState)) prefixProgs
            else prefixProgs ::: List(bxpAsg)
          val ifAs = mkAffectedStmt(optLabel, precondition, affectedIfProgs)
          val (thenAs, thenFinLbl) = affectedStmtsProg(None, List(), alpha, GlobalSig.true_op(),
            atomicityInference)
          val (elseAs, elseFinLbl) = affectedStmtsProg(None, List(), beta, GlobalSig.true_op(),
            atomicityInference)
          return (Primitive.detunion(ifAs, Primitive.detunion(thenAs, elseAs)), if(thenFinLbl == elseFinLbl) thenFinLbl else None)
        }
      }

      // Interleaved if always keeps the branches in the current step, each prefixed with a guard
      // for its case, exactly like the right-moving If.
      if(Itlif.unapply(prog).isDefined) {
        val Itlif(bxp, alpha, beta) = prog

        if(!bxp.exprp)
          throw Typeerror(xformat("Invalid Itlif in getAffectedStatements: bxp ~A is no Expr.", bxp))

        val simpleBxp = bxp.toExpr

        val conditionThenProg = mkConditionPrefixProg(simpleBxp)
        val (thenAs, thenFinLbl) = affectedStmtsProg(optLabel, prefixProgs :+ conditionThenProg, alpha,
          precondition, atomicityInference)

        val conditionElseProg = mkConditionPrefixProg(simpleBxp.negate)
        val (elseAs, elseFinLbl) = affectedStmtsProg(optLabel, prefixProgs :+ conditionElseProg, beta,
          precondition, atomicityInference)

        val finlabel = if(thenFinLbl == elseFinLbl) thenFinLbl else None
        return (Primitive.detunion(thenAs, elseAs), finlabel)
      }

      // Choose of one variable whose ifnone branch is abort: a choose-assignment of xov by its
      // predicate joins the prefix only if the predicate reads affected state, then the body
      // restarts with xov owned.
      if(prog.isInstanceOf[Choose] && singleAbort(prog.asInstanceOf[Choose].choosevl, prog.asInstanceOf[Choose].prog2)) {
        val Choose(List(xov), bxp, prg, _) = prog.asInstanceOf[Choose]

        lazy val casg = Parasg1(List(new Casg(xov, new Lambda(List(xov), bxp))))
        val affectedChooseProgs =
          if(Primitive.disjoint_eq(bxp.free, affectedState)) prefixProgs
          else prefixProgs :+ casg
        val chooseAs = mkAffectedStmt(optLabel, precondition, affectedChooseProgs)
        val extAtomicityInference = atomicityInference.withLocalVariableOwnership(List(xov))
        val (prgAs, finlabel) = affectedStmtsProg(None, List(), prg, GlobalSig.true_op(),
                                                  extAtomicityInference)
        return (Primitive.detunion(chooseAs, prgAs), finlabel)
      }

      // General choose: when the predicate reads affected state, the chosen variables are renamed
      // apart from forbVars so the recorded step does not capture program variables.
      if(prog.isInstanceOf[Choose]) {
        val Choose(vl, bxp, alpha, beta) = prog.asInstanceOf[Choose]

        val affectedChooseProgs =
          if(Primitive.disjoint_eq(bxp.free, affectedState)) prefixProgs
          else {
            val vl0 = DefNewSig.new_xov_list(vl, forbVars, forbVars, true)
            val bxp0 = bxp.subst(vl, vl0, true, false)

            val chooseProg =
              // With one variable the choice is recorded as a choose-assignment of the renamed
              // variable.
              if(vl.tail.isEmpty) {
                val casg = Casg(vl0.head, new Lambda(List(vl0.head), bxp0))
                Parasg1(List(casg))
              }
              else {
                val newvl = DefNewSig.new_xov_list(vl, forbVars ++ vl0, forbVars ++ vl0, true)
                val bv0 = freshBv(prefixProgs)
                val matchingNonDetAssignment = ProgConstrs.mkparasg1(newvl :+ bv0, vl0 :+ GlobalSig.true_op())
                Choose(vl0, bxp0, matchingNonDetAssignment, ProgConstrs.mkparasg1(List(bv0), List(GlobalSig.false_op())))
              }

            prefixProgs :+ chooseProg
          }

        val chooseAs = mkAffectedStmt(optLabel, precondition, affectedChooseProgs)
        val extAtomicityInference = atomicityInference.withLocalVariableOwnership(vl)
        // Only the some branch owns the chosen variables; the ifnone branch keeps the old
        // inference because they are unbound there.
        val (someAs, someFinLbl) = affectedStmtsProg(None, List(), alpha, GlobalSig.true_op(),
                                                     extAtomicityInference)
        val (ifnoneAs, ifnoneFinLbl) = affectedStmtsProg(None, List(), beta, GlobalSig.true_op(),
          atomicityInference)

        val finLbl = if(someFinLbl == ifnoneFinLbl) someFinLbl else None
        return (Primitive.detunion(chooseAs, Primitive.detunion(someAs, ifnoneAs)), finLbl)
      }

      // Single-variable interleaved choose with abort: the choose-assignment always joins the
      // prefix, without the affected-state test, and the body continues the current step.
      if(prog.isInstanceOf[Itlchoose] && singleAbort(prog.asInstanceOf[Itlchoose].choosevl, prog.asInstanceOf[Itlchoose].prog2)) {
        val Itlchoose(List(xov), bxp, prg, _) = prog.asInstanceOf[Itlchoose]

        val casg = new Casg(xov, new Lambda(List(xov), bxp))
        val casg1 = Parasg1(List(casg))

        val extAtomicityInference = atomicityInference.withLocalVariableOwnership(List(xov))
        return affectedStmtsProg(optLabel, prefixProgs :+ casg1, prg, precondition,
          extAtomicityInference)
      }

      // General interleaved choose: the some branch is prefixed with a choose that assigns vl from
      // renamed witnesses or aborts, and the ifnone branch with a guard that aborts when a witness
      // exists.
      if(prog.isInstanceOf[Itlchoose]) {
        val Itlchoose(vl, bxp, alpha, beta) = prog.asInstanceOf[Itlchoose]

        val vl0 = DefNewSig.new_xov_list(vl, forbVars, forbVars, true)
        val bxp0 = bxp.subst(vl, vl0, true, false)

        val someChooseProg = Choose(vl0, bxp0, ProgConstrs.mkparasg1(vl, vl0), Abort)
        val ifnoneChooseProg = If0(ExprConstrs.mkex(vl0, bxp0), Abort, None)

        val extAtomicityInference = atomicityInference.withLocalVariableOwnership(vl)
        val (someAs, someFinLbl) = affectedStmtsProg(optLabel, prefixProgs :+ someChooseProg, alpha,
                                                     precondition, extAtomicityInference)
        val (ifnoneAs, ifnoneFinLbl) = affectedStmtsProg(optLabel, prefixProgs :+ ifnoneChooseProg, beta,
          precondition, atomicityInference)

        val finlabel = if(someFinLbl == ifnoneFinLbl) someFinLbl else None
        return (Primitive.detunion(someAs, ifnoneAs), finlabel)
      }

      // If no actual parameter reads affected state, the call is left out and the prefix is
      // emitted as is.
      if(prog.isInstanceOf[Call]) {
        val call = prog.asInstanceOf[Call]
        val apl = call.apl

        val freevars = apl.allparamsAsExprs.flatMap(_.free).distinct
        if(Primitive.disjoint_eq(freevars, affectedState)) {
          val res = mkAffectedStmt(optLabel, precondition, prefixProgs)
          return (res, None)
        }

        // For calls inside the machine only the non-state parameters are checked; if any reads
        // affected state a Typeerror is raised, otherwise the call is left out.
        if(calls.isCallInsideMachine(call.proc)) {
          val (nonstateApl, _) = calls.splitParameters(call)
          val freenonestateVars = nonstateApl.allparamsAsExprs.flatMap(_.free).distinct
          val affectedParams = freenonestateVars intersect affectedState

          if(affectedParams.isEmpty) {
            val res = mkAffectedStmt(optLabel, precondition, prefixProgs)
            return (res, None)
          }
          else {
            val t = xformat("Invalid Call ~A in getAffectedStatements: parameters are affected by variables ~A.", prog, affectedParams)
            throw Typeerror(t)
          }
        }

        // Calls to other procedures need a declaration from subspecdecls.
        val optSubProc = subspecdecls.get(call.proc)

        // A single-step subprocedure is treated like an assignment: the call joins the prefix and
        // the step ends.
        if(!optSubProc.isEmpty && Utils.isSinglestep(optSubProc.get.prog)) {
          val res = mkAffectedStmt(optLabel, precondition, prefixProgs ::: List(call))
          return (res, None)
        }

        // A multi-step subprocedure called with variables only is inlined: the prefix is emitted,
        // the formal parameters are replaced by the actual ones in the body, and the body is
        // analysed afresh, handing on its final label.
        if(!optSubProc.isEmpty && apl.allparams.forall(_.xovp)) {
          val sameStepAs = mkAffectedStmt(optLabel, precondition, prefixProgs)

          val body = optSubProc.get.prog.repl(optSubProc.get.fpl.allparams, call.apl.allparams.map(_.asInstanceOf[Xov]), true)
          val (bodyAs, bodyFinLbl) = affectedStmtsProg(None, List(), body, GlobalSig.true_op(),
                                                       atomicityInference)
          return (Primitive.detunion(sameStepAs, bodyAs), bodyFinLbl)
        }

        // A declared subprocedure with a non-variable actual parameter cannot be inlined and
        // raises a Usererror.
        if(!optSubProc.isEmpty) {
          val nonvars = apl.allparams.filterNot(_.xovp)
          throw Usererror(xformat("Invalid Call ~A in getAffectedStatements: Apl contains non-variables ~A.", call, nonvars))
        }

        throw Usererror(xformat("Invalid Call ~A in getAffectedStatements: can not call procedure ~A without a declaration.", call, call.proc))
      }

      def singleAbort(vl:List[Xov], prog2:PExpr) = (vl:List[_]).length == 1 && prog2 == Abort

      // The prefix is emitted before the loop; the final label is None because the loop may exit
      // after any iteration.
      if(prog.isInstanceOf[While]) {
        val While(bxp, body) = prog.asInstanceOf[While]

        val sameStepAs = mkAffectedStmt(optLabel, precondition, prefixProgs)

        if(!bxp.exprp)
          throw Typeerror(xformat("Invalid While in getAffectedStatements: bxp ~A is no Expr.", bxp))

        val simpleBxp = bxp.toExpr

        // The condition test becomes a separate statement with no label and precondition true,
        // assigning to the shared bv, only when the condition reads affected state.
        val whileBxpAs : List[AffectedStatement] =
          if(Primitive.disjoint_eq(simpleBxp.free, affectedState)) List()
          else {
            val bv0 = freshBv(List())
            val asg = Asg(bv0, simpleBxp)
            mkAffectedStmt(None, GlobalSig.true_op(), List(Parasg1(List(asg))))
          }

        // TODO: is it useful to use assertions in while?
        val (bodyAs, bodyFinLbl) = affectedStmtsProg(None, List(), body, GlobalSig.true_op(),
                                                     atomicityInference)
        return (Primitive.detunion(sameStepAs, Primitive.detunion(whileBxpAs, bodyAs)), None)
      }

      // Interleaved while: the prefix is emitted, and the body starts with a guard that aborts
      // unless the condition holds, so each body step includes the test.
      if(prog.isInstanceOf[Itlwhile]) {
        val Itlwhile(bxp, body) = prog.asInstanceOf[Itlwhile]

        val sameStepAs = mkAffectedStmt(optLabel, precondition, prefixProgs)

        if(!bxp.exprp)
          throw Typeerror(xformat("Invalid Itlwhile in getAffectedStatements: bxp ~A is no Expr.", bxp))

        val simpleBxp = bxp.toExpr

        val conditionProg = mkConditionPrefixProg(simpleBxp)

        // TODO: is it useful to use assertions in while?
        val (bodyAs, bodyFinLbl) = affectedStmtsProg(None, List(conditionProg), body, GlobalSig.true_op(),
                                                     atomicityInference)
        return (Primitive.detunion(sameStepAs, bodyAs), None)
      }

      // If neither the guard nor the body of the atomic block touches affected state, only the
      // prefix is emitted.
      if(prog.isInstanceOf[Atomic]) {
        val Atomic(_, bxp, prg) = prog.asInstanceOf[Atomic]

        if(Primitive.disjoint_eq(bxp.free ++ prg.vars, affectedState)) {
          val res = mkAffectedStmt(optLabel, precondition, prefixProgs)
          return (res, None)
        }

        // Otherwise the block joins the prefix and ends the step, with the precondition extended
        // by assertions attached to the block body's leading statement.
        val atomicPreconds = getAtomicPrecondition(prg, annotations, dataasmspecname, proc)
        val newprecond = mk_simp_t_f_con(List(precondition) ::: filterValidPreconds(atomicPreconds, prefixProgs))

        return (mkAffectedStmt(optLabel, newprecond, prefixProgs ::: List(prog.asInstanceOf[Prog])), None)
      }

      // A composition is flattened into its statements; an empty list raises a Typeerror.
      if(prog.isInstanceOf[Comp]) {
        val statements = prog.flatten_comp

        if(statements.isEmpty)
          throw Typeerror(xformat("Illegal empty Compound in getAffectedStatements."))

        // A leading annotation adds its assertions to the precondition and is stripped: its
        // program, if any, is composed with the rest so label and precondition carry over to it.
        if(statements.head.isInstanceOf[Annotated]) {
          val Annotated(optlbl, _, assertionlist, optprog) = statements.head.asInstanceOf[Annotated]
          val assertionPreconds = assertionlist.filter(assertion => assertion.establishassertp || assertion.assumeassertp).map(_.cutfma)
          val newprecond = mk_simp_t_f_con(List(precondition) ::: filterValidPreconds(assertionPreconds, prefixProgs))

          val newLbl =
            if(optLabel.isDefined) optLabel
            else optlbl

          return affectedStmtsProg(newLbl, prefixProgs, ProgFct.mk_comp_2(optprog.toList ::: statements.tail),
                                   newprecond, atomicityInference)
        }

        // As above, but assertions are looked up with the procedure stored in the labeled
        // statement rather than with proc.
        if(statements.head.isInstanceOf[Labeled3]) {
          val Labeled3(label, labeledProc, _, _, optprog) = statements.head.asInstanceOf[Labeled3]

          val assertionPreconds = getMatchingAssertions(label, labeledProc)
            .filter(assertion => assertion.establishassertp || assertion.assumeassertp).map(_.cutfma)
          val newprecond = mk_simp_t_f_con(List(precondition) ::: filterValidPreconds(assertionPreconds, prefixProgs))

          val newLbl =
            if(optLabel.isDefined) optLabel
            else Some(label)

          return affectedStmtsProg(newLbl, prefixProgs, ProgFct.mk_comp_2(optprog.toList ::: statements.tail),
                                   newprecond, atomicityInference)
        }

        // A leading interleaved loop is analysed with the current prefix; the rest then starts
        // with a guard that aborts while the loop condition still holds, i.e. from the loop's
        // exit.
        if(statements.head.isInstanceOf[Itlwhile]) {
          val itlwhile1 @ Itlwhile(bxp, _) = statements.head.asInstanceOf[Itlwhile]

          val (itlwhileAs, itlwhileFinLbl) = affectedStmtsProg(optLabel, prefixProgs, itlwhile1, precondition,
                                                               atomicityInference)

          if(!bxp.exprp)
            throw Typeerror(xformat("Invalid Itlwhile in getAffectedStatements: bxp ~A is no Expr.", bxp))
          val simpleBxp = bxp.toExpr

          val conditionProg = mkConditionPrefixProg(simpleBxp.negate)

          // Establish and assume assertions at the label reported by the loop become the rest's
          // precondition; with no label it is the conjunction of nothing.
          val finalRassertions : List[Expr] =
            if(itlwhileFinLbl.isEmpty) {
              Nil
            } else {
              getMatchingAssertions(itlwhileFinLbl.get, proc)
                .filter(assertion => assertion.establishassertp || assertion.assumeassertp).map(_.cutfma)
            }

          val restPrecondition = mk_simp_t_f_con(finalRassertions)

          val (restAs, restFinLbl) = affectedStmtsProg(itlwhileFinLbl, List(conditionProg), ProgFct.mk_comp_2(statements.tail),
                                                       restPrecondition, atomicityInference)
          return (Primitive.detunion(itlwhileAs, restAs), restFinLbl)
        }

        // a right-moving atomic step stays in the current atom
        if (statements.head.isInstanceOf[Atomic] && extendedAtoms && statements.head.asInstanceOf[Atomic].movertype.movesRight) {
          // A right-moving atomic block joins the prefix, its leading assertions extend the
          // precondition, and the rest of the composition continues the same atom.
          val Atomic(_, _, prg) = statements.head.asInstanceOf[Atomic]

          val atomicPreconds = getAtomicPrecondition(prg, annotations, dataasmspecname, proc)
          val newprecond = mk_simp_t_f_con(List(precondition) ::: filterValidPreconds(atomicPreconds, prefixProgs))

          return affectedStmtsProg(optLabel, prefixProgs :+ statements.head.asInstanceOf[Atomic], ProgFct.mk_comp_2(statements.tail),
            newprecond, atomicityInference)
        }

        // Default: the first statement uses the current prefix, and the rest restarts with
        // precondition true but inherits the first statement's final label, e.g. an If whose
        // branches both end at label l tags the following statement with l.
        val (prgAs, prgFinLbl) = affectedStmtsProg(optLabel, prefixProgs, statements.head, precondition,
                                                   atomicityInference)

        val (restAs, restFinLbl) = affectedStmtsProg(prgFinLbl, List(), ProgFct.mk_comp_2(statements.tail),
                                                     GlobalSig.true_op(), atomicityInference)
        return (Primitive.detunion(prgAs, restAs), restFinLbl)
      }

      // Expression programs, calls of other kinds, exceptions, returns and loops of these forms
      // are not accepted here and raise a Usererror.
      if(prog.isInstanceOf[Exprprog] || prog.isInstanceOf[When] || prog.isInstanceOf[Forall] ||
        prog == Pblocked || prog.isInstanceOf[Bcall] || prog.isInstanceOf[Precall] ||
        prog.isInstanceOf[ReturnProg]   || prog.isInstanceOf[Throw0] || prog.isInstanceOf[TryCatch] ||
        prog.isInstanceOf[Loop]) {
        val s = xformat("Invalid program ~A in getAffectedStatements.", prog)
        throw Usererror(List(s))
      }

      // Star, parallel and await constructs are rejected the same way.
      if(prog.isInstanceOf[Pstar] || prog.isInstanceOf[Rpar] || prog.isInstanceOf[Apar]
        || prog.isInstanceOf[Spar] || prog.isInstanceOf[Await] || prog.isInstanceOf[IntPar]) {
        val s = xformat("Invalid program ~A in getAffectedStatements.", prog)
        throw Usererror(List(s))
      }

      // there are no other cases for prog.
      throw new MatchError(prog)
    }

    // The initial inference gives the thread ownership of the operation's locals relative to
    // fullstate; the walk starts with no label, empty prefix and the declaration's precondition.
    val initialAtomicityInference = new AtomicityInference(moverPatterns, threadid, List()).
      withLocalVariableOwnership(decl, fullstate)
    affectedStmtsProg(None, List(), prog, precondition, initialAtomicityInference)._1
  }

  private def movesRight(vl : List[Vdecl], atomicityInference: AtomicityInference) : Boolean = {
    // A binding moves right when the greatest lower bound of its variables' mover types does.
    kiv.dataasm.reductions.AtomicMoverType.greatest_lower_bound(vl.map(atomicityInference.moverType)).get.movesRight
  }

  private def movesRight(bxp : Expr, atomicityInference: AtomicityInference) : Boolean = {
    // The condition's mover type comes from the inference's expression analysis called with false.
    atomicityInference.exprMoverType(bxp, false).movesRight
  }

  private def mkConditionPrefixProg(conditional: Expr) = {
    // Guard program: "if not conditional then abort", so execution continues only where
    // conditional holds; else branches pass the negated condition.
    ProgConstrs.mkif(conditional.negate, Abort, None)
  }

  /**
   * Collects assertions from every annotation entry matching spec, label and procedure, not just
   * the first.
   */
  private def getMatchingAssertions(label : String, proc : Proc) = {
    annotations
      .filter(la => la.specname == dataasmspecname && la.label == label && la.proc == proc)
      .flatMap(_.assertions)
  }

  /**
   * Keeps only preconditions that mention no variable assigned in the prefix, e.g. a prefix
   * assigning x keeps y > 0 and drops x > 0.
   */
  private def filterValidPreconds(preconds : List[Expr], prefixProgs : List[Prog]) = {
    val asgVars = Primitive.detunionmap_eq((p: Prog) => p.asgvars, prefixProgs)
    preconds filter (fma => Primitive.disjoint_eq(fma.free, asgVars))
  }

  /** This function gets the added preconditions from atomicity refinement. */
  private def getAtomicPrecondition(aprog : PExpr, annotations : List[LabelAssertions2],
                                    dataasmspecname : String, proc : Proc) : List[Expr] = {
    // Unlike getMatchingAssertions, this uses only the first matching annotation entry.
    def findMatchingAssertFmas(label: String) = {
      val optAsserts = annotations.find(an => an.label == label && an.specname == dataasmspecname && an.proc == proc)
      if(optAsserts.isEmpty) List()
      else optAsserts.get.assertions.filter(assertion => assertion.assumeassertp || assertion.establishassertp).map(_.cutfma)
    }

    // Expressions and PAp values have no leading statement and so carry no assertions.
    if(aprog.isInstanceOf[Expr] || aprog.isInstanceOf[PAp])
      return List()

    // Only the leading statement is inspected; an annotation takes its own assertions, a label is
    // looked up in annotations.
    val prog1 = aprog.asInstanceOf[Prog].split_leadingstm

    if(prog1.isInstanceOf[Annotated]) {
      val Annotated(_, _, assertionlist, _) = prog1.asInstanceOf[Annotated]
      return assertionlist.filter(assertion => assertion.assumeassertp || assertion.establishassertp).map(_.cutfma)
    }

    if(prog1.isInstanceOf[Labeled3]) {
      val Labeled3(label, _, _, _, _) = prog1.asInstanceOf[Labeled3]
      return findMatchingAssertFmas(label)
    }

    // For a composition only the first component is checked for an annotation or label.
    if(prog1.isInstanceOf[Comp]) {
      val Comp(leadingComp, _) = prog1.asInstanceOf[Comp]

      if(leadingComp.isInstanceOf[Annotated]) {
        val Annotated(_, _, assertionlist, _) = leadingComp.asInstanceOf[Annotated]
        return assertionlist.filter(assertion => assertion.assumeassertp || assertion.establishassertp).map(_.cutfma)
      }

      if(leadingComp.isInstanceOf[Labeled3]) {
        val Labeled3(label, _, _, _, _) = leadingComp.asInstanceOf[Labeled3]
        return findMatchingAssertFmas(label)
      }
    }
    return List()
  }

  /**
   * Splits both formulas into conjuncts, merges them with detunion to drop duplicates, and
   * rebuilds one conjunction.
   */
  private def mk_simp_t_f_con(fma1 : Expr, fma2 : Expr) : Expr = {
    val conjs1 = fma1.split_conjunction
    val conjs2 = fma2.split_conjunction
    FormulaFct.mk_t_f_conjunction(Primitive.detunion(conjs1, conjs2))
  }

  /**
   * Flattens all formulas into conjuncts and removes duplicates before conjoining, e.g. [a ∧ b, b
   * ∧ c] yields the conjunction of a, b and c.
   */
  private def mk_simp_t_f_con(fmas : List[Expr]) : Expr = {
    val conjs = fmas.flatMap(_.split_conjunction)
    FormulaFct.mk_t_f_conjunction(conjs.distinct)
  }
}
