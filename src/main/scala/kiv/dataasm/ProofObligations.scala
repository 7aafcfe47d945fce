/*
 * Turns an enriched DataASM into a finished DataASMSpec7 and provides helpers for that step. The
 * helpers split declarations into sequential and concurrent ones by call-graph reachability,
 * choose label prefixes, and run data analysis over the declarations. mkdataasmspec is the main
 * path. It computes the signature, then validates the crash, synced and re-execution predicates
 * against it. It then installs the signature as current and builds the rely/guarantee/invariant
 * definitions, which feed the declaration and predicate-logic proof obligations. Last, it
 * generates lemma variants and contract theorems, rejects name clashes, extracts annotations and
 * assembles the spec.
 */
package kiv.dataasm

import kiv.dataasm.assertions.DataAnalysis
import kiv.dataasm.reductions.Reduced
import kiv.prog._
import kiv.proof.TreeConstrs
import kiv.signature._
import kiv.spec._
import kiv.spec.DataASMOptions.StrongInvTheorems
import kiv.util._
import kiv.lemmabase._
import kiv.expr.Xov
import kiv.printer.Prettyprint
import kiv.parser._
import RGIprds._
import kiv.util.ScalaExtensions._
import ListFct._

/**
 * Stateless collection of functions; the only mutable state is a local var inside generate_labels.
 */
object ProofObligations {

  /**
   * Build callgraph and compute the procedures reachable from
   * <code>init</code> (and the other sequential starting points) and
   * the procedures reachable from the concurrent operations.
   *
   * @param decllist
   *        The declarations.
   * @param init
   *        The initial Procedure with arguments.
   * @param recovery
   *        The optional Recovery Procedure with arguments.
   * @return
   *        The procedures reachable from the sequential starting points and
   *        the procedures reachable from the concurrent operations.
   */
  private def reachable_from_initial_concurrent(decllist: List[Opdeclaration0], init: ProcRestricted,
														recovery: Option[ProcRestricted], guardedAtomicAsSequential: Boolean = false)
  																: (Set[Proc], Set[Proc]) = {
    // Sequential seeds are the init procedure, the recovery procedure if given, and any
    // declaration whose top-level body is an Atomic guarded by true. When
    // guardedAtomicAsSequential is set, any top-level Atomic counts, whatever its guard.
    val initialseq = decllist.filter(decl => {
      val proc = decl.declprocdecl.proc
      val isatomic = decl.declprocdecl.prog match {
        case Atomic(_, bxp, _) => GlobalSig.true_op == bxp || guardedAtomicAsSequential
        case _ => false
      }
      proc == init.proc || Some(proc) == recovery.map(x=>x.proc) || isatomic
    })
    // Concurrent seeds are interface or internal declarations that were not already chosen as
    // sequential seeds, so no declaration is a seed on both sides.
    val initialconcurrent = decllist.filter(decl => decl.isInterface || decl.isInternal).filter(decl => !initialseq.contains(decl))

    // One call graph over all declarations serves both reachability queries, so both sets are
    // computed over the same edges.
    val callgraph = Callgraph(decllist)
    val reachableFromInitial = callgraph.reachableNodes(initialseq.map(_.declprocdecl.proc).toSet)
    val reachableFromConcurrent = callgraph.reachableNodes(initialconcurrent.map(_.declprocdecl.proc).toSet)
    (reachableFromInitial, reachableFromConcurrent)
  }

