package kiv.parser

import scala.language.postfixOps

abstract class PreDataASMType(
  ) extends ExtractPreExprs with ExtractTokens {
  val namedInvariants: List[NamedPreExpr]
  val rely: PreExpr
  
  //The default values of the following attributes indicate that the type is 
  //used for representing a non-ASM-datatype.
  val asmNames: List[SymbolAndLocation] = List[SymbolAndLocation]()
  /**
   * Both flags stay false for non-ASM types; each subclass sets exactly one of them.
   */
  val isSequential: Boolean = false
  val isConcurrent: Boolean = false

  /**
   * Keeps the declaration order of the named invariants.
   */
  def invariants = namedInvariants map (_.expr)
  /**
   * Returns None when no invariant has this name; with duplicate names the first one declared
   * wins.
   */
  def invariant(name: String) = ((namedInvariants find 
                                  (p => p.name.str == name)) map (_.expr))
  def invariantExists(name: String) = (namedInvariants exists (p => p.name.str == name))

  /**
   * Data ASM types contribute no program or label tokens, only keyword tokens.
   */
  override val progTokens = List[StringAndLocation]()
  override val labelTokens = List[PreLabelToken]()
}

case class PreSequentialDataASM(
  namedInvariants: List[NamedPreExpr],
  rely: PreExpr,
  toplevelKeywords: List[StringAndLocation]
  ) extends PreDataASMType {
  override val isSequential: Boolean = true

  override val keywordTokens = toplevelKeywords
  
  /**
   * A sequential ASM carries only the rely and the invariants, with rely first.
   */
  override def getAllPreExprs = List(rely) ::: invariants
}

case class PreConcurrentDataASM(
  isFinal: Boolean,
  namedInvariants: List[NamedPreExpr],
  rely: PreExpr,
  idle: Option[PreExpr],
  terminationCriterion: PreTerminationCriterion,
  atomicguards: List[PreExpr],
  ownershipfields: List[PreOwnershipField],
  ownershiphierarchy: List[PreExprOwnedBy],
  asmownershiphierarchy: List[PreASMOwnedBy],
  invariantexpressions: List[PreExpr],
  toplevelKeywords: List[StringAndLocation]
  ) extends PreDataASMType {
  override val isConcurrent: Boolean = true

  //For the location of the data_asm_type, it is sufficient to return the token locations
  //of the toplevel keywords, as there must be at least one.
  //This is a small simplification: parts of the terminationCriterion may be omitted,
  //however, we assume that the toplevel keywords always appear.
  override val keywordTokens = toplevelKeywords ::: 
  	(terminationCriterion :: ownershipfields ::: ownershiphierarchy ::: 
  	asmownershiphierarchy) . flatMap (_ . keywordTokens)
  
  /**
   * Names of the exclusively owned ASMs, one per asm-owned-by entry and in that order; jointly
   * owned expressions add no name here.
   */
  override val asmNames = asmownershiphierarchy map (_ . ownee)

  /**
   * Order is rely, invariants, the idle predicate if given, atomic guards, invariant expressions,
   * then the nested expressions of the termination criterion and ownership entries in declaration
   * order.
   */
  override def getAllPreExprs = List(rely) ::: invariants ::: 
  	idle . toList ::: atomicguards ::: invariantexpressions :::
  	(terminationCriterion :: ownershipfields ::: ownershiphierarchy ::: 
  	asmownershiphierarchy) . flatMap (_ getAllPreExprs)  
}

//A crash specification is either empty or of the form:
//crash_spec ::= crash (pred);
//		   (crash domain (pred);)?
//		   (with crash neutrality;)? 
//		   (synced (pred);)?
//      (reexec (pred);)?
//      introducing synced;?
//Here, crash domain, with crash neutrality, synced, and reexec are optional.
case class PreCrashSpecification(
  crashpred: Option[PreExpr],
  crashdomain: Option[PreExpr], 
  withcrashneutrality: Boolean,
  syncedpred: Option[PreExpr],
  reexecrestriction: Option[PreExpr],
  introducingsynced: Boolean,
  keywordTokens: List[StringAndLocation]
  ) extends ExtractPreExprs with ExtractTokens {
  override val progTokens = List[StringAndLocation]()
  override val labelTokens = List[PreLabelToken]()

  /**
   * The two boolean flags carry no expressions, so an empty crash specification yields an empty
   * list.
   */
  val getAllPreExprs =
    crashpred . toList ::: crashdomain . toList ::: 
    syncedpred . toList ::: reexecrestriction . toList
}

