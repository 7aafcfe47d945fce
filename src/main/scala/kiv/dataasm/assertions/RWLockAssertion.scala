/*
 * Builds read-write lock assertions for a KIV program as formulas over the operations found in the
 * signature `sig`. A lock expression can be a single `rwlock`, a function whose second type
 * argument is `rwlock`, or a store, and each public entry point picks one branch by that type. An
 * unlock call is paired with the open range of the lock call it closes, and an assertion is built
 * for the labels between them. Ranges that are closed this way leave the open-range list, and the
 * complementary builders make "holds no lock" assertions for other label ranges.
 */
package kiv.dataasm.assertions

import kiv.dataasm.assertions.AssertionUtils._
import kiv.dataasm.assertions.LockTyp.{NO, SINGLERWL, FUNRWL, STORERWL}
import kiv.expr._
import kiv.expr.ExprConstrs.OpAp
import kiv.prog.{Apl, Fpl, Proc}
import kiv.signature.{Signature, GlobalSig}
import kiv.spec.LabelRange
import kiv.util.Typeerror
import scala.collection.mutable

/**
 * Generation of read-write lock assertions.
 */
class RWLockAssertion(sig : Signature) {
  /**
   * Looked up once when the class is built; empty if the signature has no predicate `idle` over
   * (`rwlock`, `threadid`), in which case `doesNotHaveRWLock` throws.
   */
  val idleRWLock = sig.oplist find (op =>
                                    op.opsym.name == "idle" &&
                                      op.prdp &&
                                      op.argtypes.length == 2 &&
                                      op.argtypes(0).sortp &&
                                      op.argtypes(1).sortp &&
                                      op.argtypes(0).tyco.tycosym.name == "rwlock" &&
                                      op.argtypes(1).tyco.tycosym.name == "threadid")

  /**
   * Selector from an `rwlock` to its `owner`; used by both has-lock builders to reach the readers
   * set and the owned flag.
   */
  val ownerRWLock = sig.oplist find (op => op.opsym.name == ".owner" && op.fctp && op.argtypes(0).tyco.tycosym.name == "rwlock" && op.targettype.tyco.tycosym.name == "owner")

  /**
   * Selector from an `owner` to its `threadids` set of readers.
   */
  val readersOwner = sig.oplist find (op => op.opsym.name == ".readers" && op.fctp && op.argtypes(0).tyco.tycosym.name == "owner" && op.targettype.tyco.tycosym.name == "threadids")

  /**
   * Membership predicate of a `threadid` in `threadids`, which is the first conjunct of every
   * has-lock assertion.
   */
  val inTids = sig.oplist find (op =>
                                op.opsym.name == "∈" &&
                                  op.prdp &&
                                  op.argtypes.length == 2 &&
                                  op.argtypes(0).sortp &&
                                  op.argtypes(1).sortp &&
                                  op.argtypes(0).tyco.tycosym.name == "threadid" &&
                                  op.argtypes(1).tyco.tycosym.name == "threadids")

  /**
   * Predicate on `owner`; it is negated for a read lock and kept positive for a write lock.
   */
  val ownerOwned = sig.oplist find (op => op.opsym.name == ".owned?" && op.prdp && op.argtypes.length == 1 && op.argtypes(0).sortp && op.argtypes(0).tyco.tycosym.name == "owner")

  /**
   * True only for an applied type whose constructor is named `rwlock`; function and store types
   * fail this test.
   */
  def rwlocktypep(ty : Type) = ty.tyapp && ty.tyco.tycosym.name == "rwlock"

  /**
   * Builds `idle(rwl, tid)`, the assertion that `tid` holds no lock on the single lock `rwl`.
   */
  def doesNotHaveRWLock(rwl : Expr, tid : Xov) : Expr = {
    if (idleRWLock.isEmpty)
      throw Typeerror("Cannot find element predicate for threadids")
    return OpAp(idleRWLock.get, List(rwl, tid))
  }