  /**
   * Build callgraph and try to reach all declared Procedures from
   * <code>init</code>. Unreachable procedures are supposed to be concurrent.
   *
   * @param decllist
   *        The declarations.
   * @param dataasmtype
   *        The DataASM type, sequential or concurrent.
   * @param init
   *        The initial Procedure with arguments.
   * @param recovery
   *        The optional Recovery Procedure with arguments.
   * @return
   *        The declared Procedures that are not only reachable from the initial ones.
   */
  def find_concurrent_procs(decllist: List[Opdeclaration0], dataasmtype: DataASMType,
		  										init: ProcRestricted, recovery: Option[ProcRestricted],
		  										guardedAtomicAsSequential: Boolean = false)
		  										: List[Proc] = {
    // Sequential machines have no concurrent procedures at all. The decision for concurrent
    // machines is made after the type match.
    dataasmtype match {
      case _: SequentialDataASM =>
        Nil
      case _: ConcurrentDataASM =>
        val (reachableFromInitial, reachableFromConcurrent) = reachable_from_initial_concurrent(
		  decllist, init, recovery, guardedAtomicAsSequential)

        val procs = decllist.map(_.declprocdecl.proc)

        // A procedure is dropped only if the sequential seeds reach it and the concurrent seeds do
        // not. Example: P called from init and from interface Q is kept; R called only from init
        // is dropped; S reached from neither side is kept.
        procs.filterNot (p => reachableFromInitial.contains(p) && !reachableFromConcurrent.contains(p))
    }
  }

  /**
   * Build callgraph and try to reach all declared Procedures from
   * <code>init</code>. Unreachable procedures are supposed to be concurrent.
   * This method partitions the declaration list accordingly
   *
   * @param decllist
   *        The declarations.
   * @param dataasmtype
   *        The DataASM type, sequential or concurrent.
   * @param init
   *        The initial Procedure with arguments.
   * @param recovery
   *        The optional Recovery Procedure with arguments.
   * @return
   *        The sequential and the concurrent declarations.
   */
  def split_sequential_concurrent(decllist: List[Opdeclaration0], dataasmtype: DataASMType,
																  init: ProcRestricted, recovery: Option[ProcRestricted], 
																  guardedAtomicAsSequential: Boolean = false)
		  														  : (List[Opdeclaration0], List[Opdeclaration0]) = {
    // A sequential machine puts every declaration in the first list and none in the second.
    dataasmtype match {
      case _: SequentialDataASM =>
        (decllist, Nil)
      case _: ConcurrentDataASM =>
        val (reachableFromInitial, reachableFromConcurrent) = reachable_from_initial_concurrent(
    		  decllist, init, recovery, guardedAtomicAsSequential)

        // Uses the same test as find_concurrent_procs. The first list holds declarations reached
        // only from the sequential seeds; the second holds the rest, matching the procedures that
        // find_concurrent_procs returns.
        decllist.partition(decl => (reachableFromInitial.contains(decl.declprocdecl.proc) 
    		  					&& !reachableFromConcurrent.contains(decl.declprocdecl.proc)))
    }
  }

  /**
   * Keeps only declarations whose program labels carry no cut assertion in any of the given
   * labelled assertion groups.
   */
  private def allowedAxiomDecls(decls: List[Opdeclaration0], labassertions: List[LabelRangedAssertions0]) = {
    decls.filterNot { decl =>
      val decllabels = ProgLabelling.progLabels(decl.declprocdecl.prog)
      labassertions exists { _ containsCutassertAt decllabels }
    }
  }
  
