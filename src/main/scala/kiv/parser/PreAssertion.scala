/*
 * Parse-time forms of labelled assertions, label ranges and assertion scopes, each able to report
 * its source locations, its token locations and the parsed expressions it holds. PreLabAssertion
 * ties them together: it gathers positions from its label ranges and assertions, and
 * toLabelRangedAssertions builds a LabelRangedAssertions0 from each range's LabelRange and each
 * assertion's resassertion. resassertion must be set on every assertion before that call, or it
 * throws a Parsererror. Scopes turn into AssertionScope values through toAssertionScope. Followup
 * assertions get a scope only when toPreAssertion hands them one.
 */
package kiv.parser

import kiv.util._
import kiv.prog._
import kiv.printer.Prettyprint
import kiv.spec.{LabelRangedAssertions0, LabelRange}


/**
 * tokenlocations holds positions of tokens other than the labels themselves; a single label passes
 * Nil, and a range passes the location of its range token.
 */
sealed abstract class PreLabelRange(val tokenlocations:List[Location]) extends SourceLocation {
  def labels:List[StringAndLocation]
  /**
   * Every label is reported as a PreLabelDef token.
   */
  def labelTokens : List[PreLabelToken] = labels.map(PreLabelDef)
  def theLabelRange:LabelRange
  override def locations : List[Location] = labels.map(x => x.loc) ++ tokenlocations
}

/**
 * A single label is a range from the label to itself, so label "a" yields LabelRange("a","a").
 */
case class PreLabel(label : StringAndLocation) extends PreLabelRange(Nil) {
  lazy val labels = List(label)
  lazy val theLabelRange = LabelRange(label.str,label.str)
}

case class PreRangeLabel(fromlabel : StringAndLocation, tolabel : StringAndLocation, rangeToken : StringAndLocation)
extends PreLabelRange(List(rangeToken.loc)) {
  lazy val labels = List(fromlabel, tolabel)
  lazy val theLabelRange = LabelRange(fromlabel.str,tolabel.str)
  /**
   * Yields the from and to labels as PreLabelDef tokens, followed by the range token as a
   * PreLabelConstruct.
   */
  override def labelTokens = super.labelTokens :+ PreLabelConstruct(rangeToken)
}

/**
 * labelContructTokens are the label-construct tokens at this level, as opposed to those inside the
 * individual ranges.
 */
case class PreLabAssertion(specopt : Option[SpecAndLocation], labranges : List[PreLabelRange],
  asserts: List[PreAssertion], labelContructTokens : List[StringAndLocation])
  extends SourceLocation with ExtractPreExprs with ExtractTokens {
  /**
   * Order is the spec name location, then label ranges, then assertions, then token locations.
   */
  override def locations : List[Location] = specopt.map(_.strloc.loc).toList ++ labranges.flatMap(_.locations) ++ asserts.flatMap(_.locations) ++ tokenlocations
  override def getAllPreExprs : List[PreExpr] = asserts.flatMap(_.getAllPreExprs)

  /**
   * Gathers this node's construct tokens, the range tokens of each label range, and each
   * assertion's scope and keyword tokens.
   */
  def tokenlocations = labelContructTokens.map(_.loc) ++ labranges.flatMap(_.tokenlocations) ++ asserts.flatMap(_.tokenlocations)
  def labels = labranges.flatMap(_.labels)
  /**
   * This node contributes no program or keyword tokens; only labelTokens holds label-related
   * tokens.
   */
  def progTokens : List[StringAndLocation] = Nil
  def keywordTokens : List[StringAndLocation] = Nil
  /**
   * Construct tokens at this level come first, followed by each range's tokens in order.
   */
  def labelTokens : List[PreLabelToken] = labelContructTokens.map(PreLabelConstruct) ::: labranges.flatMap(_.labelTokens)
  /**
   * specname is the fallback spec; an explicitly written spec name replaces it.
   */
  def toLabelRangedAssertions(specname : String) : LabelRangedAssertions0 = {
    val assertions = asserts.map(x => {
      // A null resassertion means the assertion was never inferred, so the conversion stops here
      // with a Parsererror rather than storing null.
      if (x.resassertion == null) throw Parsererror(Prettyprint.xformat("Error in PreLabAssertion.toLabelRangedAssertions: PreAssertion ~A is not inferred.", x, x.location))
      x.resassertion
    })
    val spec = specopt.map(_.spec.specname).getOrElse(specname)
    val labels = labranges.map(_.theLabelRange)
    LabelRangedAssertions0(spec, "", labels, assertions)
  }
}

