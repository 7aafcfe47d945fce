/*
 * Holds parsed theorem declarations before they become theorems: sequent theorems, which carry a
 * parsed sequent and lemma-variant requests, and contract theorems, which strengthen the
 * precondition or postcondition of another named theorem. PreTheorems first orders the list so
 * that a contract without a spec name comes after the theorem it strengthens. It then converts the
 * list in that order, adding each finished theorem to the extra theorems that later contract
 * conversions can look up. Sequent theorems convert directly, while contract theorems go through
 * GenerateContractTheorems. Lemma variants are produced separately, and only from sequent
 * theorems.
 */
package kiv.parser

import kiv.proof.Seq
import kiv.spec.{ContractTheorem, Theorem}
import kiv.expr.Expr
import kiv.lemmabase._
import kiv.util.Typeerror

import scala.annotation.tailrec



object PreTheorems {
  /**
   * The match is exhaustive because PreTheorem is sealed and has exactly these two subclasses.
   */
  private def preTheoremToTheorem(theorem: PreTheorem, extraTheorems: List[Theorem], contractFinding: FindBaseContracts): Theorem = theorem match {
    case theorem: PreSeqTheorem => theorem.toTheorem
    case theorem: PreContractTheorem =>
      GenerateContractTheorems.generateTheoremFromContract(theorem.toContractTheorem, Some(theorem), extraTheorems, contractFinding)
  }

  def generateAllLemmaVariants(theorems: List[PreTheorem]): List[Theorem] = theorems.flatMap(_.generateLemmaVariants)

  /**
   * Both result lists keep the relative input order, because the helper appends each element at
   * the end.
   */
  def splitPreTheoremTypes(theorems: List[PreTheorem]) : (List[PreSeqTheorem], List[PreContractTheorem]) = {
    splitPreTheoremTypes_h(theorems, Nil, Nil)
  }

  @tailrec
  private def splitPreTheoremTypes_h(theorems: List[PreTheorem], seqTheorems: List[PreSeqTheorem], contractTheorems: List[PreContractTheorem]) : (List[PreSeqTheorem], List[PreContractTheorem]) = theorems match {
    case Nil => (seqTheorems, contractTheorems)
    case (hd::tl) => hd match {
      case hd : PreSeqTheorem => splitPreTheoremTypes_h(tl, seqTheorems :+ hd, contractTheorems)
      case hd : PreContractTheorem => splitPreTheoremTypes_h(tl, seqTheorems, contractTheorems :+ hd)
    }
  }

  /**
   * For example, given [C, T] where contract C strengthens theorem T, the sort yields [T, C]. T is
   * converted first and appended to the extra theorems, so C's conversion can find it.
   */
  def preTheoremsToTheorems(preTheorems: List[PreTheorem], extraTheorems: List[Theorem], contractFinding: FindBaseContracts): List[Theorem] = {
    // each generated theorem is made available to the theorems that follow it
    def mkTheorems(sortedPreTheorems: List[PreTheorem], currentExtraTheorems: List[Theorem]): List[Theorem] = {
      sortedPreTheorems match {
        case Nil => Nil
        case (preContractTheorem::restPreContractTheorems) =>
          val contractTheorem = preTheoremToTheorem(preContractTheorem, currentExtraTheorems, contractFinding)
          contractTheorem :: mkTheorems(restPreContractTheorems, currentExtraTheorems :+ contractTheorem)
      }
    }

    val sortedTheorems = sortPreTheoremsByDependency(preTheorems)
    mkTheorems(sortedTheorems, extraTheorems)
  }

  private def sortPreTheoremsByDependency(theorems: List[PreTheorem]): List[PreTheorem] = {
    // Only a contract theorem with no spec name can depend on another entry, and only when its
    // theoremtostrengthen string equals that entry's theorem name.
    def isBaseContractFor(theorem1: PreTheorem, theorem2: PreTheorem): Boolean = theorem2 match {
      case _:PreSeqTheorem => false
      case c:PreContractTheorem => c.specname.isEmpty && c.theoremtostrengthen.str == theorem1.theoremname.str
    }

    // isBaseContractFor defines a relation which favours sequent theorems over contract theorems
    // and will maintain the relative order of preTheorems elements if none of them is a
    // base contract for the other. Therefore, order them as the contract theorems are ordered.
    GenerateContractTheorems.orderByBase(theorems, isBaseContractFor)
  }
}

