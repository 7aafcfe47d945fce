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
 * Generation of ownership assertions for acquire/release calls. Built like the mutex assertions:
 * an owner lock of sort owner is held by tid when not idle(o, tid); functions and stores of owner
 * locks use the predicates noowner, oneowner and twoowner (thread id first, structure last).
 */
class OwnerAssertion(sig : Signature) {
  import sig._
  import AssertionUtils._

  /**
   * This is true only for a type application whose constructor is named "owner". Function and
   * store types fail it, which is what lets the dispatchers tell the three shapes apart.
   */
  def ownertypep(ty : Type) : Boolean = ty.tyapp && ty.tyco.tycosym.name == "owner"

  /**
   * This is looked up once, when the class is built. A signature without idle(owner, threadid)
   * does not fail here; only doesNotHaveOwner and hasOwner throw, and only when called.
   */
  val idleOwner = oplist.find(op => {
    if (op.opsym.name == "idle" && op.prdp && op.argtypes.length == 2 && op.argtypes(0).sortp) {
      op.argtypes(0).tyco.tycosym.name == "owner" && op.argtypes(1).tyco.tycosym.name == "threadid"
    }
    else false
  })

  def doesNotHaveOwner(owner : Expr, tid : Xov) : Expr = {
    if (idleOwner.isEmpty) throw Typeerror("Cannot find idle function on owner")
    OpAp(idleOwner.get, List(owner, tid))
  }
  /**
   * Holding the owner is the negation of idle, so the single-owner assertion has the shape not
   * idle(m, tid). createComplementarySingleOwnerAssertion reads m and tid back out of exactly this
   * nesting.
   */
  def hasOwner(owner : Expr, tid : Xov) : Expr = {
    if (idleOwner.isEmpty) throw Typeerror("Cannot find idle function on owner")
    FormulaPattern.Neg(OpAp(idleOwner.get, List(owner, tid)))
  }

  /**
   * The fun and store lookups share the names noowner, oneowner and twoowner. They differ only by
   * funtypep versus prdp and by the structure type in the last argument. Argument order is thread
   * id first, then keys, then the structure, e.g. twoowner(tid, k1, k2, f).
   */
  def noOwnerFunOp(funtype : Type) = {oplist.find(op => op.opsym.name == "noowner" && op.typ.funtypep &&
    op.argtypes.length == 2 && op.argtypes(1) == funtype && op.argtypes(0).sortp && op.argtypes(0).tyco.tycosym.name == "threadid") }
  def oneOwnerFunOp(funtype : Type) = {oplist.find(op => op.opsym.name == "oneowner" && op.typ.funtypep &&
    op.argtypes.length == 3 && op.argtypes(2) == funtype && op.argtypes(0).sortp && op.argtypes(0).tyco.tycosym.name == "threadid") }
  def twoOwnerFunOp(funtype : Type) = {oplist.find(op => op.opsym.name == "twoowner" && op.typ.funtypep &&
    op.argtypes.length == 4 && op.argtypes(3) == funtype && op.argtypes(0).sortp && op.argtypes(0).tyco.tycosym.name == "threadid") }

  def noOwnerFun(ownerfun : Expr, tid : Xov) : Expr = {
    val noownerprd = noOwnerFunOp(ownerfun.typ)
    if (noownerprd.isEmpty) throw Typeerror("Cannot find noowner fun function")
    OpAp(noownerprd.get, List(tid, ownerfun))
  }

  def oneOwnerFun(ownerfun : Expr, arg : Expr, tid : Xov) : Expr = {
    val oneownerprd = oneOwnerFunOp(ownerfun.typ)
    if (oneownerprd.isEmpty) throw Typeerror("Cannot find oneowner fun function")
    OpAp(oneownerprd.get, List(tid, arg, ownerfun))
  }

  def twoOwnerFun(ownerfun : Expr, arg1 : Expr, arg2: Expr, tid : Xov) : Expr = {
    val twoownerprd = twoOwnerFunOp(ownerfun.typ)
    if (twoownerprd.isEmpty) throw Typeerror("Cannot find twoowner fun function")
    OpAp(twoownerprd.get, List(tid, arg1, arg2, ownerfun))
  }

