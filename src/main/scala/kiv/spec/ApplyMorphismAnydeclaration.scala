package kiv.spec

import kiv.prog._

trait ApplyMorphismAnydeclaration { this: Anydeclaration =>
  /**
   * Renames the declared procedure declaration and, for operation declarations, the contract and
   * the action. Name, properties, types and comment are kept.
   */
  def ap_morphism(morphism: Morphism): Anydeclaration = this match {
    case Declaration(declname, declprocdecl, declcomment) =>
      Declaration(declname, declprocdecl.ap_morphism(morphism), declcomment)
    case Extdeclaration(declname, declprocdecl, declpropertylist, declcomment) =>
      Extdeclaration(declname, declprocdecl.ap_morphism(morphism), declpropertylist, declcomment)
    case LabOpdecl(declname, optlabel, declprocdecl, labdecltype, optaction, contract, declcomment) =>
      LabOpdecl(declname, optlabel, declprocdecl.ap_morphism(morphism), labdecltype,
                optaction.map(_.ap_morphism(morphism)), contract.map(_.ap_morphism(morphism)), declcomment)
    case opdecl: Opdeclaration0 => opdecl.ap_morphism_opdeclaration(morphism)
    case _ => this
  }
}
