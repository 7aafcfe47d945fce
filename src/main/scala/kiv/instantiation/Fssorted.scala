/*
 * Holds formulas, each flagged by a Boolean, sorted into lists by kind, plus two variable lists;
 * the mixed-in traits search substitutions and instances over them.
 */
package kiv.instantiation

import kiv.expr._
import kiv.util.KivType

case class Fssorted (fseqs : List[(Expr,Boolean)],
			     fspreds : List[(Expr,Boolean)],
			     fsbxps : List[(Expr,Boolean)],
			     fsdias : List[(Expr,Boolean)],
			     fsrest : List[(Expr,Boolean)],
			     fsvarlist : List[Xov],
			     fsrepllist : List[Xov]) extends KivType with FindSubstitutionsFssorted with FindInstsFssorted with FindInstsBasicFssorted
