package kiv.spec

import kiv.prog._

trait ApplyMorphismOpdeclaration0 { this: Opdeclaration0 =>
  /**
   * Renames procedure declaration, operation type and contract; name and comment are kept.
   */
  def ap_morphism_opdeclaration(morphism: Morphism): Opdeclaration0 =
    Opdeclaration0(declname, declprocdecl.ap_morphism(morphism), decltype.apply_morphism(morphism),
                   contract.map(_.ap_morphism(morphism)), declcomment)
}
