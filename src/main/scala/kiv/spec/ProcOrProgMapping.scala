package kiv.spec

import kiv.prog.Proc
import kiv.util.KivType

/**
 * An entry of the procedure mapping of a data ASM refinement: the concrete procedure is mapped to
 * an abstract procedure (ProcMapping, ProcMappingWithLPs) or to an abstract program (ProgMapping).
 */
abstract class ProcOrProgMapping extends KivType {
  def concreteProc: Proc
  def procmappingp: Boolean = false
  def procmappingwithlpsp: Boolean = false
  def progmappingp: Boolean = false
}
