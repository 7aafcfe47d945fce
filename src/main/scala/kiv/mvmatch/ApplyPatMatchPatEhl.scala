/*
 * Instantiates a handler-list pattern: a metavariable gives its bound handlers, and a literal list
 * instantiates each handler in order.
 */
package kiv.mvmatch

import kiv.mvmatch.Mv._
import kiv.prog.ExceptionHandler

trait ApplyPatMatchPatEhl { self: PatEhl =>
  def apply_patmatch(mt: MVMatch): List[ExceptionHandler] = this match {
    case ehlmv: Ehlmv => getMatchingEhl(mt, ehlmv)
    case PatEhl1(handlers) => handlers.map(_.apply_patmatch(mt))
  }
}
