package kiv.dataasm

import kiv.printer.{Prepenv, Prepobj}
import kiv.prog.{AtomicMoverType, Proc}
import kiv.util.KivType

case class ProcedureReduction(movertype: AtomicMoverType, proc: Proc)
    extends KivType
    with Reduction {

  /**
   * Printing is delegated to the environment's procedure-reduction hook.
   */
  override def prep(container: Any, pos: Int, pe: Prepenv): Prepobj =
    pe.prep_procedure_reduction(container, pos, this)
}
