package kiv.spec

import kiv.prog._

trait ApplyMorphismProcdecl { this: Procdecl =>
  /**
   * Renames procedure, parameters and body; this when nothing changed.
   */
  def ap_morphism(morphism: Morphism): Procdecl = {
    val sproc = proc.ap_morphism(morphism)
    val sfpl = fpl.ap_morphism(morphism)
    val sprog = prog.ap_morphism(morphism)
    if ((sproc eq proc) && (sfpl eq fpl) && (sprog eq prog)) this else Procdecl(sproc, sfpl, sprog)
  }
}
