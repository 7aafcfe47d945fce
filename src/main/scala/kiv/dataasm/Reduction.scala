package kiv.dataasm

import kiv.printer.{Prepenv, Prepobj}

/**
 * A reduction declared in a Data ASM reduction specification: ProcedureReduction,
 * AtomicReduction, ReadReduction or CrashReduction. Each kind prints itself.
 */
trait Reduction {
  def prep(container: Any, pos: Int, pe: Prepenv): Prepobj
}
