/*
 * Immutable record pairing a call program with condition expressions and a list of variables.
 */
package kiv.heuristic

import kiv.expr._
import kiv.prog._
import kiv.util._

case class UnfoldCallentry (unfoldconds : List[Expr], unfoldblockedvars : List[Xov], unfoldcall : Prog) extends KivType