  /**
   * Builds `tid ∈ rwl.owner.readers ∧ ¬ rwl.owner.owned?`. The first conjunct's nesting, tid at
   * position 0 and rwl three levels inside position 1, is what `isSameSingleRWLockAssertionGroup`
   * and `createComplementarySingleRWLockAssertion` read back.
   */
  def hasReadRWLock(rwl : Expr, tid : Xov) : Expr = {
    if (inTids.isEmpty)
      throw Typeerror("Cannot find element predicate for threadids")
    if (ownerRWLock.isEmpty)
      throw Typeerror("Cannot find owner predicate for rwlocks")
    if (readersOwner.isEmpty)
      throw Typeerror("Cannot find readers function on owners")
    if (ownerOwned.isEmpty)
      throw Typeerror("Cannot find readers function on owners")

    return FormulaPattern.Con(OpAp(inTids.get, List(tid, OpAp(readersOwner.get, List(OpAp(ownerRWLock.get, List(rwl)))))),
                     FormulaPattern.Neg(OpAp(ownerOwned.get, List(OpAp(ownerRWLock.get, List(rwl))))))
  }

  /**
   * Same shape as `hasReadRWLock` except that the owned conjunct is not negated, so both kinds
   * share a first conjunct that the grouping code compares.
   */
  def hasWriteRWLock(rwl : Expr, tid : Xov) : Expr = {
    if (inTids.isEmpty)
      throw Typeerror("Cannot find element predicate for threadids")
    if (ownerRWLock.isEmpty)
      throw Typeerror("Cannot find owner predicate for rwlocks")
    if (readersOwner.isEmpty)
      throw Typeerror("Cannot find readers function on owners")
    if (ownerOwned.isEmpty)
      throw Typeerror("Cannot find readers function on owners")

    return FormulaPattern.Con(OpAp(inTids.get, List(tid, OpAp(readersOwner.get, List(OpAp(ownerRWLock.get, List(rwl)))))),
                     OpAp(ownerOwned.get, List(OpAp(ownerRWLock.get, List(rwl)))))
  }

  /**
   * Finds a function-typed operation with two arguments, a `threadid` sort first and exactly
   * `funtype` second; the name test and `find` return the first match in signature order.
   */
  def noRWLockFunOp(funtype : Type) = {
    sig.oplist find (op => op.opsym.name == "" &&
                           op.typ.funtypep &&
                           op.argtypes.length == 2 &&
                           op.argtypes(1) == funtype &&
                           op.argtypes(0).sortp &&
                           op.argtypes(0).tyco.tycosym.name == "threadid")
  }

  /**
   * Four-argument variant: `threadid`, key, bool flag at index 2, then the lock function at index
   * 3; only indices 0, 2 and 3 are checked, so the key type is unconstrained.
   */
  def oneRWLockFunOp(funtype : Type) = {
    sig.oplist find (op => op.opsym.name == "" &&
                           op.typ.funtypep &&
                           op.argtypes.length == 4 &&
                           op.argtypes(3) == funtype &&
                           op.argtypes(2) == GlobalSig.bool_type () &&
                           op.argtypes(0).sortp &&
                           op.argtypes(0).tyco.tycosym.name == "threadid")
  }

  /**
   * Six-argument variant for two keys: bool flags at indices 2 and 4, lock function at index 5.
   */
  def twoRWLockFunOp(funtype : Type) = {
    sig.oplist find (op => op.opsym.name == "" &&
                           op.typ.funtypep &&
                           op.argtypes.length == 6 &&
                           op.argtypes(5) == funtype &&
                           op.argtypes(4) ==GlobalSig.bool_type () &&
                           op.argtypes(2) ==GlobalSig.bool_type () &&
                           op.argtypes(0).sortp &&
                           op.argtypes(0).tyco.tycosym.name == "threadid")
  }

  /**
   * The lookup depends on the expression's own type, so each distinct lock-function type needs its
   * own operation in the signature, or this throws.
   */
  def noRWLockFun(rwlockfun : Expr, tid : Xov) : Expr = {
    val norwlockprd = noRWLockFunOp(rwlockfun.typ)
    if (norwlockprd.isEmpty)
      throw Typeerror("Cannot find the norwlockprd")
    return OpAp(norwlockprd.get, List(tid, rwlockfun))
  }

