package kiv.dataasm.assertions

import kiv.dataasm.assertions.LockTyp.LockTyp
import kiv.expr._
import kiv.prog._
import kiv.spec.LabelRange
import kiv.util.{StringFct, Typeerror}

import scala.collection.mutable

/**
 * Helpers shared by the mutex, owner and read-write lock assertions: recognising lock and unlock
 * calls, reading the lock, thread id and key out of a call's arguments, finding the open lock
 * call an unlock closes, label arithmetic, and the variable mappings of auxiliary procedures.
 *
 * Argument layout of lock calls: the lock (a lock, a function to locks or a store of locks) is
 * the var parameter; the thread id and (for functions and stores) the key are value parameters.
 */
object AssertionUtils {

  val lockingCalls: List[String] = List("mutex_lock#", "acquire", "rwlock_rlock#", "rwlock_wlock#")
  val unlockingCalls: List[String] = List("mutex_unlock#", "release", "rwlock_runlock#", "rwlock_wunlock#")

  def isOpenlockCall(proc: Proc): Boolean = lockingCalls.exists(proc.procsym.name.contains(_))

  def isUnlockCall(proc: Proc): Boolean = unlockingCalls.exists(proc.procsym.name.contains(_))

  /** A store type: the type constructor store applied to key and element type. */
  def storetypep(ty: Type): Boolean = ty.tyapp && ty.tyco.tycosym.name == "store" && ty.typeargs.length == 2

  def threadidtypep(ty: Type): Boolean = ty.sortp && ty.tyco.tycosym.name == "threadid"

  private def aplExprs(apl: Apl): List[Expr] =
    apl.avalueparams.collect { case e: Expr => e } ++ apl.avarparams ++ apl.aoutparams

  private def valueExprs(apl: Apl): List[Expr] = apl.avalueparams.collect { case e: Expr => e }

  /** The lock argument of a lock/unlock call: its first var parameter, else its last value argument
   * that is not a thread id. */
  def getLockTyp(apl: Apl): Expr = {
    if (apl.avarparams.nonEmpty) apl.avarparams.head
    else valueExprs(apl).filterNot(e => threadidtypep(e.typ)).lastOption
      .getOrElse(throw Typeerror("Cannot find lock argument in " + apl))
  }

  /** The thread id argument of a lock/unlock call (a variable of sort threadid). */
  def getThreadIdTyp(apl: Apl): Xov = {
    aplExprs(apl).collectFirst { case x: Xov if threadidtypep(x.typ) => x }
      .getOrElse(throw Typeerror("Cannot find threadid variable in " + apl))
  }

  private def getKeyTyp(apl: Apl, keytype: Type): Expr = {
    val lock = getLockTyp(apl)
    val tid = aplExprs(apl).collectFirst { case x: Xov if threadidtypep(x.typ) => x }
    val candidates = valueExprs(apl).filter(e => e != lock && !tid.contains(e))
    candidates.find(_.typ == keytype).orElse(candidates.headOption)
      .getOrElse(throw Typeerror("Cannot find key argument in " + apl))
  }

  /** The key argument of a call on a function from keys to locks. */
  def getFunKeyTyp(apl: Apl): Expr = getKeyTyp(apl, getLockTyp(apl).typ.typeargs.head)

  /** The key argument of a call on a store of locks. */
  def getStoreKeyTyp(apl: Apl): Expr = getKeyTyp(apl, getLockTyp(apl).typ.typeargs.head)

  private def callOneOf(openrange: Openrange, lockCalls: List[String]): Boolean =
    lockCalls.exists(openrange.proc.procsym.name.contains(_))

  /** The open lock call (one of lockCalls) on the given lock by the given thread. */
  def getMatchingOpenrange(lockTyp: Expr, threadIdTyp: Xov, lockCalls: List[String], openranges: List[Openrange]): Option[Openrange] =
    openranges.find(openrange => callOneOf(openrange, lockCalls) &&
      getLockTyp(openrange.apl) == lockTyp && getThreadIdTyp(openrange.apl) == threadIdTyp)

  private def getMatchingKeyOpenrange(lockTyp: Expr, keyTyp: Expr, threadIdTyp: Xov, lockCalls: List[String],
                                      openranges: List[Openrange], keyOf: Apl => Expr, samekey: Boolean): Option[Openrange] =
    openranges.find(openrange => callOneOf(openrange, lockCalls) &&
      getLockTyp(openrange.apl) == lockTyp && getThreadIdTyp(openrange.apl) == threadIdTyp &&
      ((keyOf(openrange.apl) == keyTyp) == samekey))

