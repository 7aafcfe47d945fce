package kiv.parser

import kiv.spec.Theorem
import kiv.expr.Xov
import kiv.dataasm.Reduction
import kiv.lemmabase.FindBaseContractsPreSpec
import kiv.prog.Anydeclaration
import kiv.spec.ProcOrProgMapping
import kiv.automaton.AutomatonOption
import kiv.expr.Expr
import kiv.signature.Csignature
import kiv.util.Primitive.detunion

/**
 * Data structures for representing specifications before expression parsing and
 * type inference. At parse time not all information for representing the
 * spec can be formed already. Instead "delayed" pre-structures are created.
 * For instance, the type of quantified variables within expressions cannot be
 * resolved yet. So types outside of expressions, within signatures, and all
 * parts of the spec which are independent of expressions are treated in their final form.
 */

/**
 * Represents a specification before type resolution.
 */
sealed abstract class PreSpec extends ExtractTokens with FindBaseContractsPreSpec with TheoremNamesPreSpec {
  //Aggregated fields from sub-constructs: 

  /**
   * Lists all specifications imported into this PreSpec.
   */
  def specifications: List[SpecAndLocation]
  /**
   * Aggregates all type definitions in the signature.
   */
  def toplevelTypeDefs: List[PreSigTyCo]
  /**
   * Aggregates all expressions occuring toplevel in the specification.
   */
  def toplevelExprs: List[PreExpr] //Expressions that directly occur in the spec, like in axioms or in type definitions
  /**
   * Aggregates all variables declared toplevel (not within an expression). 
   */
  def toplevelDeclaredVariables: List[PreXov]
  /**
   * Aggregates all types in the signature, in axioms, in programs, etc.
   */
  def toplevelTypes: List[PreType] = Nil
  /**
   * Aggregates all operation definitions in the signature (data, procs, behaviour, aprogs, comp).
   */
  def toplevelOpdefs: List[PreSigOp] = Nil
  /**
   * Aggregates all declarations in the signature and parts of the
   * specification which occur after the signature.
   */
  def declarations: List[PreDeclaration]
  /**
   * Aggregates all assertions appearing in the specification.
   */
  def specassertions: List[PreAssertion] = Nil
  /**
   * Aggregates all labelranges appearing in the specification.
   */
  def specranges: List[PreLabelRange] = Nil
  /**
   * Aggregates the labeled assertions of the specification.
   */
  def labassertions: List[PreLabAssertion] = Nil
  /**
   * Aggregates all theorems and axioms
   */
  def allPreTheorems: List[PreTheorem]
  /**
   * Aggregates all axioms
   */
  def axioms: List[PreTheorem]
  /**
   * Aggregates all theorem restatements in a data automaton refinement spec.
   * In other spec types it occurs inside a PreDeclaration.
   */
  def contracts: List[PreContractRestatement] = Nil

  /**
   * Returns the names of the assertions and axioms.
   */
  def theoremNames: List[StringAndLocation] = collectAllTheoremNames

  /**
   * Returns the toplevel mutual recursive procedure names.
   */
  def toplevelProcs: List[SymbolAndLocation] = optPresignature map (_.procdeflist map (_.symloc) ) getOrElse Nil
  /**
   * Returns the procedure names occuring in operation mappings.
   */
  def mappedProcedures: List[SymbolAndLocation] = Nil

  //Basic structural information:

  /**
   * If present, returns the presignature in this prespec.
   */
  def optPresignature: Option[PreSignature]

