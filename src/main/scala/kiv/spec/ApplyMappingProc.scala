/*
 * Maps a procedure via a Sigmap or via the mapping's symbol maps, keeping the procedure when it
 * has no entry.
 */
package kiv.spec

import kiv.prog._

trait ApplyMappingProc { this: Proc =>

  def ap_hmap(hmap : Sigmap) : Proc = {
    val optmappedp = hmap.get(this)
    if (optmappedp.isEmpty) this else optmappedp.get }

  def apply_mapping(mapping : Mapping) : Proc = {
    val optmproc = mapping.extsymmaplist.find(_.proc == this)
    if (optmproc.isEmpty) this else optmproc.get.mapproc }

}
