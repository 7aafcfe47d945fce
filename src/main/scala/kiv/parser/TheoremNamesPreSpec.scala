/*
 * Gathers the theorem names a spec mentions, each with its source location, into one list.
 * collectAllTheoremNames joins names from pre-theorems (own name, lemma variant names and, for
 * contract theorems, the theorem to strengthen), declaration names, contract names, and proof
 * names found inside assertions. Assertions come from two places: the spec's own assertions, and
 * annotations inside the programs of declarations. The private helpers walk from declaration to
 * program annotations, then to assertions, then to proof scopes.
 */
package kiv.parser

/**
 * Provides collection of all theorem names.
 */
trait TheoremNamesPreSpec { this: PreSpec =>
  protected def collectAllTheoremNames = {
    val namesFromTheorems = allPreTheorems.flatMap(theorem => {
      val theoremName = theorem.theoremname
      val variantNames = theorem.prelemmavariants.map(variant => variant.variantName)
      val contractNames = theorem match {
        case contractTheorem: PreContractTheorem => List(contractTheorem.theoremtostrengthen)
        case _ => Nil
      }
      // This parses as theoremName :: (variantNames ++ contractNames), so the theorem's own name
      // comes first in each group.
      theoremName :: variantNames ++ contractNames
    })
    val declarationNames = declarations.map(decl => decl.declname)
    val annotationTheoremNames = getAllTheoremNamesFromDecls(declarations)
    val specassertionTheoremNames = getAllTheoremNamesFromAssertions(specassertions)
    val contractTheoremNames = contracts.map(_.declname)
    // Duplicates are kept as they occur; the list is ordered by source group and not deduplicated.
    namesFromTheorems ++ declarationNames ++ annotationTheoremNames ++ specassertionTheoremNames ++ contractTheoremNames
  }

  private def getAllTheoremNamesFromDecls(decls: List[PreDeclaration]): List[StringAndLocation] =
    decls.flatMap(getAllTheoremNamesFromDecl)

  private def getAllTheoremNamesFromDecl(decl: PreDeclaration): List[StringAndLocation] = {
    val assertions = getAllAssertionsFromDecl(decl)
    getAllTheoremNamesFromAssertions(assertions)
  }

  private def getAllAssertionsFromDecl(decl: PreDeclaration): List[PreAssertion] =
    getAllAnnotationsFromDecl(decl).flatMap(_.assertions.assertionlist)

  private def getAllAnnotationsFromDecl(decl: PreDeclaration): List[PreAnnotated] = decl match {
    case preASM: PreASMDeclaration => preASM.preprog.getAllPreAnnotations
    case preAutomaton: PreAutomatonDeclaration => preAutomaton.preprog.getAllPreAnnotations
    // Regular and extension declarations may lack a procedure declaration, and the null guard
    // sends those to the empty case.
    case preRegular: PreRegularDeclaration if preRegular.preprocdecl != null => preRegular.preprocdecl.preprog.getAllPreAnnotations
    case preExtension: PreExtDeclaration if preExtension.preprocdecl != null => preExtension.preprocdecl.preprog.getAllPreAnnotations
    case _ => Nil
  }

  private def getAllTheoremNamesFromAssertions(assertions: List[PreAssertion]): List[StringAndLocation] = {
    assertions.flatMap({
      // Takes proof names from the scope, then recursively from the optional follow-up assertion,
      // and appends the contract name last.
      case PreApplyContractassert(scope, _, _, contractname, _, followup, _) =>
        getAllTheoremNamesFromAssertionScope(scope) ++
          getAllTheoremNamesFromAssertions(followup.toList) :+
          contractname
      case PreCallassert(scope, _)           => getAllTheoremNamesFromAssertionScope(scope)
      case PreSkipCallassert(scope, _)       => getAllTheoremNamesFromAssertionScope(scope)
      case PreWfassert(scope, _, _)          => getAllTheoremNamesFromAssertionScope(scope)
      case PreStructassert(scope, _, _)      => getAllTheoremNamesFromAssertionScope(scope)
      case PreInvassert(scope, _, _, _, _)   => getAllTheoremNamesFromAssertionScope(scope)
      case PreCutassert(scope, _, _)         => getAllTheoremNamesFromAssertionScope(scope)
      // Other assertion kinds contribute no theorem names.
      case _ => Nil
    })
  }

  /**
   * Only proof scopes name theorems, and their proof list is returned unchanged.
   */
  private def getAllTheoremNamesFromAssertionScope(scope: PreAssertionScope): List[StringAndLocation] = scope match {
    case PreProofScope(_, proofs) => proofs
    case _ => Nil
  }
}