  /**
   * `write` becomes the literal true or false operation, giving argument order (tid, key, flag,
   * lockfun), e.g. a write lock on key `k` gives (tid, k, true, f).
   */
  def oneRWLockFun(rwlockfun : Expr, arg : Expr, write : Boolean, tid : Xov) : Expr = {
    val onerwlockprd = oneRWLockFunOp(rwlockfun.typ)
    if (onerwlockprd.isEmpty)
      throw Typeerror("Cannot find the onerwlockprd")
    return OpAp(onerwlockprd.get, List(tid, arg, if(write) GlobalSig.true_op () else GlobalSig.false_op (), rwlockfun))
  }

  /**
   * Argument order is (tid, key1, flag1, key2, flag2, lockfun), matching the index checks in
   * `twoRWLockFunOp`.
   */
  def twoRWLockFun(rwlockfun : Expr, arg1 : Expr, write1 : Boolean, arg2 : Expr, write2 : Boolean, tid : Xov) : Expr = {
    val tworwlockprd = twoRWLockFunOp(rwlockfun.typ)
    if (tworwlockprd.isEmpty)
      throw Typeerror("Cannot find the tworwlockprd")
    return OpAp(tworwlockprd.get, List(tid,
                                arg1,
                                if(write1) GlobalSig.true_op () else GlobalSig.false_op (),
                                arg2,
                                if(write2) GlobalSig.true_op () else GlobalSig.false_op (),
                                rwlockfun))
  }

  /**
   * Store counterpart of `noRWLockFunOp`, but it requires a predicate named `norwlock` instead of
   * a function-typed operation.
   */
  def noRWLockStoreOp(storetype : Type) = {
    sig.oplist find (op => op.opsym.name == "norwlock" &&
                           op.prdp &&
                           op.argtypes.length == 2 &&
                           op.argtypes(1) == storetype &&
                           op.argtypes(0).sortp &&
                           op.argtypes(0).tyco.tycosym.name == "threadid")
  }

  /**
   * Predicate `onerwlock` with bool at index 2 and the store type at index 3.
   */
  def oneRWLockStoreOp(storetype : Type) = {
    sig.oplist find (op => op.opsym.name == "onerwlock" &&
                           op.prdp &&
                           op.argtypes.length == 4 &&
                           op.argtypes(3) == storetype &&
                           op.argtypes(2) == GlobalSig.bool_type () &&
                           op.argtypes(0).sortp &&
                           op.argtypes(0).tyco.tycosym.name == "threadid")
  }

  /**
   * Predicate `tworwlock` with bools at indices 2 and 4 and the store type at index 5.
   */
  def twoRWLockStoreOp(storetype : Type) = {
    sig.oplist find (op => op.opsym.name == "tworwlock" &&
                           op.prdp &&
                           op.argtypes.length == 6 &&
                           op.argtypes(5) == storetype &&
                           op.argtypes(4) == GlobalSig.bool_type () &&
                           op.argtypes(2) == GlobalSig.bool_type () &&
                           op.argtypes(0).sortp &&
                           op.argtypes(0).tyco.tycosym.name == "threadid")
  }

  /**
   * Throws if the signature lacks a `norwlock` predicate for exactly this store type.
   */
  def noRWLockStore(rwlockstore : Expr, tid: Xov) : Expr = {
    val norwlockprd = noRWLockStoreOp(rwlockstore.typ)
    if (norwlockprd.isEmpty)
      throw Typeerror("Cannot find norwlock store function")
    return OpAp(norwlockprd.get, List(tid, rwlockstore))
  }

  /**
   * Argument order (tid, key, flag, store), with the flag as the true or false operation.
   */
  def oneRWLockStore(rwlockstore : Expr, arg : Expr, write : Boolean, tid: Xov) : Expr = {
    val onerwlockprd = oneRWLockStoreOp(rwlockstore.typ)
    if (onerwlockprd.isEmpty)
      throw Typeerror("Cannot find onerwlock store function")
    return OpAp(onerwlockprd.get, List(tid, arg, if(write) GlobalSig.true_op () else GlobalSig.false_op (), rwlockstore))
  }

