/*
 * Returns the equation and predicate formulas flagged true, equations first, dropping all others.
 */
package kiv.instantiation

import kiv.expr.{Expr}
import kiv.util.Basicfuns.fail
import kiv.util.Primitive

trait FindInstsBasicFssorted  { this: Fssorted =>
def make_ant : List[Expr] = Primitive.mapremove[(Expr,Boolean),Expr] ({case (phi,true) => phi
					     case _ => throw fail}) (fseqs:::fspreds)
}