  /**
   * Returns the comment field in this prespec.
   */
  def speccomment:StringAndLocation
  /**
   * Returns the keyword tokens in this prespec.
   */
  def specKeywords:List[StringAndLocation] = Nil
  /**
   * Returns the names of all ASM specs in this PreSpec.
   */
  def asmNames:List[SymbolAndLocation] = Nil
  /**
   * Returns all tokens which should be treated as keywords for this prespec.
   * (Includes the keywords of any subconstructs.) 
   */
  override def keywordTokens:List[StringAndLocation] = {
    val sigKeywords = optPresignature map (_.keywordTokens)
    val theoremKeywords = allPreTheorems flatMap (_.keywordTokens)
    val declarationKeywords = declarations flatMap (_.keywordTokens)
    // The order is spec keywords, signature keywords, theorem keywords, declaration keywords. A
    // spec without a signature contributes no signature keywords.
    specKeywords ::: (sigKeywords getOrElse Nil) ::: theoremKeywords ::: declarationKeywords 
  }  
  /**
   * Returns all tokens which can occur as labels in programs.
   * (Includes the program tokens of any subconstructs.) 
   */
  override def progTokens:List[StringAndLocation] = {allPreTheorems flatMap (_.progTokens )} ++ {declarations flatMap (_.progTokens) }
  /**
   * Returns all labels in this spec for which it is unclear if they are definitions or references.
   * These are the labels occuring in the declarations, the theorems or within the assertions of the spec.
   * (See labelDefs for all label definitions, labelRefs for all label references).
   * (Includes the labels of any subconstructs.) 
   */
  override def labelTokens:List[PreLabelToken] = {
    val declLabelTokens = declarations flatMap (_.labelTokens)
    val theoremLabelTokens = allPreTheorems flatMap (_.labelTokens)
    val assertionLabelTokens = labassertions flatMap (_.labelTokens)
    // The order is declaration labels, theorem labels, then labelled assertion labels.
    declLabelTokens ::: theoremLabelTokens ::: assertionLabelTokens
  }
  /**
   * A list of all label tokens which are definitions, inferred from labelTokens.
   * (Includes the labels of any subconstructs.) 
   */ 
  lazy val labelDefs = (labelTokens filter (_.isDefinition))
  /**
   * A list of all label tokens which are references, inferred from labelTokens.
   * (Includes the labels of any subconstructs.) 
   */
  lazy val labelRefs = (labelTokens filter (_.isReference))
  /**
   * A list of all label tokens which are constructs, inferred from labelTokens.
   * (Includes the labels of any subconstructs.) 
   */
  lazy val labelConstructs = (labelTokens filter (_.isConstruct))
  /**
   *  Inferred from labassertions, specranges and labelRefs.
   *  (Includes the labels of any subconstructs.) 
   */
  def labelSpecRefs: List[(StringAndLocation, Option[SpecAndLocation])] = {
    // Every label of a labelled assertion is paired with that assertion's optional spec.
    val assertLabelSpecRefs = labassertions.flatMap(la => la.labels.map((_, la.specopt)))
    // Ranges name no spec, so each of their labels is paired with None.
    val rangeLabelSpecRefs = specranges flatMap (lr => lr.labels map ((_, None))) //skip ranges?
    val declLabelSpecRefs = labelRefs map (lr => (lr.token, None)) //does this include the goal sections of theorems?
    // The assertion labels are combined first, then the range labels, then the reference labels.
    // Only assertion labels carry a spec. For example, an assertion with labels a, b and spec S
    // yields (a, Some(S)) and (b, Some(S)).
    detunion(detunion(assertLabelSpecRefs, rangeLabelSpecRefs), declLabelSpecRefs)
  }
  /**
   * Aggregates all numerals occuring toplevel in any expression in the specification.
   */
  def toplevelNumerals: List[PreNumint] = toplevelExprs flatMap (_.getAllPreNumint)
  /**
   * Aggregates all string literals occuring toplevel in any expression in the specification.
   */
  def toplevelStrings: List[PreNumstring] = toplevelExprs flatMap (_.getAllPreNumstring)
  /**
   * Returns all comments in this prespec, including the comments of any subconstructs.
   * Comments without a location are left out.
   */
  def kivComments: List[StringAndLocation] = {
    //TODO: The comments are not in a specified order, does this matter?
    optPresignature.map(_.kivComments).getOrElse(Nil) :::
      (speccomment :: allPreTheorems.map(_.theoremComment)).filterNot(sl => sl.loc == ZeroLocation) :::
      (declarations flatMap (_.declarationComment))
  }
}

/**
 * An automaton specification before type resolution.
 */