  /**
   * Argument order (tid, key1, flag1, key2, flag2, store), as `twoRWLockStoreOp` expects.
   */
  def twoRWLockStore(rwlockstore : Expr, arg1 : Expr, write1: Boolean, arg2: Expr, write2: Boolean, tid: Xov) : Expr = {
    val tworwlockprd = twoRWLockStoreOp(rwlockstore.typ)
    if (tworwlockprd.isEmpty)
      throw Typeerror("Cannot find tworwlock store function")
    return OpAp(tworwlockprd.get, List(tid,
                                arg1,
                                if(write1) GlobalSig.true_op () else GlobalSig.false_op (),
                                arg2,
                                if(write2) GlobalSig.true_op () else GlobalSig.false_op (),
                                rwlockstore))
  }

  /**
   * Entry point for one unlock call at `label`. It returns the new assertions and the open ranges
   * still left. Branch order matters: the plain `rwlock` test runs first, then function-to-rwlock,
   * then store.
   */
  def createAssertion(proc : Proc, apl : Apl, label : String, openranges : List[Openrange], labels : Set[String]) : (List[LabelRangedAssertion], List[Openrange]) = {
    val rWLockTyp = getLockTyp(apl)

    if(rwlocktypep(rWLockTyp.typ))
      createSingleRWLockAssertion(proc, apl, label, rWLockTyp, openranges, labels)
    else if(rWLockTyp.typ.funtypep && rWLockTyp.typ.typeargs.length == 2 && rwlocktypep(rWLockTyp.typ.typeargs(1)))
      createFunRWLockAssertion(proc, apl, label, rWLockTyp, openranges, labels)
    else if(storetypep(rWLockTyp.typ))
      return createStoreRWLockAssertion(proc, apl, label, rWLockTyp, openranges, labels)
    else {
      // Unknown lock types are reported but do not fail; the caller gets no assertions and the
      // open ranges unchanged, unlike the throwing siblings below.
      System.err.println("Unknown rwlock typ could not create assertion for Call: " + proc + " with Variables: " + apl)
      (List(), openranges)
    }
  }

  /**
   * Same type dispatch as `createAssertion`, but it only finds the lock range that the unlock call
   * closes and leaves the list as it is. A write-unlock looks for `rwlock_wlock#`, and any other
   * call looks for `rwlock_rlock#`.
   */
  def getMatchingOpenrange(proc : Proc, apl : Apl, openranges : List[Openrange]) : Option[Openrange] = {
    val rWLockTyp = getLockTyp(apl)

    if(rwlocktypep(rWLockTyp.typ)) {
      val threadIdTyp = getThreadIdTyp(apl)
      val isWriterLock = isWriterUnLockCall(proc)

      return AssertionUtils.getMatchingOpenrange(rWLockTyp,
                                  threadIdTyp,
                                  if(isWriterLock) List("rwlock_wlock#") else List("rwlock_rlock#"),
                                  openranges)
    }
    else if(rWLockTyp.typ.funtypep && rWLockTyp.typ.typeargs.length == 2 && rwlocktypep(rWLockTyp.typ.typeargs(1))) {
      val threadIdTyp = getThreadIdTyp(apl)
      val keyTyp = getFunKeyTyp(apl)
      val isWriterLock = isWriterUnLockCall(proc)

      return getMatchingFunOpenrange(rWLockTyp,
                                     keyTyp,
                                     threadIdTyp,
                                     if(isWriterLock) List("rwlock_wlock#") else List("rwlock_rlock#"),
                                     openranges)
    }
    else if(storetypep(rWLockTyp.typ)) {
      val threadIdTyp = getThreadIdTyp(apl)
      val keyTyp = getStoreKeyTyp(apl)
      val isWriterLock = isWriterUnLockCall(proc)

      return getMatchingStoreOpenrange(rWLockTyp,
                                       keyTyp,
                                       threadIdTyp,
                                       if(isWriterLock) List("rwlock_wlock#") else List("rwlock_rlock#"),
                                       openranges)
    }
    else
      // Unlike `createAssertion`, an unrecognised lock type here is an error.
      throw Typeerror("Unknown rwlock typ could not get matching Openrange")
  }

