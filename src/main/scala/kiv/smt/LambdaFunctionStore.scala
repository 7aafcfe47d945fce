package kiv.smt

import kiv.expr.{Ap, Expr, Lambda, Op, Type}
import kiv.expr.ExprConstrs.OpAp
import kiv.expr.FormulaPattern.Eq
import kiv.expr.OpXovConstrs.mkcachedop
import kiv.lemmabase.Lemmainfo0
import kiv.proof.TreeConstrs.mkseq
import ToolBox._

/**
  * Store for lambda expressions that were removed from the expression.
  *
  * This store is mutated.
  *
  * @param counter Current counter to avoid name collisions for newly introduced lambda ops
  * @param lambdas Store for lambdas that were already added. Allows to reuse an op for several occurrences of the same
  *                lambda abstraction
  */
class LambdaFunctionStore(var counter: Int = 0,
                          val lambdas: collection.mutable.Map[Lambda, Op] = collection.mutable.Map.empty) {
  /** In contrast to `lambdas` this map is used for only the lambdas added during the current call of [[LambdaLifter.removeLambdas]] or [[LambdaLifter.apply]] */
  val newlambdas: collection.mutable.Map[Lambda, Op] = collection.mutable.Map.empty

  /** continues the counter of the given store, but starts with an empty lambda map */
  def this(lambdas: LambdaFunctionStore) {
    // Only the counter is continued, so no lambda found by an earlier store is reused.
    this(lambdas.counter)
  }

  /** adds a lambda expression to the store, returns the assigned op for the lambda expression */
  def add(lambda: Lambda, typ: Type): Op = {
    // The lookup key is the whole abstraction, including its free variables, so only identical
    // lambdas share an op.
    val optlambdaop = lambdas.get(lambda)

    if (optlambdaop.isEmpty) {
      val lambdaop = mkcachedop(Symbol(getNewFunctionName), typ, 0, None)
      lambdas += (lambda -> lambdaop)
      newlambdas += (lambda -> lambdaop)
      lambdaop
    } else {
      // A reused op is still recorded, so the current base also gets its definition.
      newlambdas += (lambda -> optlambdaop.get)
      optlambdaop.get
    }
  }

  private def getNewFunctionName: String = {
    // This gives λ0, λ1 and so on. The counter only grows, so names never repeat within a store or
    // its continuations.
    val name = "λ" + counter.toString
    counter += 1
    name
  }

  def resetnewLambdaDefs(): Unit = {
    newlambdas.clear()
  }

  /** returns the definitions for the lambdas added to `newlambdas` since the last reset (independent of the occurrence of the lambdas in expressions or seqents transformed by this rule) */
  def extractLambdaDefs : List[Lemmainfo0] = {
    newlambdas.toList.map({case (lambda,op) =>
      val freeXovs = lambda.free
      val vlXovs = lambda.vl

      // This mirrors the call shape from the lifter: closed gives λn(vl) = body, otherwise
      // λn(free)(vl) = body.
      val lambdadefLhs : Expr = if (freeXovs.isEmpty) OpAp(op, vlXovs)
                                else Ap(OpAp(op,freeXovs),vlXovs)
      val lambdadef = Eq(lambdadefLhs, lambda.lambdaexpr)

      create_smt_linfo("λ " + op.opsym.name + "-def", mkseq(Nil,List(lambdadef)))
    })
  }

  /**
   * Returns every op ever added to this store, not only those added since the last reset.
   */
  def extractLambdaOps : Set[Op] = lambdas.values.toSet
}
