package kiv.dataasm

import kiv.expr._
import kiv.proof.Seq
import kiv.proof.TreeConstrs.mkseq
import kiv.signature.DefNewSig
import kiv.util.Primitive
import kiv.parser.Machine
import kiv.spec.{CrashSpecification, DataASMType, Theorem}

/**
 * Predicate logic proof obligations on step predicates. A step predicate (rely form) relates the
 * state before a step, written with primed variables x', to the state after it, written with
 * double primed variables x''. A guarantee relates x and x'; primeExpr brings it into rely form.
 */
object PredLogicPOs {

  /**
   * Replaces the primed and double primed occurrences of the free variables of e by f applied to
   * the variable and its prime level (1 for x', 2 for x''); f returns None to keep the occurrence.
   * Unprimed variables are replaced by g. Variables bound in e are left alone.
   */
  def map_primes(e: Expr, bound: List[Xov], f: (Xov, Int) => Option[Expr], g: Xov => Option[Expr]): Expr = e match {
    case Prime(x) => if (Primitive.contains_eq(bound, x)) e else f(x, 1).getOrElse(e)
    case Dprime(x) => if (Primitive.contains_eq(bound, x)) e else f(x, 2).getOrElse(e)
    case x: Xov => if (Primitive.contains_eq(bound, x)) e else g(x).getOrElse(e)
    case OldXov(_) => e
    case b: Binder => b.Binder(b.vl, map_primes(b.body, b.vl ::: bound, f, g))
    case _ => e.mapparts(map_primes(_, bound, f, g), identity, identity)
  }

  /** Lowers the prime level of every variable by one: x'' becomes x', x' becomes x. */
  def unprimeExpr(e: Expr): Expr =
    map_primes(e, Nil, (x, level) => Some(if (level == 2) Prime(x) else x), _ => None)

  /**
   * Raises the prime level of every flexible variable by one: x becomes x', x' becomes x''
   * (a guarantee over x, x' becomes a step predicate over x', x''). Fails on x''.
   */
  def primeExpr(e: Expr): Expr = {
    if (e.dprimedvars.nonEmpty)
      throw kiv.util.Typeerror(List("primeExpr: the expression already contains double primed variables"))
    map_primes(e, Nil, (x, _) => Some(Dprime(x)), x => if (x.flexiblep) Some(Prime(x)) else None)
  }

  /**
   * The proof obligation that the step predicate pred is reflexive:
   * ants |- pred with every x'' replaced by x'.
   */
  def predicateReflexivePO(pred: Expr, ants: List[Expr], specvars: List[Xov]): Seq = {
    val reflexive = map_primes(pred, Nil, (x, level) => if (level == 2) Some(Prime(x)) else None, _ => None)
    mkseq(ants, List(reflexive))
  }

  /**
   * The proof obligation that the step predicate pred is transitive: with new static variables y
   * for the intermediate state, ants, pred[x'' := y], pred[x' := y] |- pred. The new variables
   * differ from the variables (free and bound) of pred and ants and from specvars.
   */
  def predicateTransitivePO(pred: Expr, ants: List[Expr], specvars: List[Xov]): Seq = {
    val stepvars = Primitive.detunion_eq(pred.primedvars, pred.dprimedvars)
    val forbidden = Primitive.detunion_eq(specvars, Primitive.detunionmap_eq((x: Expr) => x.allvars, pred :: ants))
    val newvars = stepvars.foldLeft(List[Xov]())((acc, x) =>
      acc :+ DefNewSig.newxov(x.xovsym.name, x.typ, false, Nil, forbidden ::: acc, true))
    val mid = stepvars.zip(newvars).toMap
    val first = map_primes(pred, Nil, (x, level) => if (level == 2) mid.get(x) else None, _ => None)
    val second = map_primes(pred, Nil, (x, level) => if (level == 1) mid.get(x) else None, _ => None)
    mkseq(ants ::: List(first, second), List(pred))
  }
}

/**
 * The predicate logic proof obligations of a concurrent Data ASM with rely/guarantee: the rely is
 * reflexive ("rely-reflexive") and transitive ("rely-transitive"), and the invariant is stable
 * under the rely ("inv-rely-stable": inv(x'), rely(x', x'') |- inv(x'')). Sequential Data ASMs have
 * none. The formulas are those of rgiDefinitions (all formulas: explicit and established).
 */
class PredLogicPOs(threadid: Option[Xov], fullStateNoTid: List[Xov], dataasmtype: DataASMType, submachines: List[Machine],
                   crash: CrashSpecification, varlist: List[Xov], rgiDefinitions: RGIDefinitions) {

  private def thm(name: String, seq: Seq): Theorem = Theorem(name, seq, Nil, "")

  def genProofObligations: List[Theorem] = {
    if (!dataasmtype.isConcurrent || threadid.isEmpty) Nil
    else {
      val rely = rgiDefinitions.relyFormula(AllFormulas)
      val inv = rgiDefinitions.invariantFma(AllFormulas)
      val relyPOs =
        if (rely.truep) Nil
        else List(thm("rely-reflexive", PredLogicPOs.predicateReflexivePO(rely, Nil, varlist)),
                  thm("rely-transitive", PredLogicPOs.predicateTransitivePO(rely, Nil, varlist)))
      val invPOs =
        if (inv.truep || rely.truep) Nil
        else {
          val inv1 = PredLogicPOs.primeExpr(inv)
          val inv2 = PredLogicPOs.primeExpr(inv1)
          List(thm("inv-rely-stable", mkseq(List(inv1, rely), List(inv2))))
        }
      relyPOs ::: invPOs
    }
  }
}