  /**
   * Gives a variable mapping for the lock call's auxiliary variables, or None.
   */
  def analyseAuxiliaryVariables(proc : Proc, apl : Apl, fpl : Fpl, state : List[Expr]) : Option[VariableMapping] = {
    val rWLockTyp = getLockTyp(apl)
    if(rwlocktypep(rWLockTyp.typ))
      return analyseSingleAuxiliaryVariables(rWLockTyp, fpl, state)
    else if(rWLockTyp.typ.funtypep && rWLockTyp.typ.typeargs.length == 2 && rwlocktypep(rWLockTyp.typ.typeargs(1))) {
      // Lock functions never get a mapping; callers must handle None for this branch.
      return None
    }
    else if(storetypep(rWLockTyp.typ)) {
      val keyTyp = getStoreKeyTyp(apl)
      return AssertionUtils.analyseAuxiliaryVariables(rWLockTyp, keyTyp, fpl, state)
    }
    else
      throw Typeerror("Unknown rwlock typ could not create assertion")
  }

  /**
   * The branch is chosen from the lock argument of the auxiliary call's open range, not from
   * `auxiliaryCallApl`.
   */
  def createCorrectAplForAuxiliaryCall(auxiliaryCallApl : Apl, auxiliary : AuxiliaryCall): Apl = {
    val rWLockTyp = getLockTyp(auxiliary.openrange.apl)

    if(rwlocktypep(rWLockTyp.typ))
      return createCorrectSingleAplForAuxiliaryCall(auxiliaryCallApl, auxiliary)
    else if(rWLockTyp.typ.funtypep && rWLockTyp.typ.typeargs.length == 2 && rwlocktypep(rWLockTyp.typ.typeargs(1)))
      return createCorrectFunAplForAuxiliaryCall(auxiliaryCallApl, auxiliary)
    else if(storetypep(rWLockTyp.typ))
      return createCorrectStoreAplForAuxiliaryCall(auxiliaryCallApl, auxiliary)
    else
      throw Typeerror("Unknown rwlock typ could not create correct Apl for Auxiliary Call")
  }

  /* ----------------------------------------------- */
  /* ------------------Single RWLock---------------- */
  /* ----------------------------------------------- */

  def createSingleRWLockAssertion(proc : Proc, apl : Apl, label : String, rWLockTyp : Expr, openranges : List[Openrange], labels : Set[String]) : (List[LabelRangedAssertion], List[Openrange]) = {
    // The thread id and lock kind come from the unlock call; they pick which lock call's open
    // range this call closes.
    val threadIdTyp = getThreadIdTyp(apl)
    val isWriterLock = isWriterUnLockCall(proc)
    // Searches only for the matching lock procedure name: write-unlock pairs with write-lock and
    // read-unlock with read-lock.
    val matchingOpenrange = AssertionUtils.getMatchingOpenrange(rWLockTyp,
                                                 threadIdTyp,
                                                 if(isWriterLock) List("rwlock_wlock#") else List("rwlock_rlock#"),
                                                 openranges)
    // With no open lock range, nothing is asserted and the list is returned untouched, so a stray
    // unlock does not drop other ranges.
    if(matchingOpenrange.isEmpty) {
      System.err.println("Couldn't find matching Openrange for: " + proc + " with variables: "+ apl + " at label " + label)
      return (List(), openranges)
    }

    // The range starts at the label after the lock call and ends at the unlock label. For example,
    // with the lock at L3 and the unlock at L7, the range is next(L3) to L7. The matched range is
    // removed from the returned list, and `filter` drops every entry equal to it.
    val labelRange = LabelRange(getNextLabel(matchingOpenrange.get.label, labels), label)
    (List(new LabelRangedAssertion(SINGLERWL, if(isWriterLock) hasWriteRWLock(rWLockTyp, threadIdTyp) else hasReadRWLock(rWLockTyp, threadIdTyp), labelRange)),
     openranges.filter(op => op != matchingOpenrange.get))
  }

  /**
   * Tests the unlock name; any other name, including a read-unlock, counts as a read lock release.
   */
  def isWriterUnLockCall(proc : Proc): Boolean = {
    return proc.procsym.name == "rwlock_wunlock#"
  }

  /**
   * Tests a lock call's name; used on the procedure stored in a second open range, which is a lock
   * and not an unlock call.
   */
  def isWriterLockCall(proc : Proc): Boolean = {
    return proc.procsym.name == "rwlock_wlock#"
  }