  def noOwnerStoreOp(storetype : Type) = {oplist.find(op => op.opsym.name == "noowner" && op.prdp &&
    op.argtypes.length == 2 && op.argtypes(1) == storetype && op.argtypes(0).sortp && op.argtypes(0).tyco.tycosym.name == "threadid") }
  def oneOwnerStoreOp(storetype : Type) = {oplist.find(op => op.opsym.name == "oneowner" && op.prdp &&
    op.argtypes.length == 3 && op.argtypes(2) == storetype && op.argtypes(0).sortp && op.argtypes(0).tyco.tycosym.name == "threadid") }
  def twoOwnerStoreOp(storetype : Type) = {oplist.find(op => op.opsym.name == "twoowner" && op.prdp &&
    op.argtypes.length == 4 && op.argtypes(3) == storetype && op.argtypes(0).sortp && op.argtypes(0).tyco.tycosym.name == "threadid") }

  def noOwnerStore(ownerstore : Expr, tid : Xov) : Expr = {
    val noownerprd = noOwnerStoreOp(ownerstore.typ)
    if (noownerprd.isEmpty) throw Typeerror("Cannot find noowner store function")
    OpAp(noownerprd.get, List(tid, ownerstore))
  }

  def oneOwnerStore(ownerstore : Expr, arg : Expr, tid : Xov) : Expr = {
    val oneownerprd = oneOwnerStoreOp(ownerstore.typ)
    if (oneownerprd.isEmpty) throw Typeerror("Cannot find oneowner store function")
    OpAp(oneownerprd.get, List(tid, arg, ownerstore))
  }

  def twoOwnerStore(ownerstore : Expr, arg1 : Expr, arg2: Expr, tid : Xov) : Expr = {
    val twoownerprd = twoOwnerStoreOp(ownerstore.typ)
    if (twoownerprd.isEmpty) throw Typeerror("Cannot find twoowner store function")
    OpAp(twoownerprd.get, List(tid, arg1, arg2, ownerstore))
  }

  /**
   * The checks run in order: plain owner, then a function with two type arguments whose second is
   * a owner, then a store. An unknown type is only logged, and openranges come back unchanged; the
   * other dispatchers throw instead.
   */
  def createAssertion(proc : Proc, apl : Apl, label : String, openranges : List[Openrange], labels : Set[String]) : (List[LabelRangedAssertion], List[Openrange]) =  {
    val ownertyp = getLockTyp(apl)
    if (ownertypep(ownertyp.typ)) createSingleOwnerAssertion(proc, apl, label, ownertyp, openranges, labels)
    else if (ownertyp.typ.funtypep && ownertyp.typ.typeargs.length == 2 && ownertypep(ownertyp.typ.typeargs(1))) createFunOwnerAssertion(proc, apl, label, ownertyp, openranges, labels)
    else if (storetypep(ownertyp.typ)) createStoreOwnerAssertion(proc, apl, label, ownertyp, openranges, labels)
    else {
      System.err.println("Unknown owner typ could not create assertion for Call: " + proc + " with Variables: " + apl)
      (List(), openranges)
    }
  }

  def getMatchingOpenrange(proc : Proc, apl : Apl, openranges : List[Openrange]) : Option[Openrange] = {
    val ownertyp = getLockTyp(apl)
    val threadIdTyp = getThreadIdTyp(apl)
    if (ownertypep(ownertyp.typ)) AssertionUtils.getMatchingOpenrange(ownertyp, threadIdTyp, List("acquire"), openranges)
    else if (ownertyp.typ.funtypep && ownertyp.typ.typeargs.length == 2 && ownertypep(ownertyp.typ.typeargs(1))) {
      val keyTyp = getFunKeyTyp(apl)
      getMatchingFunOpenrange(ownertyp, keyTyp, threadIdTyp, List("acquire"), openranges)
    }
    else if (storetypep(ownertyp.typ)) {
      val keyTyp = getStoreKeyTyp(apl)
      getMatchingStoreOpenrange(ownertyp, keyTyp, threadIdTyp, List("acquire"), openranges)
    }
    else throw Typeerror("Unknown owner typ could not get matching openrange")
  }