  /** The open lock call on the key keyTyp of the lock function. */
  def getMatchingFunOpenrange(lockTyp: Expr, keyTyp: Expr, threadIdTyp: Xov, lockCalls: List[String], openranges: List[Openrange]): Option[Openrange] =
    getMatchingKeyOpenrange(lockTyp, keyTyp, threadIdTyp, lockCalls, openranges, getFunKeyTyp, true)

  /** An open lock call of the same thread on another key of the same lock function. */
  def getMatchingSecondFunOpenrange(lockTyp: Expr, keyTyp: Expr, threadIdTyp: Xov, lockCalls: List[String], openranges: List[Openrange]): Option[Openrange] =
    getMatchingKeyOpenrange(lockTyp, keyTyp, threadIdTyp, lockCalls, openranges, getFunKeyTyp, false)

  def getMatchingStoreOpenrange(lockTyp: Expr, keyTyp: Expr, threadIdTyp: Xov, lockCalls: List[String], openranges: List[Openrange]): Option[Openrange] =
    getMatchingKeyOpenrange(lockTyp, keyTyp, threadIdTyp, lockCalls, openranges, getStoreKeyTyp, true)

  def getMatchingSecondStoreOpenrange(lockTyp: Expr, keyTyp: Expr, threadIdTyp: Xov, lockCalls: List[String], openranges: List[Openrange]): Option[Openrange] =
    getMatchingKeyOpenrange(lockTyp, keyTyp, threadIdTyp, lockCalls, openranges, getStoreKeyTyp, false)

  /** An open range of the same lock call with the same arguments (the label may differ). */
  def findMatchingOpenrange(openrange: Openrange, openranges: List[Openrange]): Option[Openrange] =
    openranges.find(other => other.proc == openrange.proc && other.apl == openrange.apl)

  /* ------------------------------ labels ------------------------------ */

  /** The least label of labels after label; "-1" if there is none. */
  def getNextLabel(label: String, labels: Set[String]): String = {
    val after = labels.filter(l => StringFct.labelless(label, l))
    if (after.isEmpty) "-1"
    else after.reduce((l1, l2) => if (StringFct.labelless(l1, l2)) l1 else l2)
  }

  /** The greatest label of labels before label; label itself if there is none. */
  def getLabelBefore(label: String, labels: Set[String]): String = {
    val before = labels.filter(l => StringFct.labelless(l, label))
    if (before.isEmpty) label
    else before.reduce((l1, l2) => if (StringFct.labelless(l1, l2)) l2 else l1)
  }

  /** The labels of the labeled statements of a program, in program order. */
  def labelsOfProg(pe: PExpr): List[String] = pe match {
    case Labeled3(label, _, _, _, optProg) => label :: optProg.toList.flatMap(labelsOfProg)
    case prog: Prog => prog.direct_pexprs.flatMap(labelsOfProg)
    case _ => Nil
  }

  def getFirstLabelOfProg(pe: PExpr): Option[String] = labelsOfProg(pe).headOption

  def getLastLabelOfProg(pe: PExpr): Option[String] = labelsOfProg(pe).lastOption

  /** The variables a program may change (assigned variables, var and out arguments of calls). */
  def getModifiedVariables(pe: PExpr): List[Expr] = pe.asgv

  /* ------------------------- assertion groups ------------------------- */

  /** Key-indexed assertions (thread id first, lock structure last) on the same structure and thread. */
  def isSameAssertionGroup(assertion: LabelRangedAssertion, assertionGroup: mutable.ListBuffer[LabelRangedAssertion]): Boolean = {
    val args1 = assertionGroup.head.assertion.termlist
    val args2 = assertion.assertion.termlist
    args1.nonEmpty && args2.nonEmpty && args1.head == args2.head && args1.last == args2.last
  }

  /** Each given range gets createAssertion(structure, tid) with LockTyp.NO; the structure and the
   * thread id are read from the group's first key-indexed assertion. */
  def createComplementaryAssertion(assertionGroup: mutable.ListBuffer[LabelRangedAssertion], labelRanges: List[LabelRange],
                                   createAssertion: (Expr, Xov) => Expr): List[LabelRangedAssertion] = {
    val args = assertionGroup.head.assertion.termlist
    val threadIdTyp = args.head.asInstanceOf[Xov]
    val lockTyp = args.last.asInstanceOf[Expr]
    labelRanges.map(labelRange => new LabelRangedAssertion(LockTyp.NO, createAssertion(lockTyp, threadIdTyp), labelRange))
  }

