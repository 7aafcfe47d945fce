/*
 * Rewrites integer operations in an SMT export so the solver's built-in arithmetic can take them
 * over, depending on whether the solver supports linear and nonlinear arithmetic. Both apply
 * methods pass every formula through convertInt, which turns succ and pred into +1 and -1 and div
 * and mod into divOp and modOp. For a whole specification, intAxiomLinfos also builds defining
 * axioms for abs, divOp and modOp, and these are prepended to the first lemmabase of the first
 * specbase. The integer sort and the operations the solver handles are removed from the
 * uninterpreted and datatype declarations.
 */
package kiv.smt

import scala.language.postfixOps

import kiv.expr._
import kiv.expr.{FormulaPattern => FP, ExprConstrs => EC }
import kiv.lemmabase._
import kiv.proof.TreeConstrs
import kiv.signature.GlobalSig._
import kiv.smt.ToolBox.create_smt_linfo
import kiv.util.Brancherror

/** Converter for the SMT interface.
  *
  */
object IntConverter {
  
  def apply(spec: ExportSpec, solver: SMTSolver): ExportSpec = {
    //Check if changes are required
    if(!spec.dataTypes.flatMap(_.sortlist).contains(int_sort) &&
       !spec.uninterpretedSorts.contains(int_sort)) {
      // Without an integer sort nothing would be converted, so the spec is returned as is.
      return spec
    }
    
    val hasLA = solver.features contains SMTSolver.Features.LinearArithmetic
    val hasNLA = solver.features contains SMTSolver.Features.NonlinearArithmetic
    
    val LAOps: Set[Op] = if(hasLA) Set(int_succ_rop, int_pred_rop,
                                       int_unary_sub_rop, int_abs_rop,
                                       int_add_rop, int_sub_rop,
                                       int_less_rop, int_greater_rop,
                                       int_lesseq_rop, int_greatereq_rop) else Set()
    val NLAOps: Set[Op] = if(hasNLA) Set(int_pmod_rop, int_pdiv_rop, int_mult_rop) else Set()
    val intOps = LAOps ++ NLAOps
    
    // Only operations the spec actually uses get an axiom, and only if the solver supports their
    // arithmetic class.
    val (intAxioms,newIntOps) = intAxiomLinfos(spec.ops intersect intOps)
    // succ and pred are dropped with linear arithmetic because the conversion then replaces them with +1 and -1. abs,
    // divOp and modOp come back in through newIntOps, each defined by an axiom.
    val newOps = (if(hasLA) spec.uninterpretedOps -- intOps - int_succ_rop - int_pred_rop else spec.uninterpretedOps -- intOps) ++ newIntOps
    
    val convSpecbases0 = SpeclemmabaseList.toSpeclemmabaseList(spec.allspecbases) mapBases {convertInt(_, hasLA, hasNLA)}
    // Every datatype whose sort list contains int is dropped, including any other sorts declared
    // with it.
    val newDatatypes = spec.dataTypes.filterNot(_.sortlist contains int_sort)
    val newUninterpretedSorts = spec.uninterpretedSorts - int_sort
    //add new axioms to the top specbase, top imported specbase, top lemmabase and import
    val convSBase0 = convSpecbases0.head
    val convIBase0 = convSBase0.speclbbases.head
    val convBase0 = convIBase0.instlbbase
    val convBase = convBase0.copy(thelemmas = intAxioms ::: convBase0.thelemmas)
    val convIBase = convIBase0.copy(instlbbase = convBase)
    val convSBase = convSBase0.copy(speclbbases = convIBase :: convSBase0.speclbbases.tail)
    val convSpecbases = convSBase :: (convSpecbases0 tail)

    spec.copy(allspecbases = convSpecbases,
              uninterpretedSorts = newUninterpretedSorts,
              uninterpretedOps = newOps,
              dataTypes = newDatatypes)
  }
  
  /**
   * Converts the goal and its axioms without adding definitional axioms. Those come only from the
   * ExportSpec overload.
   */
  def apply(goalState: GoalTransformationState, solver: SMTSolver): GoalTransformationState = {
    val hasLA = solver.features contains SMTSolver.Features.LinearArithmetic
    val hasNLA = solver.features contains SMTSolver.Features.NonlinearArithmetic
    val newGoal = goalState.goal mapFmas {convertInt(_, hasLA, hasNLA)}
    val newAxioms = goalState.axioms map {_ applySeqandSMTInfo {convertInt(_, hasLA, hasNLA)}}
    goalState.copy(goal = newGoal, axioms = newAxioms)
  }
  
  private def convertInt(base: Lemmabase, hasLA: Boolean, hasNLA: Boolean): Lemmabase = base mapBase {_ applySeqandSMTInfo {convertInt(_, hasLA, hasNLA)}}
  