  def analyseAuxiliaryVariables(proc: Proc, apl : Apl, fpl : Fpl, state : List[Expr]) : Option[VariableMapping] = {
    val ownertyp = getLockTyp(apl)
    if (ownertypep(ownertyp.typ)) analyseSingleAuxiliaryVariables(ownertyp, fpl, state)
    else if (ownertyp.typ.funtypep && ownertyp.typ.typeargs.length == 2 && ownertypep(ownertyp.typ.typeargs(1))) {
      val keyTyp = getFunKeyTyp(apl)
      AssertionUtils.analyseAuxiliaryVariables(ownertyp, keyTyp, fpl, state)
    }
    else if (storetypep(ownertyp.typ)){
      val keyTyp = getStoreKeyTyp(apl)
      AssertionUtils.analyseAuxiliaryVariables(ownertyp, keyTyp, fpl, state)
    }
    else throw Typeerror("Unknown owner typ could not analyse Variables")
  }

  /**
   * This dispatches on the lock type of the openrange's apl, not on auxiliaryCallApl.
   */
  def createCorrectAplForAuxiliaryCall(auxiliaryCallApl : Apl, auxiliary : AuxiliaryCall) : Apl = {
    val ownertyp = getLockTyp(auxiliary.openrange.apl)
    if (ownertypep(ownertyp.typ)) createCorrectSingleAplForAuxiliaryCall(auxiliaryCallApl, auxiliary)
    else if (ownertyp.typ.funtypep && ownertyp.typ.typeargs.length == 2 && ownertypep(ownertyp.typ.typeargs(1))) {
      createCorrectFunAplForAuxiliaryCall(auxiliaryCallApl, auxiliary)
    }
    else if (storetypep(ownertyp.typ)) createCorrectStoreAplForAuxiliaryCall(auxiliaryCallApl, auxiliary)
    else throw Typeerror("Unknown owner typ could not create correct Apl for Auxiliary Call")
  }

  def createSingleOwnerAssertion(proc : Proc, apl : Apl, label : String, ownerTyp : Expr,
                                 openranges : List[Openrange], labels : Set[String]) : (List[LabelRangedAssertion], List[Openrange]) = {
    val threadIdTyp = getThreadIdTyp(apl)
    val matchingOpenrange = AssertionUtils.getMatchingOpenrange(ownerTyp, threadIdTyp, List("acquire"), openranges)
    // With no matching lock, nothing is asserted and openranges stay as they were.
    if (matchingOpenrange.isEmpty) {
      System.err.println("Couldn't find matching Openrange for: " + proc + " with variables: " + apl + " at label " + label)
      (List(), openranges)
    } else {
      val labelRange = LabelRange(getNextLabel(matchingOpenrange.get.label, labels), label) //what happens if this is not a label of the next command, but a label of a command further down the execution path?
      (List(new LabelRangedAssertion(LockTyp.SINGLEOWNER, hasOwner(ownerTyp, threadIdTyp) , labelRange)), openranges.filter((op) => op != matchingOpenrange.get))
    }
  }

  def createFunOwnerAssertion(proc : Proc, apl : Apl, label : String, ownerFunTyp : Expr,
                              openranges : List[Openrange], labels : Set[String]) : (List[LabelRangedAssertion], List[Openrange]) = {
    val threadIdTyp = getThreadIdTyp(apl)
    val keyTyp1 = getFunKeyTyp(apl)
    val matchingOpenrange = getMatchingFunOpenrange(ownerFunTyp, keyTyp1, threadIdTyp, List("acquire"), openranges)
    if (matchingOpenrange.isEmpty) {
      System.err.println("Couldn't find matching Openrange for: " + proc + " with variables: " + apl + " at label " + label)
      (List(), openranges)
    } else {
      // A second open lock found on the same structure splits the held region into a one-key part
      // and a two-key part.
      val secondOpenrange = getMatchingSecondFunOpenrange(ownerFunTyp, keyTyp1, threadIdTyp, List("acquire"), openranges)
      if (secondOpenrange.isEmpty) {
        val labelRange = LabelRange(getNextLabel(matchingOpenrange.get.label, labels), label)
        (List(new LabelRangedAssertion(LockTyp.FUNOWNER, oneOwnerFun(ownerFunTyp, keyTyp1, threadIdTyp), labelRange)),
          openranges.filter(_ != matchingOpenrange.get))
      } else {
        val keyTyp2 = getFunKeyTyp(secondOpenrange.get.apl)
        createTwoAssertions(LockTyp.FUNOWNER, ownerFunTyp, threadIdTyp, keyTyp1, keyTyp2, matchingOpenrange.get, secondOpenrange.get, label,
          labels, oneOwnerFun, twoOwnerFun, openranges)
      }
    }
  }

