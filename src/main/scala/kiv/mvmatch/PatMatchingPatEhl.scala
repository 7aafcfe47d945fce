package kiv.mvmatch

import kiv.mvmatch.Mv._
import kiv.prog.ExceptionHandler

trait PatMatchingPatEhl { self: PatEhl =>
  /**
   * A handler-list metavariable binds the whole list; otherwise the handlers are matched one by
   * one and the lengths must agree.
   */
  def patmatch(obj: List[ExceptionHandler], mt: MVMatch): MVMatch = this match {
    case ehlmv: Ehlmv => add_ehlmatch_to_patmatch(mt, ehlmv, obj)
    case PatEhl1(handlers) =>
      PatMatching.patmatch_list[PatExceptionHandler, ExceptionHandler](handlers, obj, mt, (p, h, m) => p.patmatch(h, m))
  }
}
