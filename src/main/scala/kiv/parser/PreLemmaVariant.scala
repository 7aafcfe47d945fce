/*
 * Holds parsed lemma variant declarations, keeping each token with its source location, and turns
 * them into lemma base variants. PreLemmaVariant carries the variant name, flags and keyword
 * tokens, and hands the variant kind to a PreLemmaVariantType subclass. Its toLemmaVariant builds
 * a LemmaVariant from that kind's toLemmaVariantType. A reduce variant also holds fixed variables,
 * which must already carry an inferred variable when it is converted.
 */
package kiv.parser
import kiv.lemmabase.{LemmaVariant, LemmaVariantType, CNFVariant, CriticalPairVariant, ReduceVariant}
import kiv.util.Typeerror

case class PreLemmaVariant(preVariantType: PreLemmaVariantType, variantName: StringAndLocation, variantFlags: List[StringAndLocation], topkeywords: List[StringAndLocation], tokenlocs: List[StringAndLocation]) extends SourceLocation with ExtractTokens with ExtractPreExprs  {
  /**
   * Stays None unless set from outside, and is passed to LemmaVariant as an Option.
   */
  var origLemmaName: Option[StringAndLocation] = None
  override def keywordTokens = topkeywords:::preVariantType.keywordTokens:::variantFlags
  override val progTokens:List[StringAndLocation] = List()
  override val labelTokens:List[PreLabelToken] = List()
  /**
   * Gathers the locations of the name, keyword and flag tokens, and the extra token locations.
   */
  override def locations = (variantName::keywordTokens:::tokenlocs).map(_.loc)
  def toLemmaVariant = LemmaVariant(preVariantType.toLemmaVariantType, variantName.str, variantFlags.map(_.str), origLemmaName.map(_.str)) 
  def getAllPreExprs = preVariantType.getAllPreExprs
}

sealed abstract class PreLemmaVariantType(override val keywordTokens: List[StringAndLocation]) extends SourceLocation with ExtractTokens with ExtractPreExprs {
  override val progTokens:List[StringAndLocation] = List()
  override val labelTokens:List[PreLabelToken] = List()
  def toLemmaVariantType: LemmaVariantType
  def getAllPreExprs: List[PreExpr] = List()
  override def locations = keywordTokens.map(_.loc)
}

case class PreCNFVariant(_strloc: StringAndLocation) extends PreLemmaVariantType(List(_strloc)) {
  override def toLemmaVariantType: LemmaVariantType = CNFVariant
}

case class PreCriticalPairVariant(_strloc: StringAndLocation) extends PreLemmaVariantType(List(_strloc)) {
  override def toLemmaVariantType: LemmaVariantType = CriticalPairVariant
}

case class PreReduceVariant(_strlocs: List[StringAndLocation], preFixedVars: List[PreAnyXov]) extends PreLemmaVariantType(_strlocs) {
  /**
   * Each fixed variable must be a PreXov or a PrePolyXov whose xov is non-null. Any other element
   * throws a Typeerror at that element's location.
   */
  override def toLemmaVariantType: LemmaVariantType = { val fixedVars = preFixedVars.map(_ match {
      case prexov:PreXov => prexov.xov;
      case prepolyxov:PrePolyXov if prepolyxov.xov != null => prepolyxov.xov;
      case prepolyxov:PrePolyXov => throw Typeerror("Uninferred PrePolyXov in PreReduceVariant.toLemmaVariantType", prepolyxov.location);
      case preanyxov => throw Typeerror("Unexpected PreAnyXov in PreReduceVariant.toLemmaVariantType", preanyxov.location)})
    ReduceVariant(fixedVars) 
  }
  override def locations = super.locations ++ preFixedVars.flatMap(_.locations)
  /**
   * Only reduce variants report pre-expressions, namely their fixed variables. CNF and
   * critical-pair variants keep the empty default.
   */
  override def getAllPreExprs: List[PreExpr] = preFixedVars
}
