package kiv.mvmatch

import kiv.expr.ExceptionSpecification
import kiv.mvmatch.Mv._

trait PatMatchingPatEsl { self: PatEsl =>
  /**
   * A specification-list metavariable binds the whole list; otherwise the specifications are
   * matched one by one and the lengths must agree.
   */
  def patmatch(obj: List[ExceptionSpecification], mt: MVMatch): MVMatch = this match {
    case eslmv: Eslmv => add_eslmatch_to_patmatch(mt, eslmv, obj)
    case PatEsl1(specs) =>
      PatMatching.patmatch_list[PatExceptionSpecification, ExceptionSpecification](specs, obj, mt, (p, s, m) => p.patmatch(s, m))
  }
}
