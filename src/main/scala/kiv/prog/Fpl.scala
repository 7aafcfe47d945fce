/*
 * Holds a procedure's formal parameters in three groups (value, var, out) and derives their types,
 * the variables they contain and one combined list, always in value, var, out order.
 */
package kiv.prog

import kiv.util.Primitive.adjoinmap

import kiv.expr._
import kiv.printer._
import kiv.signature._
import kiv.spec._
import kiv.util._

case class Fpl(fvalueparams: List[Xov],
               fvarparams: List[Xov],
               foutparams: List[Xov]) extends KivType with CurrentsigFpl
                                      with LegalpFpl
                                      with ApplyMorphismFpl {
  override def prep(container: Any, pos: Int, pe: Prepenv): Prepobj = pe.prep_fpl(container, pos, this)
  /**
   * composes the argument types of the value, var and out parameters
   * @return triple of type lists in order value, var, out
   */
  def procargtypes: (List[Type], List[Type], List[Type]) =
    (fvalueparams.map { _.typ },
     fvarparams.map { _.typ },
     foutparams.map { _.typ })

  def allvrs(vars: List[Xov]): List[Xov] =
    // The innermost call adds the value parameters' variables to vars, the next adds the var
    // parameters' onto that result, and the outer call adds the out parameters'; vrs nests the
    // same way.
    adjoinmap((_: Xov) allvrs (_: List[Xov]),
              foutparams,
              adjoinmap((_: Xov) allvrs (_: List[Xov]), fvarparams,
                        adjoinmap((_: Xov) allvrs (_: List[Xov]), fvalueparams, vars)))
  def vrs(vars: List[Xov]): List[Xov] =
    adjoinmap((_: Xov) vrs (_: List[Xov]),
              foutparams,
              adjoinmap((_: Xov) vrs (_: List[Xov]), fvarparams,
                        adjoinmap((_: Xov) vrs (_: List[Xov]), fvalueparams, vars)))

  /**
   * Lazy, so the list is built once on first use.
   */
  lazy val allparams = fvalueparams ++ fvarparams ++ foutparams
}