case class PreAutomatonSpec(asmname : Symbol,
                          speclist : List[SpecAndLocation],
                          val speccomment:StringAndLocation,
                          val presignature : PreSignature,
                          cgenlist : List[PreCgen],
                          axiomlist : List[PreSeqTheorem],
                          theoremlist : List[PreTheorem],
                          val options: List[AutomatonOption],
                          statevars: List[PreAnyXov],
                          localstatevars: List[PreAnyXov],
                          ghostvars: List[PreAnyXov],
                          threadid: PreAnyXov,
                          externalLabels: (List[StringAndLocation], (PreGenDataspec, Csignature)),
                          specialActions: (PreGenDataspec, Csignature),
                          init : Expr,
                          decls : List[PreAutomatonDeclsWithAssertions],
                          optrely: Option[PreExpr],
                          override val specKeywords : List[StringAndLocation]
                           ) extends PreSpec {

  /**
   * Always Some, so toplevelProcs and kivComments include this signature's contents.
   */
  override val optPresignature: Option[PreSignature] = Some(presignature)
  override def specifications = speclist
  override def toplevelTypeDefs = presignature.tycodeflist
  /**
   * This is lazy so it can read the lazy allPreTheorems and be reused by toplevelTypes without
   * recomputation. threadid comes first, and lab invariant expressions come before theorem and
   * declaration expressions.
   */
  override lazy val toplevelExprs = threadid ::
    presignature.toplevelExprs ++ statevars ++ localstatevars ++ ghostvars ++
      (decls flatMap (_.preLabInvariants) flatMap (_.getAllPreExprs)) ++
      (allPreTheorems flatMap (_.getAllPreExprs)) ++
      (decls flatMap (_.getAllPreExprs))
  override lazy val toplevelDeclaredVariables = presignature.vardeflist map (_.toPreXov)
  override def declarations = decls flatMap (_.preAutomatonDecls)
  /**
   * Axioms precede theorems, which fixes the order of their expressions in toplevelExprs.
   */
  override lazy val allPreTheorems = axiomlist ++ theoremlist
  override def axioms: List[PreTheorem] = axiomlist
  override lazy val toplevelTypes = {
    val exprTypes = toplevelExprs flatMap (_.getAllPreTypes)
    // Only the signature and expression types are merged with detunion. Types of the special
    // actions and external labels data specs are appended after them with ":::".
    detunion(presignature.toplevelTypes,exprTypes) ::: specialActions._1.toplevelTypes :::
    externalLabels._2._1.toplevelTypes
  }
  override def toplevelOpdefs = presignature.toplevelOpdefs
  /**
   * The ranges come from the lab invariants of the declaration blocks, the same source used for
   * their expressions.
   */
  override lazy val specranges = decls flatMap (_.preLabInvariants) flatMap (_.labranges)
  /**
   * This replaces the base aggregation: labassertions is not consulted. Each external label is
   * turned into a label definition, so references to it can be matched against labelDefs.
   */
  override def labelTokens = (decls flatMap (_.labelTokens)) ::: (allPreTheorems flatMap (_.labelTokens)) :::
    (externalLabels._1 map (x => PreLabelDef(x)))
}


/**
 * A refinement between automaton specifications before type resolution.
 */
case class PreAutomatonRefinement(exportspec : SpecAndLocation,
                               importspec : SpecAndLocation,
                               speclist : List[SpecAndLocation],
                               val speccomment:StringAndLocation,
                               val presignature : PreSignature,
                               cgenlist : List[PreCgen],
                               axiomlist : List[PreSeqTheorem],
                               theoremlist : List[PreTheorem],
                               abstraction : Option[PreExpr],
                               localabstractions: List[PreLabExpr],
                               actionmapping: List[(PreExpr, List[PreExpr])],
                               override val specKeywords: List[StringAndLocation]
                                ) extends PreSpec {

  /**
   * Besides theorem labels, the labels come from the label ranges of the local abstractions.
   */
  override def labelTokens = (allPreTheorems flatMap (_.labelTokens)) ::: (localabstractions flatMap (_.labranges flatMap (_.labelTokens)))
  override val optPresignature: Option[PreSignature] = Some(presignature)
  override def specifications = exportspec :: importspec :: speclist
  override def toplevelTypeDefs = presignature.tycodeflist
  override lazy val toplevelExprs = presignature.toplevelExprs ++ (allPreTheorems flatMap (_.getAllPreExprs)) ++
    (abstraction map (List(_)) getOrElse Nil) ++ (localabstractions map (_.preexpr)) ++
      (actionmapping flatMap { case(a,b) => a :: b })
  override lazy val toplevelDeclaredVariables = presignature.vardeflist map (_.toPreXov)
  override def declarations: List[PreDeclaration] = Nil
  override lazy val allPreTheorems = axiomlist ++ theoremlist
  override def axioms: List[PreTheorem] = axiomlist
  override lazy val toplevelTypes = detunion(presignature.toplevelTypes,toplevelExprs flatMap (_.getAllPreTypes))
  override def toplevelOpdefs = presignature.toplevelOpdefs
  override def findBaseContract(baseContractName: String, specnameOpt: Option[String],
    extratheorems: List[Theorem], baseContractNameLocOpt: Option[Location]): Theorem =
    // The search covers axioms plus theorems of this spec and the specs in speclist only.
    // exportspec and importspec are not passed.
    findBaseContract(baseContractName, specnameOpt, allPreTheorems, extratheorems,
      speclist map (_.spec), baseContractNameLocOpt)

  /**
   * The ranges come only from the local abstractions, matching the range labels used in
   * labelTokens.
   */
  override lazy val specranges = localabstractions flatMap (_.labranges)
}

/**
 * Proofs about an automaton specification, consisting only of theorems.
 */
