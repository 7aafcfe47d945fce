/*
 * Maps a procedure or operation declaration into an actual signature. apply_mapping builds a
 * Sigmap from the mapping and the declaration's variables. It then picks ap_simplehmap when
 * is_simple_hmap holds and ap_hmap otherwise. Both rebuild the declaration around its mapped
 * procedure declaration, and for operation declarations also around mapped contracts. Name, label,
 * declaration type, action and comment are copied unchanged.
 */
package kiv.spec

import kiv.expr._
import kiv.prog._
import kiv.spec.ApplyMapping.is_simple_hmap

trait ApplyMappingAnydeclaration { this: Anydeclaration =>

  def apply_mapping(mapping : Mapping, genvars : List[Xov], actvars : List[Xov]) : Anydeclaration = {
    // The Sigmap is built over all variables of the declaration, so every variable it mentions has
    // an entry when mapping looks it up.
    val hmap = mapping.toSigMap(allvars, genvars, actvars)
    val m = mapping.varmapli.flatMap(_.mapvarlist) ::: actvars
    // The simple path maps symbols to expressions only, while the full path can also produce
    // programs, e.g. calls for operations mapped to procedures.
    if(is_simple_hmap(hmap, mapping.progopli)) ap_simplehmap(hmap) else ap_hmap(hmap)
  }

  def ap_simplehmap(hmap : Sigmap) : Anydeclaration = this match {
    case decl@Declaration(_, _, _) =>
      Declaration(decl.declname, decl.declprocdecl.ap_simplehmap(hmap), decl.declcomment)
    case decl@Extdeclaration(_, _, _, _) =>
      Declaration(decl.declname, decl.declprocdecl.ap_simplehmap(hmap), decl.declcomment)
    case decl@LabOpdecl(_, _, _, _, _, _, _) =>
      // Each contract goes through the same simple mapping as the procedure declaration, so both
      // use one consistent Sigmap.
      val contract_morph = decl.contract.map(_.ap_simplehmap(hmap))
      LabOpdecl(decl.declname, decl.optlabel, decl.declprocdecl.ap_simplehmap(hmap),
        decl.labdecltype, decl.optaction, contract_morph, decl.declcomment)
    case decl@Opdeclaration0(_, _, _, _, _) =>
      val contract_morph = decl.contract.map(_.ap_simplehmap(hmap))
      Opdeclaration0(decl.declname, decl.declprocdecl.ap_simplehmap(hmap), decl.decltype,
        contract_morph, decl.declcomment)
  }

  def ap_hmap(hmap : Sigmap) : Anydeclaration = this match {
    case decl@Declaration(_, _, _) => Declaration(decl.declname, decl.declprocdecl.ap_hmap(hmap), decl.declcomment)
    case decl@Extdeclaration(_, _, _, _) => Declaration(decl.declname, decl.declprocdecl.ap_hmap(hmap), decl.declcomment)
    case decl@LabOpdecl(_, _, _, _, _, _, _) =>
      // Contracts take the full mapping here, so their formulas may gain diamonds holding programs
      // produced by the mapping.
      val contract_morph = decl.contract.map(_.ap_hmap(hmap))
      LabOpdecl(decl.declname, decl.optlabel, decl.declprocdecl.ap_hmap(hmap),
        decl.labdecltype, decl.optaction, contract_morph, decl.declcomment)
    case decl@Opdeclaration0(_, _, _, _, _) =>
      val contract_morph = decl.contract.map(_.ap_hmap(hmap))
      Opdeclaration0(decl.declname, decl.declprocdecl.ap_hmap(hmap),
        decl.decltype, contract_morph, decl.declcomment)
  }

}
