/*
 * Works on the renamings of a signature morphism. The codomain collects the target sorts, ops,
 * procs, variables and pops into one signature. The removal step filters out renamings that map a
 * symbol to itself.
 */
package kiv.spec

import kiv.expr._
import kiv.signature._
import kiv.util._

trait CheckInstspecSigmorphism { this : Sigmorphism =>

  // Attribute extsigmorphism_codomain (Query)
  def extsigmorphism_codomain : Signature = {
    SigConstrs.mksignature (
      Primitive.sdetunionmap ((x : Type) => x.sorts_of_type, sigmorph_sortrens map (_.rentype)),
      Primitive.FlatMap(((x : Symren) => if (x.oprenp) List[Op](x.renop) else Primitive.copy_list(x.renoplist)) : Symren => List[Op], sigmorph_oprens),
      sigmorph_procrens map (_.renproc),
      Primitive.FlatMap(((x : Symren) => if (x.varrenp) List[Xov](x.renvar) else Primitive.copy_list(x.renvarlist)) : Symren => List[Xov], sigmorph_varrens),
      Primitive.FlatMap(((x : Symren) => if (x.oprenp) List[Op](x.renop) else Primitive.copy_list(x.renoplist)) : Symren => List[Op], sigmorph_poprens))
  }

  /**
   * Identity is tested by reference. Op and var renamings that are lists are always kept. A
   * variable renamed to itself is kept when a sort in its type has an entry in sortmap whose
   * restriction or equality is not true.
   */
  def extsigmorphism_remove_if_idrenamed(sortmap : List[Symmap]) : Sigmorphism =
    Sigmorphism(sigmorph_sortrens.filterNot(x => x.polysort eq x.rentype),
      sigmorph_oprens.filterNot(x => x.oprenp && (x.op eq x.renop)),
      sigmorph_procrens.filterNot(x => x.proc eq x.renproc),
      sigmorph_varrens.filterNot(x => x.varrenp &&
        (x.vari eq x.renvar) &&
          (x.vari.typ.sorts_of_type forall { so =>
            val smap = sortmap find (_.sort eq so)
            smap.isEmpty ||
              (smap.get.restrexpr.truep && smap.get.eqexpr.truep)})),
      sigmorph_poprens.filterNot(x => x.oprenp && (x.op eq x.renop)))

}
