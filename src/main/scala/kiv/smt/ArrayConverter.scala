package kiv.smt

import kiv.expr._
import kiv.expr.ExprConstrs.OpAp
import kiv.expr.FormulaPattern.{Con, Eq, Imp, Neg}
import kiv.expr.OpXovConstrs.mkcachedop
import kiv.expr.Type.mkfuntype
import kiv.lemmabase.{Lemmainfo0, Speclemmabase}
import kiv.proof.TreeConstrs.mkseq
import kiv.signature.GlobalSig
import SMTSolver.Features
import ToolBox._

/**
 * Maps the arrays of the specification (instances of the library specification array, with
 * mkarray, get, put and size) to the solver's unconstrained arrays, for solvers that have them.
 *
 * Each array sort 'asort gets an unconstrained array sort 'asort-fun with its own read and write,
 * and the operation to-fun: 'asort → 'asort-fun that gives an array's contents. Axioms connect
 * both: within the size, get reads and put writes the contents; outside it the contents are the
 * constant ?elem; mkarray has its size and contents; arrays with equal size and contents are
 * equal. They replace the axioms of array, which RelevanceFilter leaves out for these solvers.
 */
object ArrayConverter {

  /** The unconstrained arrays made for the arrays of the specification. */
  case class State(unconstrainedArrayInstances: List[UnconstrainedArrayInstance])

  /** The unconstrained array sort of an array instance. */
  def funSort(arI: ArrayInstance): TyCo = Type.mkrawtyco(Symbol(arI.sort.tycosym.name + "-fun"), 0)

  private def indexType(arI: ArrayInstance): Type = arI.read.typ.typelist(1)

  /** to-fun: 'asort → 'asort-fun, the contents of an array. */
  def toFunOp(arI: ArrayInstance): Op =
    mkcachedop(Symbol("to-fun"), mkfuntype(List(arI.sort.toType), funSort(arI).toType), 0, None)

  private def readOp(arI: ArrayInstance): Op =
    mkcachedop(Symbol("read"), mkfuntype(List(funSort(arI).toType, indexType(arI)), arI.elem), 0, None)

  private def writeOp(arI: ArrayInstance): Op =
    mkcachedop(Symbol("write"), mkfuntype(List(funSort(arI).toType, indexType(arI), arI.elem), funSort(arI).toType), 0, None)

  /** ?elem, the contents of an array outside its size. */
  private def undefinedOp(arI: ArrayInstance): Op =
    mkcachedop(Symbol("?" + arI.elem.toSort.tycosym.name), arI.elem, 0, None)

  def unconstrainedArrayInstance(arI: ArrayInstance): UnconstrainedArrayInstance =
    UnconstrainedArrayInstance(funSort(arI), indexType(arI).toSort, arI.elem, readOp(arI), writeOp(arI), Some(arI))

  def apply(spec: ExportSpec, solver: SMTSolver): (ExportSpec, State) = {
    if (!solver.features.contains(Features.UnconstrainedArrays)) {
      // The arrays stay uninterpreted, with the axioms of array.
      (spec.copy(arrayInstances = Nil), State(Nil))
    } else if (spec.arrayInstances.isEmpty) (spec, State(Nil))
    else {
      val uarIs = spec.arrayInstances.map(unconstrainedArrayInstance)
      val newSpecbases =
        if (spec.allspecbases.exists(_.speclbname == ExportSpec.arraySpecName))
          spec.allspecbases.map(spb => if (spb.speclbname == ExportSpec.arraySpecName) addArrayAxioms(spb, spec.arrayInstances) else spb)
        else {
          // Without a lemma base of array, the axioms go to the top specification.
          val topSbase = spec.allspecbases.head
          val topIbase = topSbase.speclbbases.head
          val topBase = topIbase.instlbbase
          val axioms = spec.arrayInstances.flatMap(arrayAxioms)
          val convtopIbase = topIbase.copy(instlbbase = topBase.copy(thelemmas = axioms ::: topBase.thelemmas))
          topSbase.copy(speclbbases = convtopIbase :: topSbase.speclbbases.tail) :: spec.allspecbases.tail
        }
      val newOps = spec.arrayInstances.flatMap(arI => List(toFunOp(arI), undefinedOp(arI)))
      (spec.copy(allspecbases = newSpecbases,
        uninterpretedOps = spec.uninterpretedOps ++ newOps,
        arrayInstances = Nil,
        unconstrainedArrayInstances = spec.unconstrainedArrayInstances ++ uarIs),
        State(uarIs))
    }
  }

