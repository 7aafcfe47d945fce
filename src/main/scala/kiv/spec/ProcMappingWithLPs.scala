/*
 * Pairs concrete and abstract Procs with LinPoint entries; procmappingwithlpsp answers true.
 */
package kiv.spec

import kiv.prog.Proc

case class ProcMappingWithLPs(override val concreteProc: Proc, abstractProc: Proc, linpoints : List[LinPoint])
  extends ProcOrProgMapping {
  override def procmappingwithlpsp = true
}