  /**
   * Returns the full signature, the parameter signature and the free axioms. It throws Typeerror
   * with the checker's messages when the enriched specification check reports anything.
   */
  def dataasmspec_signature(csignature: Csignature, speclist: List[Spec], axiomlist: List[Theorem], theoremlist: List[Theorem], decllist: List[Opdeclaration0]) = {
    val sig = csignature.csigtosig
    val msgs = CheckEnrGenDataspec.check_enrichedspec(speclist, sig, Nil, axiomlist, theoremlist, decllist, None, true).map(_._1)
    // Appends a final message so the error names the operation in which the check failed.
    if (!msgs.isEmpty)
      throw Typeerror(msgs ::: List("dynamic type error in mkdataasmspec"))
 	 
    // generate the free axioms from the parameter part spec_1 enr ... enr spec_n
    val freeaxioms_dataasmspec = GenerateAxioms.generate_freeaxioms_enrichedspec(speclist, sig, Nil)
 
    // With no imported specs the parameter signature is empty. Otherwise it is the union of every
    // spec's parameter signature, folded from the first one.
    val newpsig0 = if(speclist.isEmpty) Signature.empty_signature 
                  else speclist.tail.foldLeft(speclist.head.specparamsignature)((sig, sp) =>	sig.rawsignature_union(sp.specparamsignature))
    // Parameter variables are the parameter signature's own variables, the free variables of the
    // free axioms, and those variables of the signature whose sorts all belong to the parameter
    // sorts.
    val pvars = if (speclist.isEmpty) Nil 
                     else Primitive.detunion_eq(newpsig0.varlist, Primitive.detunion_eq(Primitive.detunionmap((x: Theorem) => x.free_theorem, freeaxioms_dataasmspec), (sig.varlist.filter(v => Primitive.subsetp_eq(v.typ.sorts_of_type, newpsig0.sortlist))))) 
    val newpsig = (newpsig0.replvars (pvars))
    val spvars = Primitive.detunion_eq (sig.varlist, Primitive.detunionmap ((x: Theorem)=>x.free_theorem,freeaxioms_dataasmspec))
    // The own signature is appended last, so the list is never empty and taking its head is safe
    // even when speclist is empty.
    val sigs = (speclist.map((x: Spec)=>x.specsignature)) :+ sig
    val newsig0 = sigs.tail.foldLeft(sigs.head)((sig, sp) => sig.rawsignature_union(sp))     
    // The full signature's variables are replaced by the own variables plus the free variables of
    // the free axioms.
    val newsig = newsig0.replvars(spvars) 
    (newsig, newpsig, freeaxioms_dataasmspec)
  }
  

  def get_optlabelprefix(decl: Opdeclaration0) = {
    // Returns None when the program has no single label prefix to reuse.
    ProgLabelling.findUniqueLabelPrefix(decl.declprocdecl.prog)
  }
  
  /**
   * Tries candidates in fixed order: the upper-cased first letter, the first two letters, single
   * characters with codes 65 through 97, then all pairs of such characters, and finally "BLA".
   * Example: "read" with forbidden ["R"] returns "RE"; with ["R","RE"] it returns "A".
   */
  def define_labelprefix(procname: String, forbidden: List[String]) : String = {
    val upcase = procname.toUpperCase
    val firstletter = upcase.take(1)
    if (!forbidden.contains(firstletter))
      return firstletter
    val firsttwoletters = upcase.take(2)
    if (!forbidden.contains(firsttwoletters))
      return firsttwoletters
    for (i <- 65 to 97) {
      val str = i.toChar.toString
      if (!forbidden.contains(str))
        return str
    }
    for (i <- 65 to 97) {
      for (j <- 65 to 97) {
        val str = i.toChar.toString + j.toChar.toString
        if (!forbidden.contains(str))
          return str
      }
    }
    "BLA" //tough luck
  }
  
  /**
   * Labels the declaration's own procedure symbol with the prefix using RelevantDL options. It
   * prints the pretty-printed result before returning it.
   */
  def generate_labeled_decl(specname: String, decl: Opdeclaration0, lblprefix: String) = {
      val lbloptions = kiv.prog.LabelOptions.RelevantDL
	  val prefixes = Map(decl.declprocdecl.proc.procsym -> Some(lblprefix))
      val newdecl = Reduced.labelConcurrentDeclaration(decl, prefixes, lbloptions)
      println(Prettyprint.xpp(newdecl))
      newdecl
  }
  
