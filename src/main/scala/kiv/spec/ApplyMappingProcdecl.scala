package kiv.spec

import kiv.expr._
import kiv.prog._

trait ApplyMappingProcdecl { this: Procdecl =>

  /**
   * A formal parameter mapped to several variables gives several parameters.
   */
  private def ap_hmap_fpl(hmap : Sigmap) : Fpl = {
    def vl(xs : List[Xov]) : List[Xov] = xs.flatMap(_.ap_hmap_xov(hmap))
    val sfvalueparams = vl(fpl.fvalueparams)
    val sfvarparams = vl(fpl.fvarparams)
    val sfoutparams = vl(fpl.foutparams)
    if (sfvalueparams == fpl.fvalueparams && sfvarparams == fpl.fvarparams && sfoutparams == fpl.foutparams) fpl
    else Fpl(sfvalueparams, sfvarparams, sfoutparams)
  }

  /**
   * Maps the procedure, its parameters and its body simply; this when nothing changed.
   */
  def ap_simplehmap(hmap : Sigmap) : Procdecl = {
    val sproc = proc.ap_hmap(hmap)
    val sfpl = ap_hmap_fpl(hmap)
    val sprog = prog.ap_simplehmap_pexpr(hmap)
    if ((sproc eq proc) && (sfpl eq fpl) && (sprog == prog)) this else Procdecl(sproc, sfpl, sprog)
  }

  /**
   * Maps the procedure, its parameters and its body with the general mapping.
   */
  def ap_hmap(hmap : Sigmap) : Procdecl = {
    val sproc = proc.ap_hmap(hmap)
    val sfpl = ap_hmap_fpl(hmap)
    val sprog = prog.ap_hmap_pexpr(hmap)
    if ((sproc eq proc) && (sfpl eq fpl) && (sprog == prog)) this else Procdecl(sproc, sfpl, sprog)
  }
}
