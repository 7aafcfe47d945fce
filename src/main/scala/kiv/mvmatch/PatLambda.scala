package kiv.mvmatch

import kiv.expr._
import kiv.printer.{Prepenv, Prepobj}
import kiv.signature.GlobalSig

/**
 * Pattern for a lambda abstraction over a variable-list pattern.
 */
case class PatLambda(override val patvl: PatVl, override val patlambdaexpr: PatExpr) extends PatExpr {
  override def patlambdap = true
  /**
   * Computed once; needs the variable patterns to be known (a variable-list metavariable
   * has no types, so a lambda over one throws).
   */
  override lazy val typ: Type = patvl match {
    case PatVl1(vl) => Type.mkfuntype(vl.map(_.typ), patlambdaexpr.typ)
    case _ => throw kiv.util.Typeerror(List("PatLambda.typ: variable list with metavariable"))
  }
  override def prep(container: Any, pos: Int, pe: Prepenv): Prepobj = pe.prep_patlambda(container, pos, this)
}