case class PreAutomatonProofs(basespec : SpecAndLocation,
                           override val allPreTheorems : List[PreTheorem]
                            ) extends PreSpec {

  /**
   * With no signature, toplevelProcs and kivComments contribute nothing from a signature, and
   * keywordTokens adds no signature keywords.
   */
  override val optPresignature: Option[PreSignature] = None
  override def specifications = List(basespec)
  override def toplevelTypeDefs: List[PreSigTyCo] = Nil
  override def toplevelExprs = allPreTheorems flatMap (_.getAllPreExprs)
  override def toplevelDeclaredVariables: List[PreXov] = Nil
  override def declarations: List[PreDeclaration] = Nil
  override def axioms: List[PreTheorem] = Nil
  override def toplevelTypes = toplevelExprs flatMap (_.getAllPreTypes)
  override def toplevelOpdefs: List[PreSigOp] = Nil
  /**
   * This uses a ZeroLocation placeholder, which kivComments filters out, so no comment from this
   * spec is reported.
   */
  override def speccomment = new StringAndLocation("", ZeroLocation)
  /**
   * A proofs spec declares no symbols of its own, so its signature is the empty one.
   */
  def csignature = Csignature.empty_csignature
}

/**
 * An enriched specification before type resolution.
 */
case class PreEnrichedSpec(speclist : List[SpecAndLocation],
                        val speccomment:StringAndLocation,
                        val presignature : PreSignature,
                        cgenlist : List[PreCgen],
                        axiomlist : List[PreSeqTheorem],
                        theoremlist : List[PreTheorem],
                        decls : List[PreAnydeclaration],
                        override val labassertions:List[PreLabAssertion],
                        override val specKeywords:List[StringAndLocation]) extends PreSpec {

  override val optPresignature: Option[PreSignature] = Some(presignature)
  /**
   * Specs named by labelled assertions are listed after the required specs.
   */
  override def specifications = speclist ++ (labassertions flatMap (_.specopt))
  override def toplevelTypeDefs = presignature.tycodeflist
  override lazy val toplevelExprs = presignature.toplevelExprs ++ (allPreTheorems flatMap (_.getAllPreExprs)) ++
    (decls flatMap (_.getAllPreExprs)) ++ (labassertions flatMap (_.getAllPreExprs))
  override lazy val toplevelDeclaredVariables = presignature.vardeflist map (_.toPreXov)
  override def declarations: List[PreDeclaration] = decls
  override lazy val allPreTheorems = axiomlist ++ theoremlist
  override def axioms: List[PreTheorem] = axiomlist
  override lazy val toplevelTypes = detunion(presignature.toplevelTypes,toplevelExprs flatMap (_.getAllPreTypes))
  override def toplevelOpdefs = presignature.toplevelOpdefs
  /**
   * The assertions and ranges are derived from labassertions, so they stay consistent with it.
   */
  override lazy val specassertions = labassertions flatMap (_.asserts)
  override lazy val specranges = labassertions flatMap (_.labranges)
  override def findBaseContract(baseContractName: String, specnameOpt: Option[String],
    extratheorems: List[Theorem], baseContractNameLocOpt: Option[Location]): Theorem =
    findBaseContract(baseContractName, specnameOpt, allPreTheorems, extratheorems,
      speclist map (_.spec), baseContractNameLocOpt)


}

/**
 * A generic (parameterized) specification before type resolution.
 */
case class PreGenericSpec(val speccomment:StringAndLocation,
                       paramspec : SpecAndLocation,
                       usedspeclist : List[SpecAndLocation],
                       val presignature : PreSignature,
                       cgenlist : List[PreCgen],
                       axiomlist : List[PreSeqTheorem],
                       theoremlist : List[PreTheorem],
                       decllist : List[PreAnydeclaration],
                       override val labassertions:List[PreLabAssertion],
                       override val specKeywords:List[StringAndLocation]
                        )
  extends PreSpec {

  override val optPresignature: Option[PreSignature] = Some(presignature)
  /**
   * The parameter spec comes first, then the used specs, then the specs named by labelled
   * assertions.
   */
  override def specifications = paramspec :: (usedspeclist ::: (labassertions flatMap (_.specopt)))
  override def toplevelTypeDefs = presignature.tycodeflist
  override lazy val toplevelExprs = presignature.toplevelExprs ++ (allPreTheorems flatMap (_.getAllPreExprs)) ++
    (decllist flatMap (_.getAllPreExprs)) ++ (labassertions flatMap (_.getAllPreExprs))
  override lazy val toplevelDeclaredVariables = presignature.vardeflist map (_.toPreXov)
  override def declarations: List[PreDeclaration] = decllist
  override lazy val allPreTheorems = axiomlist ++ theoremlist
  override def axioms: List[PreTheorem] = axiomlist
  override lazy val toplevelTypes = detunion(presignature.toplevelTypes,toplevelExprs flatMap (_.getAllPreTypes))
  override def toplevelOpdefs = presignature.toplevelOpdefs
  override lazy val specassertions = labassertions flatMap (_.asserts)
  override lazy val specranges = labassertions flatMap (_.labranges)
  override def findBaseContract(baseContractName: String, specnameOpt: Option[String],
                                extratheorems: List[Theorem], baseContractNameLocOpt: Option[Location]): Theorem =
    // Precedence matters here: "::" binds tighter than the alphanumeric "map", so the parameter
    // spec and all used specs are mapped, not just usedspeclist.
    findBaseContract(baseContractName, specnameOpt, allPreTheorems, extratheorems,
      paramspec :: usedspeclist map (_.spec), baseContractNameLocOpt)


}

