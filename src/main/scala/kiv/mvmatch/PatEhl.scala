/*
 * Base of patterns over exception-handler lists, combining the pattern-matching traits with
 * Pat[List[ExceptionHandler]]. Variants are told apart by patehl1p and ehlmvp, and pathandlers,
 * ehlmv and ehlmvsym throw a Typeerror unless they are overridden.
 */
package kiv.mvmatch

import kiv.prog.ExceptionHandler
import kiv.util.{KivType, Typeerror}

abstract class PatEhl extends KivType with ApplyPatMatchPatEhl with PatMatchingPatEhl with CompApplyPatMatchPatEhl with CompPatMatchingPatEhl with Pat[List[ExceptionHandler]] {
def ehlmvsym: Symbol = throw Typeerror(List(simpleClassName + ".ehlmvsym undefined"))
def pathandlers: List[PatExceptionHandler] = throw Typeerror(List(simpleClassName + ".pathandlers undefined"))
  def patehl1p = false
  def ehlmv: Ehlmv = throw Typeerror(List(simpleClassName + ".ehlmv undefined"))
  def ehlmvp = false
}