trait PreLabExprParserActions {
  // The self-type requires mixing into Parse, which supplies infer_formula; the result pairs the
  // label ranges with the inferred formula.
  this: Parse =>  def preLabExprToLabExpr(preLabExpr : PreLabExpr) = (preLabExpr.labranges.map(_.theLabelRange), infer_formula(preLabExpr.preexpr))
}

/**
 * locations includes every position inside the assertions, while alltokenlocations keeps only
 * token positions, with the list's own tokens first.
 */
case class PreAssertions(assertionlist: List[PreAssertion], tokenlocations: List[Location]) {
  def locations : List[Location] = assertionlist.flatMap(_.locations) ++ tokenlocations
  def alltokenlocations : List[Location] = tokenlocations ++ assertionlist.flatMap(_.tokenlocations)
  def specNames: List[StringAndLocation] = assertionlist.flatMap(_.specNames)
}

/**
 * tlocs holds the assertion's keyword token positions; tokenlocations adds the scope's tokens in
 * front of them.
 */
sealed abstract class PreAssertion(val scope: PreAssertionScope,val tlocs:List[Location]) extends KivType with SourceLocation
with ExtractPreExprs {
  /**
   * Stays null until an inferred Assertion is assigned; toLabelRangedAssertions checks for null.
   */
  var resassertion : Assertion = _

  /**
   * Plain call and skip-call assertions hold no expressions and keep this empty default.
   */
  def getAllPreExprs : List[PreExpr] = Nil

  def tokenlocations: List[Location] = scope.tokenlocations ++ tlocs
  def specNames = scope.specNames

}

case class PreCallassert(_scope: PreAssertionScope,_tokenlocs : List[Location] = Nil)
  extends PreAssertion(_scope,_tokenlocs) {
  override def locations : List[Location] = _scope.locations ++ _tokenlocs
}
case class PreSkipCallassert(_scope: PreAssertionScope,_tokenlocs : List[Location]=Nil)
  extends PreAssertion(_scope,_tokenlocs) {
  override def locations : List[Location] = _scope.locations ++ _tokenlocs
}
/**
 * followupAssert nests a further assertion, so locations, expressions and spec names all recurse
 * down the followup chain.
 */
case class PreApplyContractassert(_scope: PreAssertionScope,
          specnameLoc: Option[StringAndLocation], instnameLoc : Option[StringAndLocation],
                                  lemmanameLoc: StringAndLocation,
                                  subst: PreSubstlist,
                                  followupAssert : Option[PreAssertion], _tokenlocs : List[Location]=Nil)
  extends PreAssertion(_scope,_tokenlocs) {
  override def locations : List[Location] = _scope.locations ++ List(lemmanameLoc.loc) ++ specnameLoc.map(_.loc).toList ++ instnameLoc.map(_.loc).toList ++ _tokenlocs ++ followupAssert.toList.flatMap(_.locations)
  /**
   * Substitution expressions come first, then any from the followup.
   */
  override def getAllPreExprs : List[PreExpr] = subst.getAllPreExprs ++ followupAssert.map(_.getAllPreExprs).getOrElse(Nil)
  /**
   * Collects scope specs, then explicit spec and instance names, then the followup's names,
   * recursively.
   */
  override def specNames = super.specNames:::specnameLoc.toList:::instnameLoc.toList:::followupAssert.map(_.specNames).getOrElse(Nil)
}
case class PreWfassert(_scope: PreAssertionScope,wfbound: PreExpr,_tokenlocs : List[Location]=Nil)
  extends PreAssertion(_scope,_tokenlocs) {
  override def locations : List[Location] = _scope.locations  ++ _tokenlocs ++ wfbound.locations
  override def getAllPreExprs : List[PreExpr] = List(wfbound)
}
case class PreStructassert(_scope: PreAssertionScope,structbound: PreExpr,_tokenlocs : List[Location]=Nil)
  extends PreAssertion(_scope,_tokenlocs) {
  override def locations : List[Location] = _scope.locations  ++ _tokenlocs ++ structbound.locations
  override def getAllPreExprs : List[PreExpr] = List(structbound)
}
/**
 * getAllPreExprs includes wfbound, while locations covers only scope, tokens, invariant and
 * exceptions.
 */