/**
 * ActualizedSpec, for specification of the form funcspec req ren where req, ren.
 * @param spec the parameter specification
 * @param speclist the actual specifications, may be empty
 */
case class PreActualizedSpec(spec : SpecAndLocation,
                          speclist : List[SpecAndLocation],
                          val speccomment:StringAndLocation,
                          presymrenlist : List[PreSymren],
                          override val specKeywords:List[StringAndLocation]
                           ) extends PreSpec {
  /**
   * Without a signature, keywordTokens and toplevelProcs get nothing from one, so symbols appear
   * only through the renamings.
   */
  override val optPresignature: Option[PreSignature] = None
  override def specifications = spec :: speclist
  override def toplevelTypeDefs: List[PreSigTyCo] = Nil
  /**
   * Variable renamings contribute both the old and new variable. Operation renamings contribute
   * only the old operation. Sort renamings are collected in toplevelTypes instead.
   */
  override lazy val toplevelExprs: List[PreExpr] = presymrenlist flatMap {
    case Prevarren(oldvar, newvar, _) => List(oldvar,newvar)
    case Preopren(oldop, newop, _, _) => List(oldop)
    case Preextvarren(oldvar, newvars, _) => (oldvar :: newvars)
    case Preextopren(oldop, newops, _) => List(oldop)
    case _ => Nil
  }
  override def toplevelDeclaredVariables: List[PreXov] = Nil
  override def declarations: List[PreDeclaration] = Nil
  override def allPreTheorems: List[PreTheorem] = Nil
  override def axioms: List[PreTheorem] = Nil
  override lazy val mappedProcedures = presymrenlist flatMap {
    // Each procedure renaming yields two entries, the original and the new name, each with its own
    // location.
    case Preprocren(proc,locorig,newsym,locrenamed,_) =>
      List(SymbolAndLocation(proc.procsym,locorig),SymbolAndLocation(newsym,locrenamed))
    case _ => Nil
  }
  /**
   * Only the polymorphic sort and the new type are collected. The old presort is not included.
   */
  override lazy val toplevelTypes = presymrenlist flatMap {
    case Presortren(oldpresort,prepolysort,newpretype,_) => List(prepolysort,newpretype)
    case _ => Nil
  }

}

/**
 * InstantiatedSpec, for specification of the form inst fs req map, that is
 * instantiating a parameterized spec.
 * @param paramspeclist the list of parameter specifications
 * @param instspec the instantiated spec
 */
case class PreInstantiatedSpec(paramspeclist : List[SpecAndLocation],
                            instspec: SpecAndLocation,
                            actualspeclist : List[SpecAndLocation],
                            val speccomment:StringAndLocation,
                            premapping : PreMapping,
                            override val specKeywords:List[StringAndLocation]
                             ) extends PreSpec {
  override val optPresignature: Option[PreSignature] = None
  def obj = instspec.spec
  /**
   * The order is parameter specs, then the instantiated spec, then the actual specs.
   */
  override def specifications = paramspeclist ++ (instspec :: actualspeclist)
  override def toplevelTypeDefs: List[PreSigTyCo] = Nil
  override lazy val toplevelExprs: List[PreExpr] =
    (premapping.presymrenlist flatMap {
      case Prevarren(oldvar, newvar, _) => List(oldvar,newvar)
      case Preopren(oldop, newop, _, _) => List(oldop)
      case Preextvarren(oldvar, newvars, _) => (oldvar :: newvars)
      case Preextopren(oldop, newops, _) => List(oldop)
      case _ => Nil
    }) ++
    (premapping.presymmaplist flatMap {
      // A variable map contributes the mapped variable followed by its target variables.
      case Prevarmap(v,vars,_) => (v :: vars)
      case _ => Nil
    })
  override def toplevelDeclaredVariables: List[PreXov] = Nil
  override def declarations: List[PreDeclaration] = Nil
  override def allPreTheorems: List[PreTheorem] = Nil
  override def axioms: List[PreTheorem] = Nil
  override lazy val mappedProcedures = premapping.presymrenlist flatMap {
    case Preprocren(proc,locorig,newsym,locrenamed,_) =>
      List(SymbolAndLocation(proc.procsym,locorig),SymbolAndLocation(newsym,locrenamed))
    case _ => Nil
  }
  /**
   * An op or op/var/proc map contributes zero or one type, depending on whether a type was given.
   */
  override lazy val toplevelTypes = premapping.presymmaplist flatMap {
    case Presortmap(prepolysort,_,presorts,_,_,_) => (prepolysort :: presorts)
    case Preopmap(_,_,optionalpretype,_,_) => optionalpretype.toList
    case opvarprocmap: Preopvarprocmap => opvarprocmap.optionalpretype.toList
    case _ => Nil
  }
}