  def createStoreOwnerAssertion(proc : Proc, apl : Apl, label : String, ownerStoreTyp : Expr,
                                openranges : List[Openrange], labels : Set[String]) : (List[LabelRangedAssertion], List[Openrange]) = {
    val threadIdTyp = getThreadIdTyp(apl)
    val keyTyp1 = getStoreKeyTyp(apl)
    val matchingOpenrange = getMatchingStoreOpenrange(ownerStoreTyp, keyTyp1, threadIdTyp, List("acquire"), openranges)
    if (matchingOpenrange.isEmpty) {
      System.err.println("Couldn't find matching Openrange for: " + proc + " with variables: " + apl + " at label " + label)
      (List(), openranges)
    } else {
      val secondOpenrange = getMatchingSecondStoreOpenrange(ownerStoreTyp, keyTyp1, threadIdTyp, List("acquire"), openranges)
      if (secondOpenrange.isEmpty) {
        val labelRange = LabelRange(getNextLabel(matchingOpenrange.get.label, labels), label)
        (List(new LabelRangedAssertion(LockTyp.STOREOWNER, oneOwnerStore(ownerStoreTyp, keyTyp1, threadIdTyp), labelRange)),
          openranges.filter(_ != matchingOpenrange.get))
      } else {
        val keyTyp2 = getStoreKeyTyp(secondOpenrange.get.apl)
        createTwoAssertions(LockTyp.STOREOWNER, ownerStoreTyp, threadIdTyp, keyTyp1, keyTyp2, matchingOpenrange.get, secondOpenrange.get, label,
          labels, oneOwnerStore, twoOwnerStore, openranges)
      }
    }
  }

  // the range after the later of the two openranges holds both keys, the range between them only the earlier key
  def createTwoAssertions(lockTyp : LockTyp, ownertyp : Expr, threadIdTyp : Xov, keyTyp1 : Expr, keyTyp2 : Expr,
                          matchingOpenrange: Openrange, secondOpenrange : Openrange,
                          label : String, labels : Set[String], oneAssertion : (Expr, Expr, Xov) => Expr, twoAssertion : (Expr, Expr, Expr, Xov) => Expr,
                          openranges: List[Openrange]) : (List[LabelRangedAssertion], List[Openrange]) = {
    // labelless(second, matching) holding means the second lock was taken first, so keyTyp2 is the
    // key held alone. Example: second at L2, matching at L5, unlock at L9 gives twoowner over
    // next(L5)..L9 and oneowner with keyTyp2 over next(L2)..L5.
    if (StringFct.labelless(secondOpenrange.label, matchingOpenrange.label)) {
      val labelRangeTwo = LabelRange(getNextLabel(matchingOpenrange.label, labels), label)
      val labelRangeOne = LabelRange(getNextLabel(secondOpenrange.label, labels), matchingOpenrange.label)
      // The second openrange is kept but changed in place to start at the current label. When its
      // key is released later, the assertion covers only the part after this unlock. Only
      // matchingOpenrange is dropped from the returned list.
      secondOpenrange.label = label
      // Both branches pass keys to twoAssertion as keyTyp1, keyTyp2, whichever lock came first.
      val twoOwnerStoreAssertion = new LabelRangedAssertion(lockTyp, twoAssertion(ownertyp, keyTyp1, keyTyp2, threadIdTyp), labelRangeTwo)
      val oneOwnerStoreAssertion = new LabelRangedAssertion(lockTyp, oneAssertion(ownertyp, keyTyp2, threadIdTyp), labelRangeOne)
      (List(twoOwnerStoreAssertion, oneOwnerStoreAssertion), openranges.filter(_ != matchingOpenrange))
    } else {
      val labelRangeTwo = LabelRange(getNextLabel(secondOpenrange.label, labels), label)
      val labelRangeOne = LabelRange(getNextLabel(matchingOpenrange.label, labels), secondOpenrange.label)
      secondOpenrange.label = label
      val twoOwnerStoreAssertion = new LabelRangedAssertion(lockTyp, twoAssertion(ownertyp, keyTyp1, keyTyp2, threadIdTyp), labelRangeTwo)
      val oneOwnerStoreAssertion = new LabelRangedAssertion(lockTyp, oneAssertion(ownertyp, keyTyp1, threadIdTyp), labelRangeOne)
      (List(twoOwnerStoreAssertion, oneOwnerStoreAssertion), openranges.filter(_ != matchingOpenrange))
    }
  }