case class PreInvassert(_scope: PreAssertionScope,
                              invariant : PreExpr, exceptions : List[PreExceptionSpecification], wfbound : Option[PreExpr],_tokenlocs : List[Location]=Nil)
  extends PreAssertion(_scope,_tokenlocs) {
  override def locations : List[Location] = _scope.locations   ++ _tokenlocs ++ invariant.locations ++ exceptions.flatMap(_.locations)
  /**
   * Since ++ binds tighter than ::, the list is the invariant, then exception expressions, then
   * the optional bound.
   */
  override def getAllPreExprs : List[PreExpr] = invariant::exceptions.flatMap(_.getAllPreExprs) ++ wfbound.toList
}
/**
 * This and the four following cut-like assertions share one shape: a single formula, which is both
 * their only expression and the last part of their locations.
 */
case class PreCutassert(_scope: PreAssertionScope,cutfma: PreExpr,_tokenlocs : List[Location]=Nil)
  extends PreAssertion(_scope,_tokenlocs) {
  override def locations : List[Location] = _scope.locations  ++ _tokenlocs ++ cutfma.locations
  override def getAllPreExprs : List[PreExpr] = List(cutfma)
}
case class PreGenCutassert(_scope: PreAssertionScope,cutfma: PreExpr,_tokenlocs : List[Location]=Nil)
  extends PreAssertion(_scope,_tokenlocs) {
  override def locations : List[Location] = _scope.locations  ++ _tokenlocs ++ cutfma.locations
  override def getAllPreExprs : List[PreExpr] = List(cutfma)
}
case class PreEstablishassert(_scope: PreAssertionScope,cutfma: PreExpr,_tokenlocs : List[Location]=Nil)
  extends PreAssertion(_scope,_tokenlocs) {
  override def locations : List[Location] = _scope.locations  ++ _tokenlocs ++ cutfma.locations
  override def getAllPreExprs : List[PreExpr] = List(cutfma)
}
case class PreAssumeassert(_scope: PreAssertionScope,cutfma: PreExpr,_tokenlocs : List[Location]=Nil)
  extends PreAssertion(_scope,_tokenlocs) {
  override def locations : List[Location] = _scope.locations  ++ _tokenlocs ++ cutfma.locations
  override def getAllPreExprs : List[PreExpr] = List(cutfma)
}
case class PreWeakAssumeassert(_scope: PreAssertionScope,cutfma: PreExpr,_tokenlocs : List[Location]=Nil)
  extends PreAssertion(_scope,_tokenlocs) {
  override def locations : List[Location] = _scope.locations  ++ _tokenlocs ++ cutfma.locations
  override def getAllPreExprs : List[PreExpr] = List(cutfma)
}
/**
 * Has the same shape and collection rules as PreInvassert.
 */
case class PreAssumeInvassert(_scope: PreAssertionScope,
                         invariant : PreExpr, exceptions : List[PreExceptionSpecification], wfbound : Option[PreExpr],_tokenlocs : List[Location]=Nil)
  extends PreAssertion(_scope,_tokenlocs) {
  override def locations : List[Location] = _scope.locations   ++ _tokenlocs ++ invariant.locations ++ exceptions.flatMap(_.locations)
  override def getAllPreExprs : List[PreExpr] = invariant::exceptions.flatMap(_.getAllPreExprs) ++ wfbound.toList
}