/**
 * AsmSpec, for specification of the form asm req... def... decl... inv...
 * @param speclist the required specs
 * @param initpred the init condition
 * @param finalpred the final condition
 */
case class PreASMspec(asmprocsym : Symbol,
                   speclist : List[SpecAndLocation],
                   val speccomment:StringAndLocation,
                   val presignature : PreSignature,
                   inputvarlist : List[Xov],
                   statevarlist : List[Xov],
                   initpred : Expr,
                   finalpred : Expr,
                   asmrulesym : Symbol,
                   predecllist : List[Anydeclaration],
                   override val labassertions : List[PreLabAssertion]
                    ) extends PreSpec {

  override val optPresignature: Option[PreSignature] = Some(presignature)
  override def specifications = speclist ++ (labassertions flatMap (_.specopt))
  override def toplevelTypeDefs = presignature.tycodeflist
  override lazy val toplevelExprs = presignature.toplevelExprs
  override lazy val toplevelDeclaredVariables = presignature.vardeflist map (_.toPreXov)
  override def declarations: List[PreDeclaration] = Nil
  override def allPreTheorems: List[PreTheorem] = Nil
  override def axioms: List[PreTheorem] = Nil
  override lazy val specassertions = labassertions flatMap (_.asserts)
  override lazy val specranges = labassertions flatMap (_.labranges)
}

/**
 * RuleSpec, for specification of the form: spec axioms rules
 * @param speclist the required specs
 * @param theoremlist the derived rules
 */
case class PreRuleSpec(speccomment:StringAndLocation,
                  speclist : List[SpecAndLocation],
                    val presignature : PreSignature,
                    theoremlist : List[PreSeqTheorem]
                     ) extends PreSpec {

  override val optPresignature: Option[PreSignature] = Some(presignature)
  override def specifications = speclist
  override def toplevelTypeDefs = presignature.tycodeflist
  override lazy val toplevelExprs = presignature.toplevelExprs
  override lazy val toplevelDeclaredVariables = presignature.vardeflist map (_.toPreXov)
  override def declarations: List[PreDeclaration] = Nil
  override def allPreTheorems: List[PreTheorem] = theoremlist
  override def axioms: List[PreTheorem] = Nil
}

/**
 * An unexpanded DataASM specification, to be read from a file.
 */
case class PreDataASMSpec(asmname : SymbolAndLocation,
                       speclist : List[SpecAndLocation],
                       val speccomment : StringAndLocation,
                       val presignature : PreSignature,
                       axiomlist : List[PreSeqTheorem],
                       submachinelist : List[SymbolAndLocation],
                       theoremlist : List[PreTheorem],
                       options: List[PreDataASMOption],
                       statevars : List[PreAnyXov],
                       localstatevars : List[PreAnyXov],
                       ghoststatevars : List[PreAnyXov],
                       threadid : Option[PreAnyXov],
                       dataasmtype : PreDataASMType,
                       crashspec : PreCrashSpecification,
                       declsWA : List[PreASMDeclsWithAssertions],
                       override val specKeywords:List[StringAndLocation]
                        ) extends PreSpec {

  override val optPresignature: Option[PreSignature] = Some(presignature)

  override def specifications = speclist ++ (labassertions flatMap (_.specopt))
  override def toplevelTypeDefs = presignature.tycodeflist
  /**
   * threadid is an Option here, so it adds zero or one expression.
   */
  override lazy val toplevelExprs = presignature.toplevelExprs ++ statevars ++ localstatevars ++ ghoststatevars ++ threadid ++ dataasmtype.getAllPreExprs ++
    crashspec.getAllPreExprs ++ (allPreTheorems flatMap (_.getAllPreExprs)) ++ (declsWA flatMap (_.getAllPreExprs))
  override lazy val toplevelDeclaredVariables = presignature.vardeflist map (_.toPreXov)
  override lazy val declarations = declsWA flatMap (_.preASMDecls)
  /**
   * This is a strict val built from declsWA, while the members that read it (toplevelExprs,
   * specassertions, specranges) are lazy or defs. So assertions written inside declaration blocks
   * are what specifications, specassertions and specranges see.
   */
  override val labassertions = declsWA flatMap (_.preLabAssertions)
  override lazy val allPreTheorems = axiomlist ++ theoremlist
  override def axioms: List[PreTheorem] = axiomlist
  override lazy val toplevelTypes = {
    val exprTypes = toplevelExprs flatMap (_.getAllPreTypes)
    // only return types that were written down in the spec
    val declReturnTypes = declsWA flatMap (_.preASMDecls) map (_.optionalreturntype) filter (pt => pt.pretyapp && pt.pretyco.pretycoloc != ZeroLocation)
    // The result order is signature types, then expression types, then written declaration return
    // types.
    detunion(presignature.toplevelTypes, detunion(exprTypes, declReturnTypes))
  }
  override def toplevelOpdefs = presignature.toplevelOpdefs
  override lazy val specassertions = labassertions flatMap (_.asserts)
  override lazy val specranges = labassertions flatMap (_.labranges)
  override def findBaseContract(baseContractName: String, specnameOpt: Option[String],
                                extratheorems: List[Theorem], baseContractNameLocOpt: Option[Location]): Theorem =
    findBaseContract(baseContractName, specnameOpt, allPreTheorems, extratheorems,
      speclist map (_.spec), baseContractNameLocOpt)
  /**
   * This extends the base keywords (spec, signature, theorems, declarations) with those of the
   * DataASM type, the crash spec, the options and the declaration blocks.
   */
  override def keywordTokens = super.keywordTokens ::: dataasmtype.keywordTokens ::: crashspec.keywordTokens :::((options flatMap (_.keywordTokens)) ::: declsWA.flatMap(_.keywordTokens))
  override lazy val asmNames = asmname :: submachinelist ::: dataasmtype.asmNames
}

