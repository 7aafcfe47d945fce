/*
 * Case classes that hold expression pairs or lists, with simplifier rules for ACarg.
 */
package kiv.expr

import kiv.simplifier.Csimprule

case class Earg(pobj : Expr, cobj : Expr, functposp : Boolean);
case class ACarg(instop : InstOp, pargs : List[Expr], cargs : List[Expr], assoc : Csimprule, commp : Option[Csimprule]);
