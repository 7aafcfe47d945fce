package kiv.mvmatch

import kiv.mvmatch.Mv.MVMatch
import kiv.prog.{DefaultHandler, ExceptionHandler, OpHandler}
import kiv.util.Basicfuns.fail
import kiv.util.KivType

/**
 * Patterns for exception handlers: PatOpHandler(op, prog) and PatDefaultHandler(prog).
 */
abstract class PatExceptionHandler extends KivType with CompApplyPatMatchPatExceptionHandler
    with CompPatMatchingPatExceptionHandler with Pat[ExceptionHandler] {

  /**
   * An operation handler matches only an operation handler, program first, then operation; a
   * default handler matches only a default handler.
   */
  def patmatch(obj: ExceptionHandler, mt: MVMatch): MVMatch = this match {
    case PatOpHandler(pop, pprog) =>
      if (obj.ophandlerp) pop.patmatch(obj.asInstanceOf[OpHandler].op, pprog.patmatch_pexpr(obj.prog, mt)) else fail
    case PatDefaultHandler(pprog) =>
      if (!obj.ophandlerp) pprog.patmatch_pexpr(obj.prog, mt) else fail
  }

  def apply_patmatch(mt: MVMatch): ExceptionHandler = this match {
    case PatOpHandler(pop, pprog) => OpHandler(pop.apply_patmatch(mt), pprog.apply_patmatch(mt))
    case PatDefaultHandler(pprog) => DefaultHandler(pprog.apply_patmatch(mt))
  }
}