/**
 * A reduced DataASM specification before type resolution.
 */
case class PreReducedDataASMSpec(asmname : SymbolAndLocation,
                       speclist : List[SpecAndLocation],
                       presignature : PreSignature,
                       dataasmtype : PreDataASMType,
                       options : List[PreDataASMReductionOption],
                       override val contracts : List[PreContractRestatement],
                       override val labassertions : List[PreLabAssertion],
                       override val specKeywords : List[StringAndLocation]
                        ) extends PreSpec {

  override val optPresignature: Option[PreSignature] = Some(presignature)
  override def specifications = speclist ++ (labassertions flatMap (_.specopt))
  override def toplevelTypeDefs = presignature.tycodeflist
  override lazy val toplevelExprs = presignature.toplevelExprs ++ dataasmtype.getAllPreExprs ++
    (contracts flatMap (_.getAllPreExprs)) ++ (labassertions flatMap (_.getAllPreExprs))
  /**
   * Unlike most other specs, signature and expression types are concatenated with "++" rather than
   * merged with detunion.
   */
  override lazy val toplevelTypes = presignature.toplevelTypes ++ (toplevelExprs flatMap (_.getAllPreTypes))
  override def toplevelDeclaredVariables = presignature.vardeflist map (_.toPreXov)
  override def allPreTheorems: List[PreTheorem] = Nil
  override def axioms: List[PreTheorem] = Nil
  override def declarations: List[PreDeclaration] = Nil
  override lazy val specassertions = labassertions flatMap (_.asserts)
  override lazy val specranges = labassertions flatMap (_.labranges)
  /**
   * declarations and allPreTheorems are empty here, so super adds only spec and signature keywords
   * before the DataASM type, contract and option keywords.
   */
  override def keywordTokens = super.keywordTokens ::: dataasmtype.keywordTokens :::
    (contracts flatMap (_.keywordTokens)) ::: (options flatMap (_.keywordTokens))
  override lazy val asmNames = asmname :: dataasmtype.asmNames
  override def speccomment = new StringAndLocation("", ZeroLocation)
}

/**
 * An unexpanded DataASM reduction specification, to be read from a file.
 */
case class PreDataASMReductionSpec(speclist : List[SpecAndLocation],
                       val presignature : PreSignature,
                       inlinecalls : List[PreProc],
                       reductionlist : List[Reduction],
                       options: List[PreDataASMAtomsOption],
                       override val labassertions : List[PreLabAssertion],
                       override val specKeywords:List[StringAndLocation]
                        ) extends PreSpec {

  override val optPresignature: Option[PreSignature] = Some(presignature)
  override def specifications = speclist ++ (labassertions flatMap (_.specopt))
  override def toplevelTypeDefs = presignature.tycodeflist
  override lazy val toplevelExprs = presignature.toplevelExprs ++ (labassertions flatMap (_.getAllPreExprs))
  /**
   * Signature and expression types are concatenated with "++", not merged with detunion.
   */
  override lazy val toplevelTypes = presignature.toplevelTypes ++ (toplevelExprs flatMap (_.getAllPreTypes))
  override lazy val toplevelDeclaredVariables = presignature.vardeflist map (_.toPreXov)
  override def declarations: List[PreDeclaration] = Nil
  override def allPreTheorems: List[PreTheorem] = Nil
  override def axioms: List[PreTheorem] = Nil
  override lazy val specassertions = labassertions flatMap (_.asserts)
  override lazy val specranges = labassertions flatMap (_.labranges)
  /**
   * This is lazy, so it is computed once. super contributes only spec and signature keywords,
   * because declarations and theorems are empty.
   */
  override lazy val keywordTokens = super.keywordTokens ::: ((options flatMap (_.keywordTokens)))
  override def speccomment = new StringAndLocation("", ZeroLocation)
}

