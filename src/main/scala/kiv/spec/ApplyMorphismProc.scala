/*
 * Replaces a Proc by the renproc of the first procrenlist entry flagged procrenp that refers to
 * this very object. Otherwise it keeps the Proc, and apply_morphism is an alias.
 */
package kiv.spec

import kiv.prog.Proc

trait ApplyMorphismProc { this:Proc =>
  def ap_morphism(morphism: Morphism) : Proc = {
      val optpr = morphism.procrenlist.find( { x => x.procrenp && x.proc.eq(this) } )
      if (optpr.isEmpty) this
      else optpr.get.renproc }

  def apply_morphism(x1: Morphism): Proc = ap_morphism(x1)

}