  /**
   * Prints every declaration labelled with a prefix, then ends by calling Basicfuns.fail instead
   * of returning a value.
   */
  def generate_labels(spec: DataASMSpec7) = {
    val decls = spec.decllist
    val optexistingprefixes = decls.map(get_optlabelprefix(_))
    // If every declaration already has a unique prefix, those prefixes are reused unchanged.
    val decls_with_labelprefixes = if (optexistingprefixes.forall(_.isDefined)) decls zip optexistingprefixes.map(_.get)
    								else {
    								  // forbidden starts with the existing prefixes and grows
    								  // inside the closure as each new prefix is assigned.
    								  // Prefixes are therefore chosen left to right and never
    								  // repeat. Example: "read" then "remove" with no existing
    								  // prefixes get "R" and then "RE".
    								  var forbidden = optexistingprefixes.flatMap((x: Option[String]) => x)
    								  Primitive.Map2((de: Opdeclaration0, optpfx: Option[String]) => 
    								    if (optpfx.isDefined) (de, optpfx.get)
    								    else {
    								      val newpfx = define_labelprefix(de.declprocdecl.proc.procsym.name, forbidden)
    								      forbidden = newpfx :: forbidden
    								      (de, newpfx)
    								    }, decls, optexistingprefixes)
    								}
    for ((de, lblpfx) <- decls_with_labelprefixes) println(generate_labeled_decl(spec.specname, de, lblpfx))
    kiv.util.Basicfuns.fail
  }
  
  /**
   * Runs a data analysis of the declarations over the whole state, then ends by calling
   * Basicfuns.fail.
   */
  def generate_assertions(spec: DataASMSpec7) = {
    val newsig: Signature = spec.specsignature
    // Submachines come from three kinds of imported spec: plain DataASMs, the machine inside a
    // reduced spec, and the machine inside a renaming spec.
    val submachines = spec.speclist.filterType[DataASMSpec7] ++ spec.speclist.filterType[ReducedDataASMSpec].map(_.reduceddataasm) ++ spec.speclist.filterType[DataASMRenamingSpec].map(_.renamedASM);
    // The thread id is removed here and re-added once at the end through additionalstate, so it
    // appears exactly once and last.
    val fullstate = (spec.state ++ spec.ghoststate ++ submachines.flatMap(_.globalFullStateWithoutTid)).filterNot(spec.threadid.toSet)
    val additionalstate = spec.threadid.toList
    val dataAnalysis = new DataAnalysis(newsig, fullstate ++ additionalstate)
    // Ownership hierarchies established by submachines are passed to the analysis together with
    // the machine's own hierarchy.
    val submachineownerships = submachines.flatMap(_.dataasmtype.establishedexprownershiphierarchy)
    dataAnalysis.analyseDeclarations(spec.decllist, fullstate ++ additionalstate,
        spec.dataasmtype.exprownershiphierarchy ++ submachineownerships)
    kiv.util.Basicfuns.fail
  }