  def isSameSingleOwnerAssertionGroup(existingAssertion : LabelRangedAssertion, assertionGroup : ListBuffer[LabelRangedAssertion]) = {
    // This groups by the whole argument list of the negated idle application, i.e. the same owner
    // and the same thread id.
    assertionGroup(0).assertion.termlist == existingAssertion.assertion.termlist
  }

  def createComplementarySingleOwnerAssertion(assertionGroup : ListBuffer[LabelRangedAssertion], labelRanges : List[LabelRange]) : List[LabelRangedAssertion] = {
    val ownerTyp = assertionGroup(0).assertion.termlist(0).asInstanceOf[PExpr].termlist(0).asInstanceOf[Expr]
    val threadIdTyp = assertionGroup(0).assertion.termlist(0).asInstanceOf[PExpr].termlist(1).asInstanceOf[Xov]
    labelRanges.map((labelRange) => new LabelRangedAssertion(LockTyp.NO, doesNotHaveOwner(ownerTyp, threadIdTyp), labelRange))
  }

  def isSameFunOwnerAssertionGroup(assertion : LabelRangedAssertion, assertionGroup : ListBuffer[LabelRangedAssertion]) = {
    // oneowner terms are (tid, key, structure) and twoowner terms are (tid, k1, k2, structure).
    // Grouping compares only thread id and structure and ignores keys, so one-key and two-key
    // assertions on the same structure share a group. Any other arity never matches.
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

  def createComplementaryFunOwnerAssertion(assertionGroup : ListBuffer[LabelRangedAssertion], labelRanges : List[LabelRange]) : List[LabelRangedAssertion] = {
    createComplementaryOwnerAssertion(assertionGroup, labelRanges, noOwnerFun)
  }

  def createComplementaryStoreOwnerAssertion(assertionGroup : ListBuffer[LabelRangedAssertion], labelRanges : List[LabelRange]) : List[LabelRangedAssertion] = {
    createComplementaryOwnerAssertion(assertionGroup, labelRanges, noOwnerStore)
  }

  def createComplementaryOwnerAssertion(assertionGroup : ListBuffer[LabelRangedAssertion], labelRanges : List[LabelRange], createAssertion : (Expr, Xov) => Expr) : List[LabelRangedAssertion] = {
    var ownertyp : Expr = null
    // This assumes the group's first assertion is a oneowner or twoowner application, with the
    // thread id at index 0 and the structure last. Any arity other than 3 is read as 4.
    val threadidTyp = assertionGroup(0).assertion.termlist(0).asInstanceOf[Xov]
    if (assertionGroup(0).assertion.termlist.length == 3) {
      ownertyp = assertionGroup(0).assertion.termlist(2).asInstanceOf[Expr]
    } else {
      ownertyp = assertionGroup(0).assertion.termlist(3).asInstanceOf[Expr]
    }
    // Every given range gets noowner(tid, structure) with LockTyp.NO.
    labelRanges.map((labelRange) => new LabelRangedAssertion(LockTyp.NO, createAssertion(ownertyp, threadidTyp), labelRange))
  }

}