/**
 * A DataASM specification obtained by renaming the machines of another one.
 */
case class PreDataASMRenamingSpec(originalSpec: SpecAndLocation,
                                  renaming : List[PreDataASMRenaming],
                       override val specKeywords:List[StringAndLocation]
                        ) extends PreSpec {
  override val optPresignature: Option[PreSignature] = None
  override lazy val specifications = List(originalSpec)

  override lazy val toplevelExprs = renaming flatMap (_.getAllPreExprs)
  override def toplevelTypeDefs: List[PreSigTyCo] = Nil
  override def toplevelDeclaredVariables: List[PreXov] = Nil
  override def declarations: List[PreDeclaration] = Nil
  override def allPreTheorems: List[PreTheorem] = Nil
  override def axioms: List[PreTheorem] = Nil
  override def speccomment = new StringAndLocation("", ZeroLocation)
  /**
   * With no signature, theorems or declarations, super yields only specKeywords. The renaming
   * keywords follow.
   */
  override lazy val keywordTokens =
    super.keywordTokens ::: (renaming flatMap (_.keywordTokens))
  /**
   * Each renaming adds its old name and then its new name, so n renamings give 2n names.
   */
  override lazy val asmNames = renaming flatMap (ren => List(ren.oldName, ren.newName))
}

/**
 * An unexpanded DataASM refinement specification, to be read from a file.
 */
case class PreDataASMRefinementSpec(exportspec : SpecAndLocation,
                       importspec : SpecAndLocation,
                       usedspeclist : List[SpecAndLocation],
                       comment : StringAndLocation,
                       presignature : PreSignature,
                       procmappings : List[ProcOrProgMapping],
                       abs : (Expr,PreExpr),
                       internalequivalence : Option[(Expr,PreExpr)],
                       recoveryrestriction : Option[(Expr,PreExpr)],
                       theoremlist : List[PreTheorem],
                       override val labassertions : List[PreLabAssertion],
                       override val specKeywords:List[StringAndLocation]
                        ) extends PreSpec {

  override val optPresignature: Option[PreSignature] = Some(presignature)
  /**
   * "++" binds tighter than "::", so the order is export spec, import spec, used specs, then the
   * specs named by labelled assertions.
   */
  override def specifications = exportspec :: importspec :: usedspeclist ++ (labassertions flatMap (_.specopt))
  override def toplevelTypeDefs = presignature.tycodeflist
  /**
   * Only the PreExpr half of each (Expr, PreExpr) pair is collected. The Expr half is already
   * built. The abstraction always adds one expression, and each optional part adds zero or one.
   */
  override lazy val toplevelExprs = presignature.toplevelExprs ++ List(abs._2) ++ internalequivalence.map(_._2).toList ++ recoveryrestriction.map(_._2).toList ++ (theoremlist flatMap (_.getAllPreExprs)) ++ (labassertions flatMap (_.getAllPreExprs))
  /**
   * Signature and expression types are concatenated with "++", not merged with detunion.
   */
  override lazy val toplevelTypes = presignature.toplevelTypes ++ (toplevelExprs flatMap (_.getAllPreTypes))
  override lazy val toplevelDeclaredVariables = presignature.vardeflist map (_.toPreXov)
  override def declarations: List[PreDeclaration] = Nil
  override def allPreTheorems = theoremlist
  override def axioms: List[PreTheorem] = Nil
  override lazy val specassertions = labassertions flatMap (_.asserts)
  override lazy val specranges = labassertions flatMap (_.labranges)
  override def findBaseContract(baseContractName: String, specnameOpt: Option[String],
                                extratheorems: List[Theorem], baseContractNameLocOpt: Option[Location]): Theorem =
    // theoremlist is passed directly. Here it equals allPreTheorems, since this spec has no
    // axioms. Export, import and used specs are all searched.
    findBaseContract(baseContractName, specnameOpt, theoremlist, extratheorems,
      (exportspec :: importspec :: usedspeclist) map (_.spec), baseContractNameLocOpt)
  override def speccomment = comment
}