  /**
   * This function performs the generation of proof obligations and also everything else that is needed
   * to transform an enriched DataASM into a DataASMSpec. Currently this consists of:
   * <ul>
   * <li>computing the signature of the DataASM
   * <li>checking the crash, synced and re-execution predicates
   * <li>generating the rely/guarantee/invariant definitions
   * <li>generating the proof obligations of the declarations and the predicate logic proof obligations
   * <li>generating the lemma variant and contract theorems
   * <li>extracting the annotations and building the DataASMSpec
   */
  def mkdataasmspec(specname:String, asmname: Symbol, 
      speclist:List[Spec], machines_found_names: List[Symbol], csignature0:Csignature, axiomlist:List[Theorem],
      theoremlist:List[Theorem], preaxiomlist:List[PreTheorem], pretheoremlist:List[PreTheorem], 
      lemmavariantlist:List[LemmaVariant], contracttheolist:List[ContractTheorem], options:List[DataASMOption], threadid:Option[Xov],
      statevarlist:List[Xov], localstatevarlist:List[Xov], ghoststatevarlist:List[Xov], init:ProcRestricted,
      dataasmtype:DataASMType, crash:CrashSpecification,
      rawdeclswithassertionslist:List[OpdeclsWithAssertions], 
      basePOs:List[Theorem], speccomment: String, contractFinding: Option[FindBaseContracts], isReduced: Boolean) : DataASMSpec7 = {
        // Declarations and labelled assertions are flattened from all declaration groups before
        // any checking.
        val rawdecllist = rawdeclswithassertionslist.flatMap(_.opdeclarationlist)
        val labassertions = rawdeclswithassertionslist.flatMap(_.labassertions)
        val availablesubmachines_direct = speclist.flatMap(s => Machine.spec2machine(s))
        // Submachines are the directly imported machines plus everything reachable from them
        // recursively, without duplicates.
        val submachines = Primitive.detunion(availablesubmachines_direct, availablesubmachines_direct.flatMap(_.getAvailablesubmachinesRecursively))
        val fullSubmachineStateNoTid = submachines.flatMap(_.globalFullStateWithoutTid)
        // The top-level state is the state plus ghost variables, minus the thread id. Submachine
        // state is appended after it.
        val fullTopStateNoTid = Primitive.detdifference(statevarlist:::ghoststatevarlist, threadid.toList)
        val fullStateNoTid = fullTopStateNoTid ::: fullSubmachineStateNoTid 
        val RGIprds = genRGIprds(asmname, options, threadid, fullStateNoTid)
        val subinvs = submachines.flatMap(x => x.invariants)
        // True only when nothing nontrivial is established: every established invariant is true,
        // the guarantee is true, there is no ownership hierarchy and no invariant expressions, and
        // every submachine invariant is true. This flag chooses which RGI operations and
        // definitions are generated.
        val nothingEstablished = dataasmtype.establishedInvariants.forall(_.expr == GlobalSig.true_op) &&
                                 dataasmtype.establishedGuarantee == GlobalSig.true_op &&
                                 dataasmtype.establishedexprownershiphierarchy.isEmpty &&
                                 dataasmtype.establishedInvariantExpressions.isEmpty &&
                                 subinvs.forall(_ == GlobalSig.true_op)
        val declaredSigVars = csignature0.varcommentlist.map(_._1)
        // State variables and the thread id that the signature does not declare are added to the
        // variable list with empty comments, so the signature covers them.
        val nonSigStatevars = Primitive.detdifference_eq(fullStateNoTid:::threadid.toList, declaredSigVars)
        val rgiOps = RGIprds.relevantOps(nothingEstablished, dataasmtype.isConcurrent)
        // Operations needed for rely, guarantee and invariant are merged into the declared
        // operations with empty comments.
        val allops = Primitive.detunion(csignature0.opcommentlist, rgiOps.map((_,"")))
        val csignature = csignature0.copy(opcommentlist = allops, 
          									   varcommentlist = csignature0.varcommentlist ++ nonSigStatevars.map((_,"")))
        val (newsig, newpsig, freeaxioms_dataasmspec) =
          dataasmspec_signature(csignature, speclist, axiomlist, theoremlist, rawdecllist)
        
        
        // The strong-invariant option is rejected for any machine type other than
        // SequentialDataASM.
        if (options.contains(StrongInvTheorems) && !dataasmtype.isInstanceOf[SequentialDataASM])
          throw Typeerror("Generating strong invariant versions is only allowed for sequential DataASMs.")
        // Each crash predicate must type-check over the new signature, mention only state or ghost
        // variables (not local ones or the thread id), and be an assertion. The checks run in that
        // order.
        crash.crashpred.foreach {crashpred =>
          if (!TreeConstrs.mkseq(Nil, List(crashpred)).check_currentsig_seq(newsig.toCurrentsig))
            throw Typeerror(List("crash predicate not valid over the signature"))
          if (!crashpred.free.toSet.subsetOf((statevarlist ++ ghoststatevarlist).toSet))
            throw Typeerror(List("Only state variables are allowed in the crash predicate"))
          if (!crashpred.assertionp)
        	  throw Typeerror(List("Illegal crash predicate"))
        }
        // The crash domain goes through the same three checks as the crash predicate.
        crash.crashdomain.foreach {crashpred =>
          if (!TreeConstrs.mkseq(Nil, List(crashpred)).check_currentsig_seq(newsig.toCurrentsig))
            throw Typeerror(List("domain of crash predicate not valid over the signature"))
          if (!crashpred.free.toSet.subsetOf((statevarlist ++ ghoststatevarlist).toSet))
            throw Typeerror(List("Only state variables are allowed in the domain of the crash predicate"))
          if (!crashpred.assertionp)
        	  throw Typeerror(List("Illegal domain of the crash predicate"))
        }
        
        // The synced predicate must be pure predicate logic, which is stricter than the assertion
        // test used above.
        if (!TreeConstrs.mkseq(Nil, List(crash.syncedpred)).check_currentsig_seq(newsig.toCurrentsig))
          throw Typeerror(List("synced predicate not valid over the signature"))
        if (!crash.syncedpred.free.toSet.subsetOf((statevarlist ++ ghoststatevarlist).toSet))
          throw Typeerror(List("Only state variables are allowed in the synced predicate"))
        if (!crash.syncedpred.is_pl_fma)
          throw Typeerror(List("Only predicate logic allowed in the synced predicate"))

        // The re-execution restriction gets only the free-variable and assertion checks; no
        // signature check runs on it here.
        if (!crash.reexecrestriction.free.toSet.subsetOf((statevarlist ++ ghoststatevarlist).toSet))
          throw Typeerror(List("Only state variables are allowed in the re-execution restriction"))
        if (!crash.reexecrestriction.assertionp)
        	  throw Typeerror(List("Re-execution restriction must be an assertion"))
        
        // Installs newsig as the current signature. Every definition and obligation below is
        // generated after this call.
        DefNewSig.setcurrentsig(newsig)
        val rgiDefinitions = new RGIDefinitions(threadid, fullStateNoTid, dataasmtype, submachines, newsig.varlist, RGIprds, nothingEstablished)
        val rgiAxioms = rgiDefinitions.genRGIDefs(isReduced, options)
        val plPOs = new PredLogicPOs(threadid, fullStateNoTid, dataasmtype, submachines, crash, newsig.varlist, rgiDefinitions)

        val declPOs = new DeclarationPOs(threadid, fullStateNoTid, dataasmtype, submachines, init, crash, options, newsig.varlist, rgiDefinitions, nothingEstablished, isReduced, rawdecllist)
        // Ownership accesses are checked before any declaration obligation is generated.
        declPOs.checkOwnershipHierarchyAccesses
        // derivedThms wrap their theorems; their .theorem is passed to contract generation and
        // stored apart from the plain obligations.
        val (declThms, derivedThms) = declPOs.genProofObligations
        val declAxioms = declPOs.genDeclAxioms
        
        val plThms = plPOs.genProofObligations
        
        //  generate the lemma variants
        val allTheorems = axiomlist ++ theoremlist
        val allPreTheorems = preaxiomlist ++ pretheoremlist
        // Lemma variants are grouped by base lemma name and generated once per base lemma.
        val variantTheorems:List[Theorem] = {
          //1.Step:  group the lemma variants (lemmavariantlist) by their base lemma 
          val allVariantsGrouped = lemmavariantlist.groupBy(variant =>
              variant.origLemmaName match {
                  // A variant without a base lemma name aborts the whole construction.
                  case None => throw Typeerror(Prettyprint.xformat("Could not Generate lemma variant '~A' since no base lemma is defined.", variant.variantName))
                  case Some(baselemmaName) => baselemmaName
              })
          //2.Step:  Pair each variant <-> prevariant (prevariant needed for correct .loc info for generated expressions)
          val allVariantsZipped = allVariantsGrouped.toList.flatMap {
              case (baselemmaName, variants) => {
                  // The base lemma must exist among the axioms and theorems. Its pre-theorem is
                  // optional but, when present, must be a PreSeqTheorem.
                  val baselemma = allTheorems.find(_.theoremname == baselemmaName)
                          .getOrElse(throw Typeerror(Prettyprint.xformat("Could not Generate lemma variants for base lemma '~A' since it could not be found.", baselemmaName)))
                  val prebaselemma = allPreTheorems.find(_.theoremname.str == baselemmaName)
                  val variantsZipped = variants.map(variant => {
                	  // The matching pre-variant supplies source locations. It is None when there
                	  // is no pre base lemma or no variant with that name.
                	  val prevariant = prebaselemma match {
                	    case None => None
                	    case Some(theo) => theo match {
                	      case theo1: PreSeqTheorem => theo1._prelemmavariants.find(_.variantName.str == variant.variantName)
                	      case _ => throw Typeerror(Prettyprint.xformat("Could not Generate lemma variants for base lemma '~A' since it is not a SeqTheorem.", baselemmaName))
                	    }
                	  }
                      (variant, prevariant)
                   })
                  baselemma.generateLemmaVariants(variantsZipped)
              }
          }
          // Every generated variant must type-check over newsig. For the error location, it
          // searches for a pre-variant whose base lemma name equals the generated theorem's name.
          allVariantsZipped.foreach { theo =>
                if (!theo.theoremseq.check_currentsig_seq(newsig.toCurrentsig)) {
                	val prevariant = allPreTheorems.flatMap(_.prelemmavariants).find(pv => pv.origLemmaName.isDefined && pv.origLemmaName.get.str == theo.theoremname)
                    throw Typeerror("Generated lemma variant theorem '" + theo.theoremname + "' not valid over the signature.", 
                    		prevariant.map(_.variantName.loc))
                }
           }
           allVariantsZipped
         }
       
       // Contract theorems are generated only when a finding is given; otherwise contracttheolist
       // produces nothing here.
       val contractTheorems = contractFinding match {
           case None => Nil
           case Some(contractFinding) => {
              //zip, such that the ContractTheorem and the corresponding PreTheorem can be used in generation.
              val allContractsZipped = contracttheolist.map(ContractTheorem =>
                  	  (ContractTheorem, allPreTheorems.find(pt => pt.contracttheoremp && pt.theoremname.str == ContractTheorem.theoremname).
                  	      map(_.asInstanceOf[PreContractTheorem])))
              // Contracts are matched against the declaration, predicate-logic and derived
              // theorems generated above.
              val generatedContractTheorems = GenerateContractTheorems.generateTheoremsFromContracts(allContractsZipped, declThms ++ plThms ++ derivedThms.map(_.theorem), contractFinding)
              
              generatedContractTheorems.foreach { theo =>
                if (!theo.theoremseq.check_currentsig_seq(newsig.toCurrentsig))
                    throw Typeerror("Generated contract theorem '" + theo.theoremname + "' not valid over the signature.", 
                    				allPreTheorems.find(_.theoremname.str == theo.theoremname).map(_.theoremname.loc))
              }
              generatedContractTheorems
           }
        }
       
        
        // Name checks run in four stages: within contracts, within variants, between contracts and
        // variants, and finally each group against all other theorem and axiom names.
        val contractNameDuplicates = get_dups_once(contractTheorems.map(_.theoremname))
        if (!contractNameDuplicates.isEmpty)
          throw Typeerror(Prettyprint.xformat("Names of generated ContractTheorems contain duplicates: ~A", contractNameDuplicates))
          
        val variantNameDuplicates = get_dups_once(variantTheorems.map(_.theoremname))
        if (!variantNameDuplicates.isEmpty)
          throw Typeerror(Prettyprint.xformat("Names of generated LemmaVariant Theorems contain duplicates: ~A", variantNameDuplicates))
          
    	val contractVariantNameDuplicates = get_dups_once((contractTheorems ++ variantTheorems).map(_.theoremname))
        if (!contractVariantNameDuplicates.isEmpty)
          throw Typeerror(Prettyprint.xformat("Generated LemmaVariant and Contract Theorems have same names: ~A", contractVariantNameDuplicates))
          
        // The names checked for clashes are the given axioms and theorems, base POs, generated
        // POs, free axioms, and the RGI and declaration axioms.
        val restNames = (axiomlist ++ theoremlist ++ basePOs ++ declThms ++ plThms ++ freeaxioms_dataasmspec ++ rgiAxioms ++ declAxioms).map(_.theoremname)
        val restVariantDuplicates = Primitive.detintersection(restNames, variantTheorems.map(_.theoremname))
        if (!restVariantDuplicates.isEmpty)
          throw Typeerror(Prettyprint.xformat("Generated LemmaVariant Theorems clash with existing Axioms/Lemmas: ~A", restVariantDuplicates))
          
        val restContractDuplicates = Primitive.detintersection(restNames, contractTheorems.map(_.theoremname))
        if (!restContractDuplicates.isEmpty)
          throw Typeerror(Prettyprint.xformat("Generated Contract Theorems clash with existing Axioms/Lemmas: ~A", restContractDuplicates))
          
          
        // For lock-free termination, each interface operation d is handled the same way. A cut
        // assertion scoped exactly to proof "rg-d" gains a weak assume copy scoped to "lf1-d" and
        // "lf2-d". Example: "push" yields scopes "lf1-push" and "lf2-push".
        val labassertionsextended = if (dataasmtype.terminationCriterion.lockFreep) {
            val declnames = rawdecllist.filter(_.decltype == InterfaceOperation).map(_.declname)
            val rgnames = declnames.map("rg-" + _)
            labassertions.map{la =>
                val relevantassertions = la.assertions filter { as =>
                    as.anycutassertp && scopeIsProofname(rgnames, as.scope)
                } 
                val assumesForLockfree = relevantassertions.map { cutass =>
                    // The cast and head are sound because scopeIsProofname accepted only a
                    // ProofScope with one name. drop(3) strips the "rg-" prefix from that name.
                    val declname = cutass.scope.asInstanceOf[ProofScope].proofNames.head.drop(3) //drop "rg-"
                    val lfnames = List("lf1-" + declname, "lf2-" + declname)
                    WeakAssumeAssertion(ProofScope(lfnames), cutass.cutfma)
                }
                // The new assumptions are placed before the existing assertions of the same group.
                la.copy(assertions = assumesForLockfree ::: la.assertions)
            } 
        } else labassertions
    	// Annotation extraction also uses the annotations and label variables of the imported
    	// specs. It returns the final declarations that are stored in the spec.
    	val (finaldecls, annotations, speclabels) = 
    	  SpecAssertions.extractAnnotations(specname, rawdecllist, labassertionsextended, 
    	 		  						 	SpecAssertions.annotations_speclist(speclist), 
    	 		  						 	SpecAssertions.labvars_speclist(speclist))
        
        // Stored theorems are the base POs plus the generated POs. Generated axioms are the RGI
        // and declaration axioms. Variants and contracts are kept together, and the full axiom set
        // unites the own axioms, the free axioms and the imported spec axioms.
        DataASMSpec7(specname, asmname, speclist, availablesubmachines_direct, machines_found_names, csignature, axiomlist,
            theoremlist, options, threadid, statevarlist, localstatevarlist, ghoststatevarlist, dataasmtype, crash, rawdeclswithassertionslist, 
            finaldecls.asInstanceOf[List[Opdeclaration0]], annotations, speccomment,
            basePOs ++ declThms ++ plThms, freeaxioms_dataasmspec,
            rgiAxioms ++ declAxioms, variantTheorems ++ contractTheorems, lemmavariantlist, contracttheolist,
            derivedThms, newpsig,
            Primitive.detunionmap((x: Spec) => x.specparamaxioms, speclist),
            Primitive.detunionmap((x: Spec) => x.specparamdecls, speclist),
            newsig,
            Primitive.detunionmap((x: Spec) => x.specgens, speclist),
            Primitive.detunion(axiomlist.map(_.theoremseq),
            		Primitive.detunion(freeaxioms_dataasmspec.map(_.theoremseq),
            				Primitive.detunionmap((x: Spec) => x.specaxioms, speclist))),
            Primitive.detunion(finaldecls, Primitive.detunionmap((x: Spec) => x.specdecls, speclist)),
            speclabels)
  }

  /**
   * True only for a ProofScope holding exactly one name that appears in the list.
   * ProofScope(List("rg-push","x")) gives false.
   */
  def scopeIsProofname(proofnames: List[String], scope: AssertionScope): Boolean = scope match {
    case ProofScope(List(name)) if proofnames contains name => true
    case _ => false
  }
}
