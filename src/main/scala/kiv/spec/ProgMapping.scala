/*
 * Maps a concrete Proc to an abstract Prog; progmappingp answers true.
 */
package kiv.spec

import kiv.prog.{ Prog, Proc }

case class ProgMapping(override val concreteProc: Proc, abstractProg: Prog)
  extends ProcOrProgMapping {
  override def progmappingp = true
}