  /**
   * Two keys of one structure held at once (read-write locks, with the mode of each): the range
   * after the later lock holds both keys, the range between the two locks only the earlier key.
   * The second openrange stays open, starting at the current label.
   */
  def createTwoAssertions(lockTyp: LockTyp, rWLockTyp: Expr, threadIdTyp: Xov, keyTyp1: Expr, isWriterLock1: Boolean,
                          keyTyp2: Expr, isWriterLock2: Boolean, matchingOpenrange: Openrange, secondOpenrange: Openrange,
                          label: String, labels: Set[String],
                          oneAssertion: (Expr, Expr, Boolean, Xov) => Expr,
                          twoAssertion: (Expr, Expr, Boolean, Expr, Boolean, Xov) => Expr,
                          openranges: List[Openrange]): (List[LabelRangedAssertion], List[Openrange]) = {
    val secondFirst = StringFct.labelless(secondOpenrange.label, matchingOpenrange.label)
    val (earlier, later) = if (secondFirst) (secondOpenrange, matchingOpenrange) else (matchingOpenrange, secondOpenrange)
    val labelRangeTwo = LabelRange(getNextLabel(later.label, labels), label)
    val labelRangeOne = LabelRange(getNextLabel(earlier.label, labels), later.label)
    secondOpenrange.label = label
    val two = new LabelRangedAssertion(lockTyp, twoAssertion(rWLockTyp, keyTyp1, isWriterLock1, keyTyp2, isWriterLock2, threadIdTyp), labelRangeTwo)
    val one =
      if (secondFirst) new LabelRangedAssertion(lockTyp, oneAssertion(rWLockTyp, keyTyp2, isWriterLock2, threadIdTyp), labelRangeOne)
      else new LabelRangedAssertion(lockTyp, oneAssertion(rWLockTyp, keyTyp1, isWriterLock1, threadIdTyp), labelRangeOne)
    (List(two, one), openranges.filter(_ != matchingOpenrange))
  }

  /* ------------------ auxiliary procedures' variables ------------------ */

  private def formalsOf(fpl: Fpl): List[Xov] = fpl.fvalueparams ++ fpl.fvarparams ++ fpl.foutparams

  private def mappingOf(exprs: List[Expr], fpl: Fpl, state: List[Expr]): Option[VariableMapping] = {
    val formals = formalsOf(fpl)
    val vars = exprs.flatMap(_.free).distinct.filter(x => !state.contains(x) && formals.contains(x))
    if (vars.isEmpty) None
    else Some(VariableMapping(vars, vars.map(formals.indexOf(_))))
  }

  /** How the lock of a lock/unlock call in an auxiliary procedure depends on its formal parameters. */
  def analyseSingleAuxiliaryVariables(lockTyp: Expr, fpl: Fpl, state: List[Expr]): Option[VariableMapping] =
    mappingOf(List(lockTyp), fpl, state)

  /** How lock structure and key of a lock/unlock call in an auxiliary procedure depend on its formals. */
  def analyseAuxiliaryVariables(lockTyp: Expr, keyTyp: Expr, fpl: Fpl, state: List[Expr]): Option[VariableMapping] =
    mappingOf(List(lockTyp, keyTyp), fpl, state)

  /** The openrange's arguments with the auxiliary procedure's formals replaced by the actual
   * arguments of the call of the procedure. */
  private def instantiateApl(auxiliaryCallApl: Apl, auxiliary: AuxiliaryCall): Apl = {
    val apl = auxiliary.openrange.apl
    auxiliary.variables match {
      case None => apl
      case Some(mapping) =>
        val actuals = aplExprs(auxiliaryCallApl)
        val pairs = mapping.mapping.filter { case (_, pos) => pos >= 0 && pos < actuals.length }
        val vars = pairs.map(_._1)
        val terms = pairs.map { case (_, pos) => actuals(pos) }
        def inst(e: Expr): Expr = if (vars.isEmpty) e else e.subst(vars, terms, true, false)
        Apl(apl.avalueparams.map {
          case e: Expr => inst(e)
          case pe => pe
        }, apl.avarparams.map(inst), apl.aoutparams.map(inst))
    }
  }

  def createCorrectSingleAplForAuxiliaryCall(auxiliaryCallApl: Apl, auxiliary: AuxiliaryCall): Apl =
    instantiateApl(auxiliaryCallApl, auxiliary)

  def createCorrectFunAplForAuxiliaryCall(auxiliaryCallApl: Apl, auxiliary: AuxiliaryCall): Apl =
    instantiateApl(auxiliaryCallApl, auxiliary)

  def createCorrectStoreAplForAuxiliaryCall(auxiliaryCallApl: Apl, auxiliary: AuxiliaryCall): Apl =
    instantiateApl(auxiliaryCallApl, auxiliary)
}
