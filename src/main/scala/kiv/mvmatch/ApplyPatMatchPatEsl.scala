/*
 * Instantiates an exception-specification list pattern: a metavariable yields its bound list, and
 * otherwise each element is instantiated in order.
 */
package kiv.mvmatch

import kiv.expr.ExceptionSpecification
import kiv.mvmatch.Mv._

trait ApplyPatMatchPatEsl { self: PatEsl =>
  def apply_patmatch(mt: MVMatch): List[ExceptionSpecification] = this match {
    case eslmv: Eslmv => getMatchingEsl(mt, eslmv)
    case PatEsl1(specs) => specs.map(_.apply_patmatch(mt))
  }
}
