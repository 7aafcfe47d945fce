/*
 * Groups an instantiation list, an instantiated left-hand expression, an optional remaining one
 * and the simplifier rules used.
 */
package kiv.rule

import kiv.expr.Expr
import kiv.instantiation.Instlist
import kiv.simplifier.Csimprule

case class InstResult(instlist : Instlist,
                      instlhs : Expr,
                      restlhs: Option[Expr],
                      usedsimps: List[Csimprule])
