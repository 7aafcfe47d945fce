package kiv.spec

import kiv.dataasm.OwnerSort

trait ApplyMappingOwnerSort { this: OwnerSort =>

  /** the owner sort must be mapped to one type, the predicates to one operation each */
  def apply_mapping(mapping: Mapping, hmap: Sigmap): OwnerSort =
    OwnerSort(owner.apply_mapping_simple(mapping), readp.ap_hmap_op_simple(hmap), writep.ap_hmap_op_simple(hmap),
              rely.ap_hmap_op_simple(hmap))
}
