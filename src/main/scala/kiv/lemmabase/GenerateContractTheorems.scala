package kiv.lemmabase

import kiv.expr.FormulaFct.mk_t_f_conjunction
import kiv.expr.FormulaPattern.Progfma
import kiv.expr._
import kiv.instantiation.Instlist
import kiv.parser.{Location, PreContractTheorem}
import kiv.prog.{Annotated, Call, CallAssertion, Comp, ContractAssertion, Labeled3, Prog, ProofScope}
import kiv.proof.Seq
import kiv.spec.{ContractTheorem, Spec, Theorem}
import kiv.util.Primitive._
import kiv.util.Typeerror



/**
  * An object that provides methods for building contract theorems.
  */
object GenerateContractTheorems {

  /**
    * Find a theorem which occurs in a certain specification in a list of specifications.
    * @param spec the name of the specification
    * @param theorem the theorem
    * @param speclist the list of specification where the search is done
    * @return Some(thm) if a theorem with matching name was found, None if not.
    */
  @scala.annotation.tailrec
  def findTheoremForContract(spec: String, theorem: String, speclist : List[Spec]) : Option[Theorem] =
    // Specifications are tried in list order and the first hit is returned. An empty list gives
    // None.
    speclist match {
      case Nil => None 
      case headspec :: restspecs =>
        val headmatch = headspec.findContractTheoremByName(spec, theorem)
        if(headmatch.isDefined) headmatch else findTheoremForContract(spec, theorem, restspecs)
    }  
  

  /**
    * Process a set of contract theorems (@see generateTheoremFromContract for processing of a single contract theorem).
    * Each generated theorem is available as base contract for the following ones.
    */
  def generateTheoremsFromContracts(contracts: List[(ContractTheorem, Option[PreContractTheorem])],
                                    extraTheorems: List[Theorem], contractFinding: FindBaseContracts)
  : List[Theorem] =
  {
    // Keyed by contract theorem. If a contract appears twice, the last pre-contract wins.
    val preContractMap = contracts.toMap
    // Base contracts are ordered before the contracts that strengthen them, so they already exist
    // when those are generated.
    val sortedContractTheorems = sortContractTheoremsByDependency(fsts(contracts))
    def genTheorems(sortedContractTheorems: List[ContractTheorem], currentExtraTheorems: List[Theorem]) : List[Theorem] =
      sortedContractTheorems match {
        case Nil => Nil
        case contractTheorem :: restContractTheorems =>
          val genTheorem = generateTheoremFromContract(contractTheorem, preContractMap.getOrElse(contractTheorem, None),
                                          currentExtraTheorems,  contractFinding)
          // Each generated theorem is appended to the extra theorems, so later contracts can find
          // it as their base contract.
          genTheorem::genTheorems(restContractTheorems, currentExtraTheorems :+ genTheorem)
      }
    genTheorems(sortedContractTheorems, extraTheorems )
  }

  /**
    * Generate a theorem from a given extended contract theorem (which contain the information how the base contract should
    * be extended).
    * @param contract  The extended contract
    * @param preContract The pre version of this contract, if any.
    * @param extraTheorems Additional theorems that should be searched if a basecontract is not found.
    * @param contractFinding the method for locating the base contract
    * @return the generated theorem.
    */
  def generateTheoremFromContract(contract : ContractTheorem, preContract: Option[PreContractTheorem],
                                  extraTheorems: List[Theorem], contractFinding: FindBaseContracts) : Theorem =
  {
   val ContractTheorem(theoremname, baseContractName, specnameOpt, precondOpt, postcondOpt, withannotationp, usedfors,
   theoremcomment) = contract

    // The location is used only to place error messages. It is None when there is no pre-contract.
    val baseContractNameLocOpt = preContract.map(x => x.theoremtostrengthen.loc)

    // Throws a Typeerror if the base contract cannot be found.
    val baseContract = contractFinding.findBaseContract(baseContractName, specnameOpt, extraTheorems, baseContractNameLocOpt)

    val newContractSeq = generateSeqForContractTheorem(theoremname, baseContract, precondOpt, postcondOpt, withannotationp,
                                                       specnameOpt, baseContractNameLocOpt)
    Theorem(theoremname, newContractSeq, usedfors, theoremcomment)
  }

  /**
    * The contracts must be sorted such that the dependencies between contracts can be resolved.
    * @param theorems contract theorems
    * @return sorted list of contract theorems
    */
  private def sortContractTheoremsByDependency(theorems: List[ContractTheorem]) : List[ContractTheorem] =
  {
    // Theorem1 must come first when theorem2 strengthens it inside the current specification.
    // Contracts that name a specification impose no order.
    def isBaseContractFor(theorem1: ContractTheorem, theorem2: ContractTheorem) : Boolean =
    {
       theorem2.specname match {
         case Some(_) => false
         case None =>
           val basetheoremname = theorem2.theoremtostrengthen
           basetheoremname == theorem1.theoremname
       }
    }

    orderByBase(theorems, isBaseContractFor)
  }