  /**
   * Two single-lock assertions belong together when the thread id and the lock expression in their
   * first conjuncts are equal. The path `termlist(0)` → `termlist(1)` → `termlist(0)` →
   * `termlist(0)` walks `tid ∈ rwl.owner.readers` down to `rwl`, so it depends on the shape built
   * by `hasReadRWLock` and `hasWriteRWLock`.
   */
  def isSameSingleRWLockAssertionGroup(assertion : LabelRangedAssertion, assertionGroup : mutable.ListBuffer[LabelRangedAssertion]) : Boolean = {
    return assertionGroup(0).assertion.termlist(0).asInstanceOf[PExpr].termlist(1).asInstanceOf[PExpr].termlist(0).asInstanceOf[PExpr].termlist(0) ==
           assertion.assertion.termlist(0).asInstanceOf[PExpr].termlist(1).asInstanceOf[PExpr].termlist(0).asInstanceOf[PExpr].termlist(0) &&
           assertionGroup(0).assertion.termlist(0).asInstanceOf[PExpr].termlist(0) ==
           assertion.assertion.termlist(0).asInstanceOf[PExpr].termlist(0)
  }

  /**
   * Builds one `idle` assertion per given label range, for the lock and thread of the group's
   * first member; the group must be non-empty.
   */
  def createComplementarySingleRWLockAssertion(assertionGroup : mutable.ListBuffer[LabelRangedAssertion], labelRanges : List[LabelRange]):  List[LabelRangedAssertion] = {
    // Same walk as the grouping test, down to the lock expression inside the first conjunct.
    val rWLockTyp  = assertionGroup(0).assertion.termlist(0).termlist(1).termlist(0).termlist(0)
    val threadIdTyp  = assertionGroup(0).assertion.termlist(0).asInstanceOf[PExpr].termlist(0).asInstanceOf[Xov]

    // Each assertion is tagged `NO`, marking ranges where the thread holds no lock.
    labelRanges.map(labelRange => new LabelRangedAssertion(NO, doesNotHaveRWLock(rWLockTyp, threadIdTyp), labelRange))
  }

  /* ----------------------------------------------- */
  /* --------------------FunRWLock------------------ */
  /* ----------------------------------------------- */

  def createFunRWLockAssertion(proc : Proc, apl : Apl, label : String, rWLockTyp : Expr, openranges : List[Openrange], labels : Set[String]) : (List[LabelRangedAssertion], List[Openrange]) = {
    // The key the unlock refers to is read from its argument list and passed to the search, so
    // only a lock on that key is matched.
    val threadIdTyp = getThreadIdTyp(apl)
    val keyTyp1 = getFunKeyTyp(apl)
    val isWriterLock1 = isWriterUnLockCall(proc)

    val matchingOpenrange = getMatchingFunOpenrange(rWLockTyp,
                                                    keyTyp1,
                                                    threadIdTyp,
                                                    if(isWriterLock1) List("rwlock_wlock#") else List("rwlock_rlock#"),
                                                    openranges)

    if(matchingOpenrange.isEmpty) {
      System.err.println("Couldn't find matching Openrange for: " + proc + " with variables: "+ apl + " at label " + label)
      return (List(), openranges)
    }

    // Looks for a further open range on the same lock function and thread, accepting either lock
    // kind, because a second key may be held at the same time.
    val secondOpenrange = getMatchingSecondFunOpenrange(rWLockTyp,
                                                        keyTyp1,
                                                        threadIdTyp,
                                                        List("rwlock_rlock#", "rwlock_wlock#"),
                                                        openranges)

    // A lone held key gives one `oneRWLockFun` assertion over the matched range, and only that
    // range is closed.
    if(secondOpenrange.isEmpty) {
      val labelRange = LabelRange(getNextLabel(matchingOpenrange.get.label, labels), label)
      return (List(new LabelRangedAssertion(FUNRWL, oneRWLockFun(rWLockTyp, keyTyp1, isWriterLock1, threadIdTyp), labelRange)), openranges.filter(op => op != matchingOpenrange.get))
    }

    // The second key comes from the second range's own lock call arguments, not from the current
    // unlock call.
    val keyTyp2 = getFunKeyTyp(secondOpenrange.get.apl)
    // Uses `isWriterLockCall` because the stored procedure is a lock call.
    val isWriterLock2 = isWriterLockCall(secondOpenrange.get.proc)

    // Hands both ranges and both builders to the shared helper, which decides the assertions and
    // remaining ranges for the two-key case.
    createTwoAssertions(FUNRWL,
                        rWLockTyp,
                        threadIdTyp,
                        keyTyp1,
                        isWriterLock1,
                        keyTyp2,
                        isWriterLock2,
                        matchingOpenrange.get,
                        secondOpenrange.get,
                        label,
                        labels,
                        oneRWLockFun,
                        twoRWLockFun,
                        openranges)
  }

