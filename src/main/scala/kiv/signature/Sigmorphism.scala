package kiv.signature

import kiv.spec.{CheckInstspecSigmorphism, CheckRenactspecSigmorphism, Symren}
import kiv.util.KivType

/**
 * A morphism split by the kind of renamed entry: sort, operation, procedure, variable and
 * partial operation renamings.
 */
case class Sigmorphism(sigmorph_sortrens: List[Symren],
                       sigmorph_oprens: List[Symren],
                       sigmorph_procrens: List[Symren],
                       sigmorph_varrens: List[Symren],
                       sigmorph_poprens: List[Symren]) extends KivType
  with CheckInstspecSigmorphism with CheckRenactspecSigmorphism {

  /** All renamings in one list: sorts, operations, procedures, variables, partial operations. */
  def symrenlist: List[Symren] =
    sigmorph_sortrens ::: sigmorph_oprens ::: sigmorph_procrens ::: sigmorph_varrens ::: sigmorph_poprens
}
