/*
 * Builds labelled assertions about which thread holds a mutex between a lock call and the current
 * program point. The mutex may be a single value, a function from keys to mutexes, or a store.
 * Each public entry point reads the lock type from the call's actual parameters and dispatches to
 * a single, function or store variant, in that order. Assertions are built by looking up signature
 * operations by name: "idle" for a single mutex, and "no", "one" and "two" prefixed to sortname
 * for keyed mutexes. Open ranges left by earlier lock calls are matched, consumed and returned, so
 * callers must thread the returned list into the next call.
 */
package kiv.dataasm.assertions

import kiv.dataasm.assertions.LockTyp._
import kiv.expr._
import kiv.expr.ExprConstrs.OpAp
import kiv.prog.{Apl, Fpl, Proc}
import kiv.signature.Signature
import kiv.spec.LabelRange
import kiv.util.{StringFct, Typeerror}

import scala.collection.mutable.ListBuffer

/**
 * sortname selects the mutex sort and the prefixed operation names, lockcalls lists the procedure
 * names that open a range, and single, fun and store are the tags attached to assertions of each
 * shape.
 */
class MutexAssertion(sig : Signature, sortname : String = "mutex", lockcalls : List[String] = List("mutex_lock#"),
                     single : LockTyp = SINGLEMUTEX, fun : LockTyp = FUNMUTEX, store : LockTyp = STOREMUTEX) {
  import sig._
  import AssertionUtils._

  /**
   * This is true only for a type application whose constructor is named sortname ("mutex" by default). Function and
   * store types fail it, which is what lets the dispatchers tell the three shapes apart.
   */
  def mutextypep(ty : Type) : Boolean = ty.tyapp && ty.tyco.tycosym.name == sortname

  /**
   * Looked up once when the object is built. None is only reported later, when doesNotHaveMutex or
   * hasMutex is called, so a signature without idle still works for keyed mutexes. It matches a
   * two-argument predicate whose first argument is the mutex sort and whose second is named
   * threadid.
   */
  val idleMutex = oplist.find(op => {
    if (op.opsym.name == "idle" && op.prdp && op.argtypes.length == 2 && op.argtypes(0).sortp) {
      op.argtypes(0).tyco.tycosym.name == sortname && op.argtypes(1).tyco.tycosym.name == "threadid"
    }
    else false
  })

  /**
   * Builds idle(mutex, tid), the formula that tid does not hold the mutex. It throws Typeerror
   * when no idle predicate was found.
   */
  def doesNotHaveMutex(mutex : Expr, tid : Xov) : Expr = {
    if (idleMutex.isEmpty) throw Typeerror("Cannot find idle function on mutex")
    OpAp(idleMutex.get, List(mutex, tid))
  }
  /**
   * Builds the negation of idle(mutex, tid), the formula that tid holds the mutex.
   * createComplementarySingleMutexAssertion later reads mutex and tid back out of this exact
   * shape.
   */
  def hasMutex(mutex : Expr, tid : Xov) : Expr = {
    if (idleMutex.isEmpty) throw Typeerror("Cannot find idle fucntion on mutex")
    FormulaPattern.Neg(OpAp(idleMutex.get, List(mutex, tid)))
  }

  /**
   * Searched on each call, not cached. With the default sortname the name sought is "nomutex". The
   * operation must be function-typed, with threadid first and argument types ending in the exact
   * type of the mutex function. The one and two variants take one or two extra key arguments
   * between the two.
   */
  def noMutexFunOp(funtype : Type) = {oplist.find(op => op.opsym.name == "no" + sortname && op.typ.funtypep &&
    op.argtypes.length == 2 && op.argtypes(1) == funtype && op.argtypes(0).sortp && op.argtypes(0).tyco.tycosym.name == "threadid") }
  def oneMutexFunOp(funtype : Type) = {oplist.find(op => op.opsym.name == "one" + sortname && op.typ.funtypep &&
    op.argtypes.length == 3 && op.argtypes(2) == funtype && op.argtypes(0).sortp && op.argtypes(0).tyco.tycosym.name == "threadid") }
  def twoMutexFunOp(funtype : Type) = {oplist.find(op => op.opsym.name == "two" + sortname && op.typ.funtypep &&
    op.argtypes.length == 4 && op.argtypes(3) == funtype && op.argtypes(0).sortp && op.argtypes(0).tyco.tycosym.name == "threadid") }

  /**
   * Arguments are passed as (tid, mutexfun), matching the order the lookup checked. The one and
   * two variants below insert their keys in the middle.
   */
  def noMutexFun(mutexfun : Expr, tid : Xov) : Expr = {
    val nomutexprd = noMutexFunOp(mutexfun.typ)
    if (nomutexprd.isEmpty) throw Typeerror("Cannot find nomutex fun function")
    OpAp(nomutexprd.get, List(tid, mutexfun))
  }

  def oneMutexFun(mutexfun : Expr, arg : Expr, tid : Xov) : Expr = {
    val onemutexprd = oneMutexFunOp(mutexfun.typ)
    if (onemutexprd.isEmpty) throw Typeerror("Cannot find onemutex fun function")
    OpAp(onemutexprd.get, List(tid, arg, mutexfun))
  }

  def twoMutexFun(mutexfun : Expr, arg1 : Expr, arg2: Expr, tid : Xov) : Expr = {
    val twomutexprd = twoMutexFunOp(mutexfun.typ)
    if (twomutexprd.isEmpty) throw Typeerror("Cannot find twomutex fun function")
    OpAp(twomutexprd.get, List(tid, arg1, arg2, mutexfun))
  }

  /**
   * These mirror the function lookups but require a predicate operation instead of a
   * function-typed one, keyed on the store's type.
   */
  def noMutexStoreOp(storetype : Type) = {oplist.find(op => op.opsym.name == "no" + sortname && op.prdp &&
    op.argtypes.length == 2 && op.argtypes(1) == storetype && op.argtypes(0).sortp && op.argtypes(0).tyco.tycosym.name == "threadid") }
  def oneMutexStoreOp(storetype : Type) = {oplist.find(op => op.opsym.name == "one" + sortname && op.prdp &&
    op.argtypes.length == 3 && op.argtypes(2) == storetype && op.argtypes(0).sortp && op.argtypes(0).tyco.tycosym.name == "threadid") }
  def twoMutexStoreOp(storetype : Type) = {oplist.find(op => op.opsym.name == "two" + sortname && op.prdp &&
    op.argtypes.length == 4 && op.argtypes(3) == storetype && op.argtypes(0).sortp && op.argtypes(0).tyco.tycosym.name == "threadid") }

  def noMutexStore(mutexstore : Expr, tid : Xov) : Expr = {
    val nomutexprd = noMutexStoreOp(mutexstore.typ)
    if (nomutexprd.isEmpty) throw Typeerror("Cannot find nomutex store function")
    OpAp(nomutexprd.get, List(tid, mutexstore))
  }

  def oneMutexStore(mutexstore : Expr, arg : Expr, tid : Xov) : Expr = {
    val onemutexprd = oneMutexStoreOp(mutexstore.typ)
    if (onemutexprd.isEmpty) throw Typeerror("Cannot find onemutex store function")
    OpAp(onemutexprd.get, List(tid, arg, mutexstore))
  }

  def twoMutexStore(mutexstore : Expr, arg1 : Expr, arg2: Expr, tid : Xov) : Expr = {
    val twomutexprd = twoMutexStoreOp(mutexstore.typ)
    if (twomutexprd.isEmpty) throw Typeerror("Cannot find twomutex store function")
    OpAp(twomutexprd.get, List(tid, arg1, arg2, mutexstore))
  }

  /**
   * Returns the new assertions and the open ranges that remain. For an unrecognised lock type it
   * only prints a message and returns the list unchanged, whereas the other dispatchers throw.
   */
  def createAssertion(proc : Proc, apl : Apl, label : String, openranges : List[Openrange], labels : Set[String]) : (List[LabelRangedAssertion], List[Openrange]) =  {
    val mutextyp = getLockTyp(apl)
    // Fun is only chosen when the type has exactly two type arguments and the second is the mutex
    // sort. Other function types fall through to the store check.
    if (mutextypep(mutextyp.typ)) createSingleMutexAssertion(proc, apl, label, mutextyp, openranges, labels)
    else if (mutextyp.typ.funtypep && mutextyp.typ.typeargs.length == 2 && mutextypep(mutextyp.typ.typeargs(1))) createFunMutexAssertion(proc, apl, label, mutextyp, openranges, labels)
    else if (storetypep(mutextyp.typ)) createStoreMutexAssertion(proc, apl, label, mutextyp, openranges, labels)
    else {
      System.err.println("Unknown mutex typ could not create assertion for Call: " + proc + " with Variables: " + apl)
      (List(), openranges)
    }
  }

  /**
   * Finds the open range that this unlock would close, without building or consuming anything. For
   * keyed mutexes the key from apl has to match as well.
   */
  def getMatchingOpenrange(proc : Proc, apl : Apl, openranges : List[Openrange]) : Option[Openrange] = {
    val mutextyp = getLockTyp(apl)
    val threadIdTyp = getThreadIdTyp(apl)
    if (mutextypep(mutextyp.typ)) AssertionUtils.getMatchingOpenrange(mutextyp, threadIdTyp, lockcalls, openranges)
    else if (mutextyp.typ.funtypep && mutextyp.typ.typeargs.length == 2 && mutextypep(mutextyp.typ.typeargs(1))) {
      val keyTyp = getFunKeyTyp(apl)
      getMatchingFunOpenrange(mutextyp, keyTyp, threadIdTyp, lockcalls, openranges)
    }
    else if (storetypep(mutextyp.typ)) {
      val keyTyp = getStoreKeyTyp(apl)
      getMatchingStoreOpenrange(mutextyp, keyTyp, threadIdTyp, lockcalls, openranges)
    }
    else throw Typeerror("Unknown mutex typ could not get matching openrange")
  }

  /**
   * Single mutexes are analysed without a key. Fun and store share one analysis that also receives
   * the key taken from apl.
   */
  def analyseAuxiliaryVariables(proc: Proc, apl : Apl, fpl : Fpl, state : List[Expr]) : Option[VariableMapping] = {
    val mutextyp = getLockTyp(apl)
    if (mutextypep(mutextyp.typ)) analyseSingleAuxiliaryVariables(mutextyp, fpl, state)
    else if (mutextyp.typ.funtypep && mutextyp.typ.typeargs.length == 2 && mutextypep(mutextyp.typ.typeargs(1))) {
      val keyTyp = getFunKeyTyp(apl)
      AssertionUtils.analyseAuxiliaryVariables(mutextyp, keyTyp, fpl, state)
    }
    else if (storetypep(mutextyp.typ)){
      val keyTyp = getStoreKeyTyp(apl)
      AssertionUtils.analyseAuxiliaryVariables(mutextyp, keyTyp, fpl, state)
    }
    else throw Typeerror("Unknown mutex typ could not analyse Variables")
  }

  /**
   * Dispatches on the lock type of the open range's own parameters, not of auxiliaryCallApl.
   */
  def createCorrectAplForAuxiliaryCall(auxiliaryCallApl : Apl, auxiliary : AuxiliaryCall) : Apl = {
    val mutextyp = getLockTyp(auxiliary.openrange.apl)
    if (mutextypep(mutextyp.typ)) createCorrectSingleAplForAuxiliaryCall(auxiliaryCallApl, auxiliary)
    else if (mutextyp.typ.funtypep && mutextyp.typ.typeargs.length == 2 && mutextypep(mutextyp.typ.typeargs(1))) {
      createCorrectFunAplForAuxiliaryCall(auxiliaryCallApl, auxiliary)
    }
    else if (storetypep(mutextyp.typ)) createCorrectStoreAplForAuxiliaryCall(auxiliaryCallApl, auxiliary)
    else throw Typeerror("Unknown mutex typ could not create correct Apl for Auxiliary Call")
  }

  def createSingleMutexAssertion(proc : Proc, apl : Apl, label : String, mutexTyp : Expr,
                                 openranges : List[Openrange], labels : Set[String]) : (List[LabelRangedAssertion], List[Openrange]) = {
    val threadIdTyp = getThreadIdTyp(apl)
    val matchingOpenrange = AssertionUtils.getMatchingOpenrange(mutexTyp, threadIdTyp, lockcalls, openranges)
    // Without a matching lock call no assertion is made, and the open ranges are returned
    // unchanged so a later call can still match them.
    if (matchingOpenrange.isEmpty) {
      System.err.println("Couldn't find matching Openrange for: " + proc + " with variables: " + apl + " at label " + label)
      (List(), openranges)
    } else {
      // The range starts at the label after the lock call and ends at the current label, and the
      // consumed open range is dropped from the result.
      val labelRange = LabelRange(getNextLabel(matchingOpenrange.get.label, labels), label) //what happens if this is not a label of the next command, but a label of a command further down the execution path?
      (List(new LabelRangedAssertion(single, hasMutex(mutexTyp, threadIdTyp) , labelRange)), openranges.filter((op) => op != matchingOpenrange.get))
    }
  }

  def createFunMutexAssertion(proc : Proc, apl : Apl, label : String, mutexFunTyp : Expr,
                              openranges : List[Openrange], labels : Set[String]) : (List[LabelRangedAssertion], List[Openrange]) = {
    val threadIdTyp = getThreadIdTyp(apl)
    val keyTyp1 = getFunKeyTyp(apl)
    val matchingOpenrange = getMatchingFunOpenrange(mutexFunTyp, keyTyp1, threadIdTyp, lockcalls, openranges)
    if (matchingOpenrange.isEmpty) {
      System.err.println("Couldn't find matching Openrange for: " + proc + " with variables: " + apl + " at label " + label)
      (List(), openranges)
    } else {
      // A second open range means two keys of the same mutex function are held at once, so two
      // overlapping assertions are needed instead of one.
      val secondOpenrange = getMatchingSecondFunOpenrange(mutexFunTyp, keyTyp1, threadIdTyp, lockcalls, openranges)
      if (secondOpenrange.isEmpty) {
        val labelRange = LabelRange(getNextLabel(matchingOpenrange.get.label, labels), label)
        (List(new LabelRangedAssertion(fun, oneMutexFun(mutexFunTyp, keyTyp1, threadIdTyp), labelRange)),
          openranges.filter(_ != matchingOpenrange.get))
      } else {
        // The second key comes from the parameters of the second lock call, not from the current
        // unlock call.
        val keyTyp2 = getFunKeyTyp(secondOpenrange.get.apl)
        createTwoAssertions(fun, mutexFunTyp, threadIdTyp, keyTyp1, keyTyp2, matchingOpenrange.get, secondOpenrange.get, label,
          labels, oneMutexFun, twoMutexFun, openranges)
      }
    }
  }

  /**
   * Same flow as createFunMutexAssertion, but with the store lookups and the store assertion
   * builders.
   */
  def createStoreMutexAssertion(proc : Proc, apl : Apl, label : String, mutexStoreTyp : Expr,
                                openranges : List[Openrange], labels : Set[String]) : (List[LabelRangedAssertion], List[Openrange]) = {
    val threadIdTyp = getThreadIdTyp(apl)
    val keyTyp1 = getStoreKeyTyp(apl)
    val matchingOpenrange = getMatchingStoreOpenrange(mutexStoreTyp, keyTyp1, threadIdTyp, lockcalls, openranges)
    if (matchingOpenrange.isEmpty) {
      System.err.println("Couldn't find matching Openrange for: " + proc + " with variables: " + apl + " at label " + label)
      (List(), openranges)
    } else {
      val secondOpenrange = getMatchingSecondStoreOpenrange(mutexStoreTyp, keyTyp1, threadIdTyp, lockcalls, openranges)
      if (secondOpenrange.isEmpty) {
        val labelRange = LabelRange(getNextLabel(matchingOpenrange.get.label, labels), label)
        (List(new LabelRangedAssertion(store, oneMutexStore(mutexStoreTyp, keyTyp1, threadIdTyp), labelRange)),
          openranges.filter(_ != matchingOpenrange.get))
      } else {
        val keyTyp2 = getStoreKeyTyp(secondOpenrange.get.apl)
        createTwoAssertions(store, mutexStoreTyp, threadIdTyp, keyTyp1, keyTyp2, matchingOpenrange.get, secondOpenrange.get, label,
          labels, oneMutexStore, twoMutexStore, openranges)
      }
    }
  }

  // the range after the later of the two openranges holds both keys, the range between them only the earlier key
  def createTwoAssertions(lockTyp : LockTyp, mutextyp : Expr, threadIdTyp : Xov, keyTyp1 : Expr, keyTyp2 : Expr,
                          matchingOpenrange: Openrange, secondOpenrange : Openrange,
                          label : String, labels : Set[String], oneAssertion : (Expr, Expr, Xov) => Expr, twoAssertion : (Expr, Expr, Expr, Xov) => Expr,
                          openranges: List[Openrange]) : (List[LabelRangedAssertion], List[Openrange]) = {
    // The branch picks which lock came first. For example, with the matching range at L3, the
    // second at L5 and the current label L8, the else branch gives the two-key range from after L5
    // to L8 and the one-key range (key1) from after L3 to L5.
    if (StringFct.labelless(secondOpenrange.label, matchingOpenrange.label)) {
      val labelRangeTwo = LabelRange(getNextLabel(matchingOpenrange.label, labels), label)
      // Between the two lock calls only the earlier lock is held, which here is the second range's
      // key.
      val labelRangeOne = LabelRange(getNextLabel(secondOpenrange.label, labels), matchingOpenrange.label)
      // The second range stays in the returned list but now starts at the current label, so when
      // its own unlock is met, its assertion covers only the stretch after this one. Both branches
      // only remove the matching range.
      secondOpenrange.label = label
      // The two-key formula always receives the keys as (keyTyp1, keyTyp2), whichever lock came
      // first.
      val twoMutexStoreAssertion = new LabelRangedAssertion(lockTyp, twoAssertion(mutextyp, keyTyp1, keyTyp2, threadIdTyp), labelRangeTwo)
      val oneMutexStoreAssertion = new LabelRangedAssertion(lockTyp, oneAssertion(mutextyp, keyTyp2, threadIdTyp), labelRangeOne)
      (List(twoMutexStoreAssertion, oneMutexStoreAssertion), openranges.filter(_ != matchingOpenrange))
    } else {
      val labelRangeTwo = LabelRange(getNextLabel(secondOpenrange.label, labels), label)
      // Here the matching lock is the earlier one, so its key keyTyp1 is the only one held up to
      // the second lock.
      val labelRangeOne = LabelRange(getNextLabel(matchingOpenrange.label, labels), secondOpenrange.label)
      secondOpenrange.label = label
      val twoMutexStoreAssertion = new LabelRangedAssertion(lockTyp, twoAssertion(mutextyp, keyTyp1, keyTyp2, threadIdTyp), labelRangeTwo)
      val oneMutexStoreAssertion = new LabelRangedAssertion(lockTyp, oneAssertion(mutextyp, keyTyp1, threadIdTyp), labelRangeOne)
      (List(twoMutexStoreAssertion, oneMutexStoreAssertion), openranges.filter(_ != matchingOpenrange))
    }
  }

  /**
   * Groups single-mutex assertions by comparing their whole term lists, which for hasMutex
   * formulas means the same idle application, so the same mutex and thread.
   */
  def isSameSingleMutexAssertionGroup(existingAssertion : LabelRangedAssertion, assertionGroup : ListBuffer[LabelRangedAssertion]) = {
    assertionGroup(0).assertion.termlist == existingAssertion.assertion.termlist
  }

  def createComplementarySingleMutexAssertion(assertionGroup : ListBuffer[LabelRangedAssertion], labelRanges : List[LabelRange]) : List[LabelRangedAssertion] = {
    // Assumes the group's first assertion has hasMutex's shape, a negation whose single term is
    // idle(mutex, tid). Any other shape fails the casts.
    val mutexTyp = assertionGroup(0).assertion.termlist(0).asInstanceOf[PExpr].termlist(0).asInstanceOf[Expr]
    val threadIdTyp = assertionGroup(0).assertion.termlist(0).asInstanceOf[PExpr].termlist(1).asInstanceOf[Xov]
    // Every given label range gets a NO-tagged assertion that the thread does not hold the mutex.
    labelRanges.map((labelRange) => new LabelRangedAssertion(LockTyp.NO, doesNotHaveMutex(mutexTyp, threadIdTyp), labelRange))
  }

  /**
   * Term lists have thread id first and the mutex function or store last, at index 2 for one key
   * and 3 for two. Keys are ignored, so one-key and two-key assertions on the same mutex and
   * thread group together. Any other length, such as a two-term "no" assertion, gives false.
   */
  def isSameFunMutexAssertionGroup(assertion : LabelRangedAssertion, assertionGroup : ListBuffer[LabelRangedAssertion]) = {
    if (assertionGroup(0).assertion.termlist.length == 3 && assertion.assertion.termlist.length == 3) {
      assertionGroup(0).assertion.termlist(0) == assertion.assertion.termlist(0) && assertionGroup(0).assertion.termlist(2) == assertion.assertion.termlist(2)
    } else if (assertionGroup(0).assertion.termlist.length == 3 && assertion.assertion.termlist.length == 4) {
      assertionGroup(0).assertion.termlist(0) == assertion.assertion.termlist(0) && assertionGroup(0).assertion.termlist(2) == assertion.assertion.termlist(3)
    } else if (assertionGroup(0).assertion.termlist.length == 4 && assertion.assertion.termlist.length == 3) {
      assertionGroup(0).assertion.termlist(0) == assertion.assertion.termlist(0) && assertionGroup(0).assertion.termlist(3) == assertion.assertion.termlist(2)
    } else if (assertionGroup(0).assertion.termlist.length == 4 && assertion.assertion.termlist.length == 4) {
      assertionGroup(0).assertion.termlist(0) == assertion.assertion.termlist(0) && assertionGroup(0).assertion.termlist(3) == assertion.assertion.termlist(3)
    } else false
  }

  def createComplementaryFunMutexAssertion(assertionGroup : ListBuffer[LabelRangedAssertion], labelRanges : List[LabelRange]) : List[LabelRangedAssertion] = {
    createComplementaryMutexAssertion(assertionGroup, labelRanges, noMutexFun)
  }

  def createComplementaryStoreMutexAssertion(assertionGroup : ListBuffer[LabelRangedAssertion], labelRanges : List[LabelRange]) : List[LabelRangedAssertion] = {
    createComplementaryMutexAssertion(assertionGroup, labelRanges, noMutexStore)
  }

  /**
   * Reads the thread id and the mutex function or store from the group's first assertion, using
   * the same positions as isSameFunMutexAssertionGroup. It then builds a NO-tagged assertion with
   * createAssertion for each label range.
   */
  def createComplementaryMutexAssertion(assertionGroup : ListBuffer[LabelRangedAssertion], labelRanges : List[LabelRange], createAssertion : (Expr, Xov) => Expr) : List[LabelRangedAssertion] = {
    var mutextyp : Expr = null
    val threadidTyp = assertionGroup(0).assertion.termlist(0).asInstanceOf[Xov]
    if (assertionGroup(0).assertion.termlist.length == 3) {
      mutextyp = assertionGroup(0).assertion.termlist(2).asInstanceOf[Expr]
    } else {
      mutextyp = assertionGroup(0).assertion.termlist(3).asInstanceOf[Expr]
    }
    labelRanges.map((labelRange) => new LabelRangedAssertion(LockTyp.NO, createAssertion(mutextyp, threadidTyp), labelRange))
  }

}
