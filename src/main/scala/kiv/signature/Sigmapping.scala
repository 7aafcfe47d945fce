package kiv.signature

import kiv.spec.{CheckInstspecSigmapping, Symmap}
import kiv.util.KivType

/**
 * A mapping split by the kind of mapped entry: sort, operation, procedure, variable and partial
 * operation maps.
 */
case class Sigmapping(sigmap_sortmaps: List[Symmap],
                      sigmap_opmaps: List[Symmap],
                      sigmap_procmaps: List[Symmap],
                      sigmap_varmaps: List[Symmap],
                      sigmap_popmaps: List[Symmap]) extends KivType with CheckInstspecSigmapping {

  /** All maps in one list: sorts, operations, procedures, variables, partial operations. */
  def symmaplist: List[Symmap] =
    sigmap_sortmaps ::: sigmap_opmaps ::: sigmap_procmaps ::: sigmap_varmaps ::: sigmap_popmaps
}