  /** Replace succ and pred with +1 and -1 (if linear arithmetic is supported); replace div and mod with // and %% (if nonlinear arithmetic is supported) */
  private def convertInt(e: Expr, hasLA: Boolean, hasNLA: Boolean): Expr = e match {
    // Variables and instantiated operations are leaves with nothing to rewrite.
    case _: Xov | _: InstOp => e
    // For example, succ(x) becomes x + 1. The argument is converted first, so succ(succ(x))
    // becomes (x + 1) + 1.
    case FP.Int.PlusOne(i) if hasLA =>
      FP.Int.Plus(convertInt(i, hasLA, hasNLA),
                  EC.mknumint(BigInt(1), int_type) toInstOp)
    case FP.Int.MinusOne(i) if hasLA =>
      FP.Int.Minus(convertInt(i, hasLA, hasNLA),
                   EC.mknumint(BigInt(1), int_type) toInstOp)
    case FP.Int.Div(i, j) if hasNLA => EC.OpAp(divOp, List(convertInt(i, hasLA, hasNLA), convertInt(j, hasLA, hasNLA)))
    case FP.Int.Mod(i, j) if hasNLA => EC.OpAp(modOp, List(convertInt(i, hasLA, hasNLA), convertInt(j, hasLA, hasNLA)))
    // Both the applied function and each argument are converted, so nested calls are reached.
    case ap@Ap(fct, lst) => ap.copy(convertInt(fct, hasLA, hasNLA), lst map {convertInt(_, hasLA, hasNLA)})
    case Numexpr(e2) => Numexpr(convertInt(e2, hasLA, hasNLA))
    // Only the body is converted. The bound variables keep their int type.
    case a@All(v, f) => a.copy(fma = convertInt(f, hasLA, hasNLA))
    case e@Ex(v, f) => e.copy(fma = convertInt(f, hasLA, hasNLA))
    // Any expression form not listed above is rejected with Brancherror rather than passed
    // through.
    case _ => throw new Brancherror()
  }
  
  val divOp = OpXovConstrs.mkcachedop(Symbol("//"), Type.mkfuntype(List(int_type, int_type),int_type), 11, None)
  val modOp = OpXovConstrs.mkcachedop(Symbol("%%"), Type.mkfuntype(List(int_type, int_type),int_type), 11, None)
  
  
  /**
   * Each of the three checks is independent. Since ::= prepends, the returned list holds the mod,
   * div and abs axioms in that order.
   */
  private def intAxiomLinfos(intOps: Set[Op]): (List[Lemmainfo0], Set[Op])  = {
    val i = Xov('i, int_type, false)
    val j = Xov('j, int_type, false)
    val zero = EC.mknumint(BigInt(0), int_type)
    var axioms: List[Lemmainfo0] = Nil
    var newOps: Set[Op] = Set()
    //abs
    if (intOps contains int_abs_rop) {
      // abs(i) = if i >= 0 then i else -i, so abs(-3) gives -(-3) = 3.
      val suc = FP.Eq(FP.Int.Abs(i),
                      FP.Ite(FP.Int.GreaterEq(i, zero toInstOp),
                             i,
                             FP.Int.UnaryMinus(i)))
      val sequent = TreeConstrs.mkseq(Nil, List(suc))
      axioms ::= create_smt_linfo("int abs-def", sequent)
      newOps += int_abs_rop
    }
    //div
    if (intOps contains int_pdiv_rop) {
      // For negative i, divOp mirrors the original division on -i, so divOp(-7, j) = -(7 div j).
      // Non-negative i uses div directly.
      val suc = FP.Eq(EC.OpAp(divOp, List(i,j)),
                      FP.Ite(FP.Int.Less(i, zero toInstOp),
                             FP.Int.UnaryMinus(FP.Int.Div(FP.Int.UnaryMinus(i), j)),
                             FP.Int.Div(i, j)))                           
      val sequent = TreeConstrs.mkseq(Nil, List(suc))
      axioms ::= create_smt_linfo("int div-def", sequent)
      newOps += divOp
    }
    //mod
    if (intOps contains int_pmod_rop) {
      // modOp follows the same sign rule, so modOp(-7, j) = -(7 mod j).
      val suc = FP.Eq(EC.OpAp(modOp, List(i,j)),
                      FP.Ite(FP.Int.Less(i, zero toInstOp),
                             FP.Int.UnaryMinus(FP.Int.Mod(FP.Int.UnaryMinus(i), j)),
                             FP.Int.Mod(i, j)))
      val sequent = TreeConstrs.mkseq(Nil, List(suc))
      axioms ::= create_smt_linfo("int mod-def", sequent)
      newOps += modOp
    }
    (axioms, newOps)
  }
}