  /**
   * The goal keeps the array operations: the axioms of the specification connect them to the
   * unconstrained arrays, so the goal passes through unchanged.
   */
  def apply(goalState: GoalTransformationState, state: State): GoalTransformationState = goalState

  /** Adds the axioms of each instance to its base (of the same instance name). */
  private def addArrayAxioms(spb: Speclemmabase, arIs: List[ArrayInstance]): Speclemmabase =
    spb.mapBases { (base, specname, instname) =>
      val axioms = arIs.filter(_.instname == instname).flatMap(arrayAxioms)
      base.copy(thelemmas = axioms ::: base.thelemmas)
    }

  private def less(i: Expr, n: Expr): Expr = {
    val lessop = if (i.typ == GlobalSig.int_type) GlobalSig.int_less_op else GlobalSig.nat_less_op
    Ap(lessop, List(i, n))
  }

  /** The axioms that connect an array instance with its unconstrained array. */
  def arrayAxioms(arI: ArrayInstance): List[Lemmainfo0] = {
    val name = arI.sort.tycosym.name
    val ar = Xov(Symbol("ar"), arI.sort.toType, false)
    val ar1 = Xov(Symbol("ar1"), arI.sort.toType, false)
    val i = Xov(Symbol("i"), indexType(arI), false)
    val n = Xov(Symbol("n"), indexType(arI), false)
    val d = Xov(Symbol("d"), arI.elem, false)
    def tofun(a: Expr): Expr = OpAp(toFunOp(arI), List(a))
    def read(a: Expr, j: Expr): Expr = OpAp(readOp(arI), List(a, j))
    def size(a: Expr): Expr = OpAp(arI.size, List(a))
    def axiom(aname: String, vars: List[Xov], fma: Expr, patterns: List[Expr]): Lemmainfo0 =
      create_smt_linfo(name + " " + aname, mkseq(Nil, List(All(vars, fma))), SMTInfo(patterns, Nil, Nil))

    val get = OpAp(arI.read, List(ar, i))
    val put = OpAp(arI.write, List(ar, i, d))
    val mk = OpAp(arI.mkarray, List(n, d))
    val undefread = read(tofun(ar), i)
    val mkread = read(tofun(mk), i)

    List(
      // i < #ar → ar[i] = read(to-fun(ar), i)
      axiom("get-read", List(ar, i), Imp(less(i, size(ar)), Eq(get, read(tofun(ar), i))), List(get)),
      // ¬ i < #ar → read(to-fun(ar), i) = ?elem
      axiom("read-undefined", List(ar, i), Imp(Neg(less(i, size(ar))), Eq(undefread, undefinedOp(arI).toInstOp)), List(undefread)),
      // i < #ar → to-fun(ar[i, d]) = write(to-fun(ar), i, d)
      axiom("put-write", List(ar, i, d), Imp(less(i, size(ar)), Eq(tofun(put), OpAp(writeOp(arI), List(tofun(ar), i, d)))), List(put)),
      // #(ar[i, d]) = #ar
      axiom("put-size", List(ar, i, d), Eq(size(put), size(ar)), List(put)),
      // #mkarray(n, d) = n
      axiom("mkarray-size", List(n, d), Eq(size(mk), n), List(mk)),
      // i < n → read(to-fun(mkarray(n, d)), i) = d
      axiom("mkarray-read", List(n, d, i), Imp(less(i, n), Eq(mkread, d)), List(mkread)),
      // #ar = #ar1 ∧ to-fun(ar) = to-fun(ar1) → ar = ar1 (no single term has both variables, so
      // no pattern is given)
      axiom("extensionality", List(ar, ar1), Imp(Con(Eq(size(ar), size(ar1)), Eq(tofun(ar), tofun(ar1))), Eq(ar, ar1)), Nil)
    )
  }
}
