/*
 * Resolves a base contract theorem by name for a pre-specification, raising a Typeerror at the
 * name's location when nothing matches. Without a spec name it searches the toplevel pre-theorems,
 * then the extra theorems. With a spec name it searches the sub-specs through
 * GenerateContractTheorems.
 */
package kiv.lemmabase

import kiv.parser.{Location, PreSeqTheorem, PreSpec, PreTheorem}
import kiv.spec.{Spec, Theorem}
import kiv.util.Typeerror


trait FindBaseContractsPreSpec extends FindBaseContracts { self : PreSpec =>

  protected def findBaseContract(baseContractName: String, specnameOpt: Option[String], toplevelTheorems : List[PreTheorem], extraTheorems: List[Theorem],
                                 subSpecs: List[Spec], baseContractNameLocOpt: Option[Location]) : Theorem =
  {
    specnameOpt match {
      case None =>
        val contractOpt = toplevelTheorems.find(x => x.theoremname.str == baseContractName)
        contractOpt match {
          // Only a PreSeqTheorem is converted and returned; a same-named toplevel theorem of
          // another kind falls through to the extra theorems.
          case Some(preSeqTheorem : PreSeqTheorem) => return preSeqTheorem.toTheorem
          // otherwise search the extra theorems
          case _ =>
        }
        val extraOpt = extraTheorems.find(x => x.theoremname == baseContractName)
        extraOpt match {
          case Some(contract) => contract
          case None => throw Typeerror("Cannot find theorem with name '" + baseContractName + "' in current specification.", baseContractNameLocOpt)
        }
      case Some(specName) =>
        // The sub-specs are tried in list order, and the first spec that yields a match wins.
        val contractOpt = GenerateContractTheorems.findTheoremForContract(specName, baseContractName, subSpecs)
        contractOpt.getOrElse(throw Typeerror("Cannot find theorem with name '" + baseContractName + "' in specification '" + specName + "'.", baseContractNameLocOpt))
    }
  }
}