  /**
    * The theorems in their given order, except that a theorem comes after its base theorems: each
    * round takes the first remaining theorem that has no remaining base (on a cycle, the first one).
    */
  def orderByBase[A <: AnyRef](theorems: List[A], isBaseFor: (A, A) => Boolean) : List[A] = {
    @scala.annotation.tailrec
    def takeInOrder(rest: List[A], acc: List[A]): List[A] = rest match {
      case Nil => acc.reverse
      case _ =>
        val next = rest.find(t => !rest.exists(b => (b ne t) && isBaseFor(b, t))).getOrElse(rest.head)
        takeInOrder(rest.filterNot(_ eq next), next :: acc)
    }
    takeInOrder(theorems, Nil)
  }

  /**
    * Generates the new sequent for a contract theorem combining information from a given base contract and additional information like
    * an additional pre-, and postcondition. Furthermore, a boolean flag gives information whether the new contract should be annotated with
    * the contract it is generated from.
    * @param newContractName - name of the new contract
    * @param baseContract - the contract it strengthens
    * @param precondOpt - the additional precondition (optional)
    * @param postcondOpt - the additional postcondition (optional)
    * @param withannotationp - true - the newly generated contract will be annotated with the base contract; false - no annotation
    * @param specNameOpt  - the name of the specification where the base contract to strengthen is located (can be omitted if local)
    * @param baseContractLoc - the location of the name of the contract it strengthens (for printing out errors with correct location)
    * @return  the sequent for the new contract theorem.
    */
  private def generateSeqForContractTheorem(newContractName: String, baseContract : Theorem, precondOpt: Option[Expr], postcondOpt: Option[Expr],
                                            withannotationp: Boolean, specNameOpt: Option[String], baseContractLoc: Option[Location]) : Seq =
  {
    // Has type Nothing, so it can be used in any branch and in any expression position.
    def error = throw Typeerror(s"Contract '${baseContract.theoremname}' is not a valid contract sequent for generating contract theorems.", baseContractLoc)

    def mkcontractassertion(newContractName: String, specNameOpt: Option[String], baseContract : Theorem) : ContractAssertion =
    {
         val scope = ProofScope(List(newContractName))
         // References the base contract by name, with an empty instantiation, within the scope of
         // the new contract.
         ContractAssertion(scope, specNameOpt, None, baseContract.theoremname, Instlist(Map(), Map()),  Some(CallAssertion(scope)))
    }

    val (ant, progExpr, phi) = baseContract.theoremseq match {
      // The base sequent must have exactly one succedent formula, and it must be a program
      // formula. Any other shape is rejected.
      case Seq(ant, List(Progfma(progExpr, phi, _))) => (ant, progExpr, phi)
      case _ => error
    }
    val additionalAnts = precondOpt match {
      case Some(expr) => List(expr)
      case None => Nil
    }
    val additionalPosts = postcondOpt match {
      case Some(expr) => List(expr)
      case None => Nil
    }

    // Strips leading annotations and labels until a call is reached. If the stripped program does
    // not start with a call, an error is raised.
    def getCleanContractProg(prog : Prog) : Prog =
      {
        prog.split_leadingstm match {
          // the program starts with a call
          case _ : Call => prog
          // The whole program, including the statements after the call, is kept.
          case Comp(_ : Call, _) => prog
          // skip leading annotations and labels
          case Comp(Annotated(_, _,  _, None), progRest) =>
            if(progRest.progp) getCleanContractProg(progRest.asInstanceOf[Prog])
            else error
          case Annotated(_, _, _, Some(prg)) =>
            if(prg.progp) getCleanContractProg(prg.asInstanceOf[Prog])
            else error
          case Labeled3(_, _, _, _, Some(prg)) =>
            if(prg.progp) getCleanContractProg(prg.asInstanceOf[Prog])
            else error
          case Comp(Labeled3(_, _, _, _, None),progRest) =>
            if(progRest.progp) getCleanContractProg(progRest.asInstanceOf[Prog])
            else error
          case _ => error
        }
      }

    // The extra precondition is placed in front of the base antecedents.
    val strengthendAnt = additionalAnts ++ ant
    // For a postcondition q, the result is the conjunction of phi and q. Without one, only phi is
    // passed.
    val newPhi =  mk_t_f_conjunction(phi :: additionalPosts)
    // Guards the cast to Prog below.
    if(!progExpr.progp) error
    val cleanProg = getCleanContractProg(progExpr.asInstanceOf[Prog])
    val newProg =
      // Old leading annotations are removed first, so the new contract assertion is the only
      // leading annotation.
      if(withannotationp)
      {
        Comp(Annotated(None, None, List(mkcontractassertion(newContractName, specNameOpt, baseContract)),None),
         getCleanContractProg(progExpr.asInstanceOf[Prog]))
      }
      else
        cleanProg
    // The modality kind and the exceptions of the base contract are kept. Only box, diamond and
    // strong diamond are accepted.
    val strengthendSuc = baseContract.theoremseq.suc match {
      case List(_ : Boxe) =>  Boxe(newProg, newPhi, baseContract.theoremseq.suc.head.asInstanceOf[Boxe].exceptions)
      case List(_ : Diae) =>  Diae(newProg, newPhi, baseContract.theoremseq.suc.head.asInstanceOf[Diae].exceptions)
      case List(_ : Sdiae) => Sdiae(newProg, newPhi, baseContract.theoremseq.suc.head.asInstanceOf[Sdiae].exceptions)
      case _ => error
    }
    Seq(strengthendAnt, List(strengthendSuc))
  }
}