  /**
   * Delegates to the shared helper with `noRWLockFun` as the builder for each label range.
   */
  def createComplementaryFunRWLockAssertion(assertionGroup : mutable.ListBuffer[LabelRangedAssertion], labelRanges : List[LabelRange]):  List[LabelRangedAssertion] = {
    createComplementaryAssertion(assertionGroup, labelRanges, noRWLockFun)
  }

  /* ----------------------------------------------- */
  /* --------------------RWLockStore---------------- */
  /* ----------------------------------------------- */

  def createStoreRWLockAssertion(proc : Proc, apl : Apl, label : String, rWLockTyp : Expr, openranges : List[Openrange], labels : Set[String]) : (List[LabelRangedAssertion], List[Openrange]) = {
    // Mirrors `createFunRWLockAssertion`, but reads keys with the store key accessor and builds
    // store predicates.
    val threadIdTyp = getThreadIdTyp(apl)
    val keyTyp1 = getStoreKeyTyp(apl)
    val isWriterLock1 = isWriterUnLockCall(proc)

    val matchingOpenrange = getMatchingStoreOpenrange(rWLockTyp,
                                                      keyTyp1,
                                                      threadIdTyp,
                                                      if(isWriterLock1) List("rwlock_wlock#") else List("rwlock_rlock#"),
                                                      openranges)

    if(matchingOpenrange.isEmpty) {
      System.err.println("Couldn't find matching Openrange for: " + proc + " with variables: "+ apl + " at label " + label)
      return (List(), openranges)
    }

    // As for lock functions, a second open range of either lock kind on the same store and thread
    // leads to the two-key path.
    val secondOpenrange = getMatchingSecondStoreOpenrange(rWLockTyp,
                                                          keyTyp1,
                                                          threadIdTyp,
                                                          List("rwlock_rlock#", "rwlock_wlock#"),
                                                          openranges)

    // Without a second range, one `onerwlock` assertion tagged `STORERWL` covers next(lock label)
    // to the unlock label.
    if(secondOpenrange.isEmpty) {
      val labelRange = LabelRange(getNextLabel(matchingOpenrange.get.label, labels), label)
      return (List(new LabelRangedAssertion(STORERWL, oneRWLockStore(rWLockTyp, keyTyp1, isWriterLock1, threadIdTyp), labelRange)), openranges.filter(op => op != matchingOpenrange.get))
    }

    // The second key is taken from the second range's argument list.
    val keyTyp2 = getStoreKeyTyp(secondOpenrange.get.apl)
    val isWriterLock2 = isWriterLockCall(secondOpenrange.get.proc)

    // Same helper as the function case, with the store builders and tag `STORERWL`.
    createTwoAssertions(STORERWL,
                        rWLockTyp,
                        threadIdTyp,
                        keyTyp1,
                        isWriterLock1,
                        keyTyp2,
                        isWriterLock2,
                        matchingOpenrange.get,
                        secondOpenrange.get,
                        label,
                        labels,
                        oneRWLockStore,
                        twoRWLockStore,
                        openranges)
  }

  /**
   * Store counterpart of `createComplementaryFunRWLockAssertion`, with `noRWLockStore` as the
   * builder.
   */
  def createComplementaryStoreRWLockAssertion(assertionGroup : mutable.ListBuffer[LabelRangedAssertion], labelRanges : List[LabelRange]):  List[LabelRangedAssertion] = {
    createComplementaryAssertion(assertionGroup, labelRanges, noRWLockStore)
  }
}
