/*
 * Wraps an atomic program with the mover type used to reduce it, built from parsed input through
 * the companion apply; printing is handed to the print environment.
 */
package kiv.dataasm

import kiv.parser.PreAtomic
import kiv.printer.Prettyprint.xformat
import kiv.printer.{Prepenv, Prepobj}
import kiv.prog.{Atomic, AtomicMoverType, NoMover}
import kiv.util.{KivType, Parsererror}

case class AtomicReduction(movertype: AtomicMoverType, atomic: Atomic)
    extends KivType
    with Reduction {
  override def prep(container: Any, pos: Int, pe: Prepenv): Prepobj =
    pe.prep_atomic_reduction(container, pos, this)
}

object AtomicReduction {

  def apply(
      movertype: AtomicMoverType,
      preprog: PreAtomic,
      prog: Atomic,
  ): AtomicReduction = {
    // Rejects an atomic block whose own mover type is anything other than NoMover, reporting the
    // parsed block's location, so the mover type comes only from the reduction.
    if (prog.movertype != NoMover)
      throw Parsererror(
        xformat("reduction must include a mover type"),
        preprog.location,
      )
    AtomicReduction(movertype = movertype, atomic = prog)
  }
}
