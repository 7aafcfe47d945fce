package kiv.kivstate

import kiv.communication.CosiCommand
import kiv.lemmabase.Lemmabase
import kiv.project.{ReloadUnitUnitinfo, Unitname}
import kiv.proof.Treeinfo
import kiv.signature.Currentsig
import kiv.simplifier.RecDef
import kiv.util.KivType

/**
 * A loaded unit: its name, its system info, the current proof tree with its goal infos, its
 * theorem base, the recursive definitions of its specification and its signature.
 * unitinfobackup holds the states of the enclosing proofs while a subproof runs (commands,
 * system info and tree info, innermost first), unitinfosubproofresults the results of the
 * finished subproofs (newest first).
 */
case class Unitinfo(unitinfoname: Unitname,
                    unitinfosysinfo: Systeminfo,
                    unitinfotreeinfo: Treeinfo,
                    unitinfobase: Lemmabase,
                    unitinforecdefs: List[RecDef],
                    unitinfocursig: Currentsig,
                    unitinfobackup: List[(List[(CosiCommand, Boolean)], Systeminfo, Treeinfo)],
                    unitinfosubproofresults: List[(Systeminfo, Treeinfo)])
  extends KivType
  with DevinfoFctUnitinfo
  with ReloadUnitUnitinfo
