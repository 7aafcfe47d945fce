package kiv.lemmabase

import kiv.parser.Location
import kiv.spec.Theorem
import kiv.util.Typeerror


/**
  * The trait provides behavior for finding a contract with a specific name.
  */
trait FindBaseContracts{

  /**
   * Default for specification types that cannot generate contract theorems. It always throws, so a
   * contract can never be found through this trait.
   */
  def findBaseContract(baseContractName: String, specnameOpt: Option[String], extratheorems: List[Theorem], baseContractNameLocOpt: Option[Location]) : Theorem =
  {
   throw Typeerror("Cannot find contract '" + baseContractName + "'.\nCause: current specification type does not support generation of contract theorems.", baseContractNameLocOpt)
  }
}