/* Followup assertions carry no scope of their own;
toPreAssertion turns them into the corresponding assertion with the given scope.
 */
sealed abstract class PreFollowupAssertion(val tokenlocations : List[Location]) extends KivType with ExtractPreExprs {
  /**
   * Builds the full assertion, giving it the scope and this followup's token locations.
   */
  def toPreAssertion(scope:PreAssertionScope) : PreAssertion
  def getAllPreExprs : List[PreExpr] = Nil
  def specNames : List[StringAndLocation] = Nil
}

case class PreFollowupCallassert(_tokenlocs : List[Location]=Nil) extends PreFollowupAssertion(_tokenlocs)  {
  def toPreAssertion(scope:PreAssertionScope) : PreAssertion = PreCallassert(scope,_tokenlocs)
}
case class PreFollowupSkipCallassert(_tokenlocs : List[Location]=Nil) extends PreFollowupAssertion(_tokenlocs)  {
  def toPreAssertion(scope:PreAssertionScope) : PreAssertion = PreSkipCallassert(scope,_tokenlocs)
}
case class PreFollowupApplyContractassert(specInstOpt : (Option[StringAndLocation], Option[StringAndLocation]),
                                          lemmanameLoc: StringAndLocation,
                                          subst: PreSubstlist,
                                          followupAssert: Option[PreFollowupAssertion] , _tokenlocs : List[Location]=Nil) extends PreFollowupAssertion(_tokenlocs)  {
  /**
   * The same scope is passed down the nested followups, so a chain like apply-contract then call
   * turns into a PreApplyContractassert whose PreCallassert shares its scope.
   */
  def toPreAssertion(scope:PreAssertionScope) : PreAssertion = PreApplyContractassert(scope,specInstOpt._1, specInstOpt._2,
    lemmanameLoc,subst,followupAssert.map(_.toPreAssertion(scope)), _tokenlocs)
  /**
   * Covers only this substitution; nested followup expressions show up once converted, through
   * PreApplyContractassert.
   */
  override def getAllPreExprs : List[PreExpr] = subst.getAllPreExprs
  override def specNames : List[StringAndLocation] = specInstOpt._1.toList:::specInstOpt._2.toList:::followupAssert.map(_.specNames).getOrElse(Nil)
}

/**
 * By default a scope reports no tokens and no spec names.
 */
sealed abstract class PreAssertionScope extends KivType  with SourceLocation {
  def tokenlocations : List[Location] = Nil
  def specNames : List[StringAndLocation] = Nil
  def toAssertionScope : AssertionScope
}

/**
 * Every universal scope maps to UniversalScope; its tokens only serve for positions.
 */
case class PreUniversalScope(tokens:List[StringAndLocation]) extends PreAssertionScope {
  override def locations : List[Location] = tokens.map(_.loc)
  override def tokenlocations = tokens.map(_.loc)
  override def toAssertionScope : AssertionScope = UniversalScope
}
/**
 * Proof names count as locations but not as token locations, and only their strings go into
 * ProofScope.
 */
case class PreProofScope(tokens:List[StringAndLocation],proofs:List[StringAndLocation]) extends PreAssertionScope {
  override def locations : List[Location] = (tokens++proofs).map(_.loc)
  override def tokenlocations = tokens.map(_.loc)
  override def toAssertionScope : AssertionScope = ProofScope(proofs.map(_.str))
}
case class PreSpecScope(tokens:List[StringAndLocation],specs:List[StringAndLocation]) extends PreAssertionScope {
  override def locations : List[Location] = (tokens++specs).map(_.loc)
  override def tokenlocations = tokens.map(_.loc)
  /**
   * Exposing specs here lets PreAssertion.specNames report the spec names written in the scope.
   */
  override def specNames  = specs
  override def toAssertionScope : AssertionScope = SpecScope(specs.map(_.str))
}