sealed abstract class PreTheorem(val theoremname: StringAndLocation, val preusedfors: List[StringAndLocation],
                          val prelemmavariants: List[PreLemmaVariant],
                          val theoremComment: StringAndLocation,
                          val topkeywords: List[StringAndLocation], val tokenlocs: List[StringAndLocation])
                          extends SourceLocation with ExtractPreExprs with ExtractTokens {
  /**
   * The two flags are overridden to true by the matching subclass, so exactly one of them is true
   * for any instance.
   */
  def seqtheoremp = false
  def contracttheoremp = false
  def toTheorem: Theorem
  def generateLemmaVariants: List[Theorem] = Nil

  /**
   * Includes the keyword tokens of every lemma variant as well as the theorem's own keywords and
   * used-for names.
   */
  override def keywordTokens = topkeywords:::preusedfors:::prelemmavariants.flatMap(_.keywordTokens)
  def labels = getAllPreExprs.flatMap(_.getAllLabels)
  override def progTokens = getAllPreExprs.flatMap(_.progTokens)
  override def labelTokens = getAllPreExprs.flatMap(_.labelTokens)

  /**
   * The name and the comment locations come first, followed by the keyword locations and then the
   * other token locations.
   */
  override def locations =
    theoremname.loc :: theoremComment.loc :: keywordTokens.map(_.loc) ::: tokenlocs.map(_.loc)
}

case class PreSeqTheorem(_theoremname: StringAndLocation, val preSeq: PreSeq,
                         _preusedfors: List[StringAndLocation], _prelemmavariants: List[PreLemmaVariant],
                         _theoremcomment: StringAndLocation,
                         _topkeywords: List[StringAndLocation], _tokenlocs: List[StringAndLocation])
  extends PreTheorem(_theoremname, _preusedfors, _prelemmavariants, _theoremcomment, _topkeywords, _tokenlocs) {

  /**
   * The cast throws a ClassCastException if the parsed sequent's result is not a Seq.
   */
  def theoremseq: Seq = preSeq.resseq.asInstanceOf[Seq]

  override def seqtheoremp = true

  override def toTheorem = new Theorem(theoremname.str, theoremseq, preusedfors.map(_.str), theoremComment.str)

  /**
   * Variants are generated in the order they were declared, and each request may yield several
   * theorems.
   */
  override def generateLemmaVariants: List[Theorem] = {
    prelemmavariants.flatMap(preVariant => generateVariantTheorem(preVariant))
  }

  def getAllPreExprs = preSeq.getAllPreExprs ++ prelemmavariants.flatMap(_.getAllPreExprs)

  /**
   * Throws a Typeerror at the variant type's location when the variant cannot handle this
   * sequent's shape, so no partial variants are returned.
   */
  private def generateVariantTheorem(preVariant: PreLemmaVariant): List[Theorem] = {
    val variant = preVariant.toLemmaVariant
    if(!variant.checkSeq(theoremseq))
      throw Typeerror(s"Sequent format of axiom/theorem '${theoremname.str}' is not supported for generating ${variant.variantTyp.defaultName} variants.", preVariant.preVariantType.location)
    variant.generateVariants(theoremseq)
  }

  override def locations = super.locations ::: preSeq.locations
}

/**
 * A contract theorem passes Nil for used-for names and lemma variants, so it contributes no
 * variants or variant tokens.
 */
case class PreContractTheorem(_theoremname: StringAndLocation,
                          val theoremtostrengthen: StringAndLocation,
                          val specname: Option[StringAndLocation],
                          val strengthendPrecond: Option[(PreExpr, Expr)],
                          val strengthendPostcond: Option[(PreExpr, Expr)],
                          val withannotationp: Boolean,
                          _theoremcomment: StringAndLocation,
                          _topkeywords: List[StringAndLocation], _tokenlocs: List[StringAndLocation])
  extends PreTheorem(_theoremname, Nil, Nil, _theoremcomment, _topkeywords, _tokenlocs) {

  override def contracttheoremp = true

  /**
   * Always throws; contract theorems must be converted through toContractTheorem and
   * GenerateContractTheorems instead.
   */
  override def toTheorem: Theorem =
    throw Typeerror(List("PreContractTheorem.toTheorem undefined: Cannot directly convert a contract theorem to a sequent theorem."), location)

  /**
   * Only the parsed halves of the strengthened conditions are returned; the paired Expr values are
   * used by toContractTheorem.
   */
  def getAllPreExprs = strengthendPrecond.map(_._1).toList ++ strengthendPostcond.map(_._1).toList

  def toContractTheorem: ContractTheorem = {
    new ContractTheorem(theoremname.str, theoremtostrengthen.str, specname.map(_.str), strengthendPrecond.map(_._2), strengthendPostcond.map(_._2),
                    withannotationp, Nil, theoremComment.str)
  }

  override def locations = super.locations ::: theoremtostrengthen.loc :: specname.map(_.loc).toList :::
    strengthendPrecond.map(_._1.locations).getOrElse(Nil) :::
    strengthendPostcond.map(_._1.locations).getOrElse(Nil)
}
