package kiv.lemmabase

import kiv.parser.Location
import kiv.spec._
import kiv.util.Typeerror


/**
 * Relies on the self-type Spec for specname, the theorem lists and the used-spec lists.
 */
trait FindBaseContractsSpec extends FindBaseContracts { self : Spec =>

  /**
   * This overload adds the toplevel theorems and sub-specifications. It does not override the
   * four-argument method, which still throws.
   */
  protected def findBaseContract(baseContractName: String, specnameOpt: Option[String], toplevelTheorems : List[Theorem], extraTheorems: List[Theorem],
                                 subSpecs: List[Spec], baseContractNameLocOpt: Option[Location]) : Theorem =
  {
    // the base contract is taken from the current spec or from the explicitly named used spec
    val contractOpt = specnameOpt match {
      // no specification stated: search the toplevel and the extra theorems
    case None =>
      // Toplevel theorems come before the extra theorems, so a toplevel theorem wins when both
      // have the same name.
      val contractOpt = (toplevelTheorems ++ extraTheorems).find(x => x.theoremname == baseContractName)
      contractOpt match {
          case Some(theorem) => theorem
          case None => throw Typeerror("Cannot find theorem with name '" + baseContractName + "' in current specification.", baseContractNameLocOpt)
        }
      case Some(specName) =>
        // With an explicit specification name, only the sub-specifications are searched. The extra
        // theorems are ignored.
        val contractOpt = GenerateContractTheorems.findTheoremForContract(specName, baseContractName, subSpecs)
        contractOpt.getOrElse(throw Typeerror("Cannot find theorem with name '" + baseContractName + "' in specification '" + specName + "'.", baseContractNameLocOpt))
    }
    contractOpt
  }
  

  /**
    * Find a contract theorem by name in the specification with the given name, searching the current specification
    * and its used specifications.
    * @param spec  the name of the specification
    * @param theorem  the name of the contract theorem
    * @return the contract theorem or None if not found.
    */
  def findContractTheoremByName(spec: String, theorem:String)  : Option[Theorem] =
  {
    // If the name is this specification's own, only its own theorems are searched and its used
    // specifications are not consulted.
    if(this.specname == spec) findContractTheoremByName(theorem)
    else
    this match {
      // BasicSpec3 has no used specifications to search.
      case _ : BasicSpec3 => None
      // simple specs
      case _ : GenSpec4 | _ : GendataSpec5 | _ : BasicdataSpec4 => 
        GenerateContractTheorems.findTheoremForContract(spec, theorem, usedspeclist)
      case _ : EnrichedSpec4 | _ : DataASMSpec7 | _ : ASMSpec4 | _ : RuleSpec5 | _ : AutomatonSpec9 => 
        GenerateContractTheorems.findTheoremForContract(spec, theorem, speclist)
      case _ : ComplexSpec4 =>
        // Only the used specifications whose flag is true are searched.
        val specs = extintusedspeclist.filter(_._2).map(_._1)
        GenerateContractTheorems.findTheoremForContract(spec, theorem, specs)
      // dataasm refinement (somewhat more complex spec)
      case _ : DataASMRefinementSpec6 =>
        GenerateContractTheorems.findTheoremForContract(spec, theorem, List(exportspec, importspec))
      // data asm reduction - somewhat more complex spec
      case reductionSpec : DataASMReductionSpec6 =>
        GenerateContractTheorems.findTheoremForContract(spec, theorem, List(reductionSpec.basespec, reductionSpec.dataasm))
      // reduced data asm - search in the reduction spec
      case dataASMReductionSpec : ReducedDataASMSpec =>
        GenerateContractTheorems.findTheoremForContract(spec, theorem, List(dataASMReductionSpec.reductionspec))
      // automaton proofs - somewhat more complex spec, search in aut spec
      case proofs : AutomatonProofs =>
        GenerateContractTheorems.findTheoremForContract(spec, theorem, List(proofs.basespec))
      // automaton refinement - somewhat more complex spec
      case refinement : AutomatonRefinement2 =>
        GenerateContractTheorems.findTheoremForContract(spec, theorem, List(refinement.exportautspec, refinement.importautspec))
      // Other specification kinds, such as renamed or actualized specs, never yield a contract.
      case _ => None
    }
  }
  
  /**
   * Private overload chosen by arity. It searches only this specification's own theorems.
   */
  private def findContractTheoremByName(theorem: String): Option[Theorem] =
  {
    def relevantTheorems: List[Theorem] =
    {
      // There is no default case, so a specification kind that is not listed raises a MatchError.
      this match {
        case _ : BasicSpec3 | _ : EnrichedSpec4 | _ : GenSpec4 => axiomlist ++ theoremlist
        case x : ComplexSpec4 => x.axiomlist ++ x.theoremlist
        case x : DataASMSpec7 => x.axiomlist ++ x.theoremlist  ++ x.obligations ++ x.derivedtheoremlist.map(_.theorem)
        case x : DataASMReductionSpec6 => x.obligations
        case x : ReducedDataASMSpec => x.reduceddataasm.axiomlist ++ x.reduceddataasm.theoremlist ++ x.reduceddataasm.obligations
        case _ : RenamedSpec5 | _ : ActualizedSpec5 | _ : InstantiatedSpec5 => Nil // not supported at the moment
        // Nil means a lookup by name in these kinds always returns None.
        case _ : ASMSpec4 | _ : BasicdataSpec4 | _ : GendataSpec5 | _ : RuleSpec5 | _ : DataASMRefinementSpec6 => Nil //not supported
        case x : AutomatonSpec9 => x.theoremlist
        case x : AutomatonProofs => x.theoremlist
        case x : AutomatonRefinement2 => x.theoremlist
        case x : DataASMRenamingSpec =>
          x.renamedASM.axiomlist ++ x.renamedASM.theoremlist ++ x.renamedASM.obligations ++ x.renamedASM.derivedtheoremlist.map(_.theorem)
      }
    }
    // If names repeat, the first match in list order is returned.
    relevantTheorems.find(x => x.theoremname == theorem)
  }
  
}
