/*
 * Pairs a procedure with its crash reduction kind; printing is delegated to the print
 * environment's crash-reduction preparation.
 */
package kiv.dataasm

import kiv.printer.{Prepenv, Prepobj}
import kiv.prog.Proc
import kiv.util.KivType

case class CrashReduction(reductiontype: CrashReductionType, proc: Proc)
    extends KivType
    with Reduction {
  override def prep(container: Any, pos: Int, pe: Prepenv): Prepobj =
    pe.prep_crash_reduction(container, pos, this)
}
