/*
 * Pairs a concrete Proc with an abstract Proc; procmappingp answers true.
 */
package kiv.spec

import kiv.prog.Proc

case class ProcMapping(override val concreteProc: Proc, abstractProc: Proc)
  extends ProcOrProgMapping {
  override def procmappingp = true
}
