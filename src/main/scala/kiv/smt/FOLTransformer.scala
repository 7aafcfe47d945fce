package kiv.smt

import kiv.expr._
import kiv.expr.ExprConstrs.OpAp
import kiv.expr.FormulaPattern.Eq
import kiv.lemmabase.{Lemmabase, Lemmainfo0}
import kiv.lemmabase.SpeclemmabaseList._
import kiv.proof.TreeConstrs.mkseq
import kiv.util.Typeerror
import ToolBox._

/**
 * Makes higher-order formulas first-order. Each function type becomes a sort (named after the
 * type), a higher-order operation and each variable of function type become a constant or
 * variable of such a sort, and an application of a function-typed term f to arguments becomes
 * the application "](f, args)" of the apply operation of f's type. A first-order operation that
 * is used as a value (not applied) becomes a constant of its function sort, with an axiom that
 * applying the constant is applying the operation.
 */
object FOLTransformer {

  /** The function sorts, apply operations and function constants of the specification. */
  case class State(store: HOLFunctionStore)

  def apply(spec: ExportSpec): (ExportSpec, State) = {
    val store = new HOLFunctionStore()

    val newSpecbases = spec.allspecbases.mapBases((base: Lemmabase) => base.mapBase(_.applySeqandSMTInfo(toFOL(store))))

    // Higher-order operations become constants of their function sorts.
    val (folOps, holOps) = spec.uninterpretedOps.partition(op => isFOL(op.typ))
    holOps.foreach(store.applyFunctionConstant)

    // First-order operations used as values get the axiom that defines their constant.
    val constantAxioms = valueConstantAxioms(store, Set())
    val convSpecbases = constantAxioms match {
      case Nil => newSpecbases
      case axioms =>
        val topSbase = newSpecbases.head
        val topIbase = topSbase.speclbbases.head
        val topBase = topIbase.instlbbase
        val convtopIbase = topIbase.copy(instlbbase = topBase.copy(thelemmas = axioms ::: topBase.thelemmas))
        topSbase.copy(speclbbases = convtopIbase :: topSbase.speclbbases.tail) :: newSpecbases.tail
    }

    store.resetNew()
    (spec.copy(allspecbases = convSpecbases,
      uninterpretedSorts = spec.uninterpretedSorts ++ store.functionSorts,
      uninterpretedOps = folOps ++ store.functionConstants ++ store.applyFuns),
      State(store))
  }

  /**
   * Converts the goal and its axioms with the store of the specification. Function sorts,
   * apply operations and constants that the specification does not have yet are added to the
   * goal state, with the axioms of new constants.
   */
  def apply(goalState: GoalTransformationState, state: State): GoalTransformationState = {
    val store = new HOLFunctionStore(state.store)
    store.resetNew()
    val knownSorts = state.store.functionSorts
    val knownOps = state.store.applyFuns ++ state.store.functionConstants
    val knownConstants = state.store.funConstantsMap.keySet.toSet

    val newGoal = goalState.goal.mapFmas(toFOL(store))
    val newAxioms = goalState.axioms.map(_.applySeqandSMTInfo(toFOL(store)))
    val newOps = goalState.ops.map(op => if (isFOL(op.typ)) op else store.applyFunctionConstant(op))
    val constantAxioms = valueConstantAxioms(store, knownConstants)

    goalState.copy(goal = newGoal,
      axioms = newAxioms ++ constantAxioms,
      ops = newOps ++ ((store.applyFuns ++ store.functionConstants) -- knownOps),
      sorts = goalState.sorts ++ (store.functionSorts -- knownSorts))
  }

  /**
   * For each first-order operation f: s1 × ... × sn → s that got a constant f' (except those in
   * known), the axiom ∀ x1, ..., xn. ](f', x1, ..., xn) = f(x1, ..., xn).
   */
  private def valueConstantAxioms(store: HOLFunctionStore, known: Set[Op]): List[Lemmainfo0] =
    store.funConstantsMap.toList.filter { case (op, _) => isFOL(op.typ) && op.typ.funtypep && !known.contains(op) }
      .sortBy(_._1.opsym.name)
      .map { case (op, constant) =>
        val xs = op.typ.typelist.zipWithIndex.map { case (ty, i) => Xov(Symbol("x" + i), ty, false) }
        val applied = OpAp(store.applyFun(op.typ.typelist, op.typ.typ), constant.toInstOp :: xs)
        val fma = All(xs, Eq(applied, OpAp(op, xs)))
        create_smt_linfo("function constant " + op.opsym.name, mkseq(Nil, List(fma)), SMTInfo(List(applied), Nil, Nil))
      }

  private def isFOLType(ty: Type): Boolean = ty.sortp || isFOL(ty)

  private def toFOLXov(store: HOLFunctionStore)(x: Xov): Xov =
    if (x.typ.sortp) x else Xov(x.xovsym, store.TypeToFOL_addfunSorts(x.typ), x.flexiblep)

  /** The first-order form of e. */
  def toFOL(store: HOLFunctionStore)(e: Expr): Expr = e match {
    case x: Xov =>
      toFOLXov(store)(x)
    // A first-order operation applied to its arguments stays.
    case Ap(fct@InstOp(op: Op, ty), args) if isFOLType(ty) =>
      Ap(fct, args.map(toFOL(store)))
    // Any other application goes through the apply operation of the function's type.
    case Ap(fct, args) =>
      val fty = fct.typ
      Ap(store.applyFun(fty.typelist, fty.typ).toInstOp, toFOL(store)(fct) :: args.map(toFOL(store)))
    // An operation of function type that is not applied is a constant of its function sort.
    case InstOp(op: Op, ty) if !ty.sortp =>
      store.applyFunctionConstant(op.copy(typ = ty)).toInstOp
    case InstOp(_, _) =>
      e
    case All(vl, fma) =>
      All(vl.map(toFOLXov(store)), toFOL(store)(fma))
    case Ex(vl, fma) =>
      Ex(vl.map(toFOLXov(store)), toFOL(store)(fma))
    case Numexpr(e1) =>
      Numexpr(toFOL(store)(e1))
    case Lambda(_, _) =>
      throw Typeerror("FOLTransformer: lambda expression left in " + e)
    case _ =>
      throw Typeerror("FOLTransformer: unsupported expression " + e)
  }
}