//Either one of the following cases, or PreNoTerminationCriterion. 
// - (locked <label>)? with deadlock freedom <expression>;
//   The first part (locked <label>) is optional; if not provided
//   then it defaults to 'locked idle'
// - finitely many with lock freedom <expression>;
sealed abstract class PreTerminationCriterion 
  extends ExtractPreExprs with ExtractTokens {
  override val progTokens = List[StringAndLocation]()
  override val labelTokens = List[PreLabelToken]()
}
/**
 * With no criterion there are no keywords, so it adds nothing to the enclosing ASM's keyword
 * tokens.
 */
case object PreNoTerminationCriterion extends PreTerminationCriterion {
  val keywordTokens = List[StringAndLocation]()
  val getAllPreExprs = List[PreExpr]()
}
case class PreDeadlockFreedom(
  deadlockFreedomPred: PreExpr,
  keywordTokens: List[StringAndLocation]
  ) extends PreTerminationCriterion {
  val getAllPreExprs = List(deadlockFreedomPred)
}
case class PreLockFreedom(
  lockFreedomPred: PreExpr,
  keywordTokens: List[StringAndLocation]
  ) extends PreTerminationCriterion {
  val getAllPreExprs = List(lockFreedomPred)
}

//A predicate determining whether a thread is allowed to own
//resources. 
//It is of the form (pred <pre_op>)? or it is empty. In the latter
//case, the predicate defaults to a built-in one. For the former, 
//the passed pre_op gets converted to a predicate. The third case is used
//internally.
sealed abstract class OwnershipPredicate 
  extends ExtractPreExprs with ExtractTokens {
  override val progTokens = List[StringAndLocation]()
  override val labelTokens = List[PreLabelToken]()
  /**
   * No ownership predicate variant contributes keyword tokens.
   */
  override val keywordTokens = List[StringAndLocation]()
}
case object NoOwnershipPredicate extends OwnershipPredicate {
  val getAllPreExprs = List[PreExpr]()
}
case class GivenOwnershipPredicate(predicate: PreOp) 
     extends OwnershipPredicate {
  /**
   * The explicit type keeps this a list of PreExpr rather than a list of PreOp.
   */
  val getAllPreExprs: List[PreExpr] = List(predicate)
}
case class GeneratedOwnershipPredicate(sym: Symbol) 
     extends OwnershipPredicate {
  /**
   * A generated predicate is held as a symbol, not as an expression, so it contributes none.
   */
  val getAllPreExprs = List[PreExpr]()
}

//of the form <prexpr> owned by <prexpr> (<ownershippredicate>)?;
//Used for concurrent data asms to specify jointly owned resources.
case class PreExprOwnedBy(ownee: PreExpr, owner: PreExpr,
  predicate: OwnershipPredicate, 
  keywordTokens: List[StringAndLocation]) 
extends ExtractPreExprs with ExtractTokens { 
  override val progTokens = List[StringAndLocation]()
  override val labelTokens = List[PreLabelToken]()
  val getAllPreExprs =
    ownee :: owner :: predicate . getAllPreExprs
}

//of the form <name> owned by <prexpr> (<ownershippredicate>)?;
//Used for concurrent data asms to specify exclusively owned resources.
case class PreASMOwnedBy(ownee: SymbolAndLocation, owner: PreExpr,
  predicate: OwnershipPredicate, 
  keywordTokens: List[StringAndLocation]) 
extends ExtractPreExprs with ExtractTokens {
  override val progTokens = List[StringAndLocation]()
  override val labelTokens = List[PreLabelToken]()
  /**
   * The ownee is a plain symbol rather than a PreExpr, so only the owner and predicate expressions
   * are returned.
   */
  val getAllPreExprs = owner :: predicate . getAllPreExprs
}

//of the form: ownership (<ownershippred>)? fields <symbol-list>;
//Used for concurrent data asms to make fields thread-local.
case class PreOwnershipField(
  field: PreExpr,
  predicate: OwnershipPredicate,
  keywordTokens: List[StringAndLocation])
extends ExtractPreExprs with ExtractTokens {
  override val progTokens = List[StringAndLocation]()
  override val labelTokens = List[PreLabelToken]()
  val getAllPreExprs = field :: predicate . getAllPreExprs
}
