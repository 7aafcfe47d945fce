/*
 * Pairs a sequent with string feature tags that mark how the simplifier should use it, and
 * implicitly turns a list of such pairs into a wrapper that inherits rule generation. Tags are
 * swapped between global and local forms by position in two parallel lists. ConvertSeqWithFeatures
 * reclassifies the tags from the shape of the first succedent formula, or its conclusion if that
 * formula is an implication, and sometimes rewrites that formula too.
 */
package kiv.simplifier

import kiv.expr._
import kiv.proof._
import kiv.lemmabase.Lemmainfo._

object SeqWithFeaturesList
{implicit def toSeqWithFeaturesList(seqwithfeatureslist: List[SeqWithFeatures]): SeqWithFeaturesList = new SeqWithFeaturesList(seqwithfeatureslist)}

class SeqWithFeaturesList(val seqwithfeatureslist: List[SeqWithFeatures]) extends GenerateRulesSeqWithFeaturesList

object SeqWithFeatures {
  /**
   * Kept in step with localsimpfeatures: the tag at each index corresponds to the local tag at the
   * same index.
   */
  val globalsimpfeatures = List("simp", "s", "ws", "as", "ss")
  val localsimpfeatures = List("localsimp", "ls", "lws", "las", "lss")
  val allsimpfeatures = globalsimpfeatures ::: localsimpfeatures
}

case class SeqWithFeatures(seq: Seq, features: List[String]) extends kiv.util.KivType
{
/**
 * Rules are looked up only when the tags contain "s" or "ls"; otherwise the result is None.
 */
def optget_assocrule: Option[(Op,Csimprule)] = if (features.contains("s") || features.contains("ls")) seq.optget_assocseq else None
def optget_commrule: Option[(Op,Csimprule)] = if (features.contains("s") || features.contains("ls")) seq.optget_commseq else None
def optget_cancellativerule: Option[(Op,Boolean,Csimprule)] = if (features.contains("s") || features.contains("ls")) seq.optget_cancellativeseq else None

/**
 * E.g. "s" has index 1, so (x :: localsimpfeatures)(2) gives "ls"; an unlisted tag gets indexOf
 * -1, picks index 0 and stays itself.
 */
def convertglobaltolocalsimp = SeqWithFeatures(seq, features.map(x => (x :: SeqWithFeatures.localsimpfeatures)(SeqWithFeatures.globalsimpfeatures.indexOf(x) + 1)))
def convertlocaltoglobalsimp = SeqWithFeatures(seq, features.map(x => (x :: SeqWithFeatures.globalsimpfeatures)(SeqWithFeatures.localsimpfeatures.indexOf(x) + 1)))

// converts the features according to the shape of the (conclusion of the) first succedent formula
def ConvertSeqWithFeatures : SeqWithFeatures = {
/**
 * Needs a non-empty succedent.
 */
val phi1 = seq.suc.head
val phi = if (phi1.impp) phi1.fma2 else phi1

phi match {
	    case FormulaPattern.Eq(al, ar) => SeqWithFeatures(seq, features.flatMap(convSimptoRw))

			// Must come before the single-negation case, since cases are tried in order; the
			// double negation is dropped from the formula.
			case FormulaPattern.Neg(FormulaPattern.Neg(phi)) => SeqWithFeatures(ReplFirstSuc(seq, phi), features.flatMap(convSimptoAnt))

			case FormulaPattern.Neg(phi) => SeqWithFeatures(seq, features.flatMap(convSimptoSimp))

			case FormulaPattern.Equiv (FormulaPattern.Neg(FormulaPattern.Neg(al)), r) => SeqWithFeatures(ReplFirstSuc(seq, FormulaPattern.Equiv(al, r)), features.flatMap(convSimptoAnt))

			// Moves the negation to the right side, so ¬l ↔ r is stored as l ↔ mk_t_f_neg(r).
			case FormulaPattern.Equiv (FormulaPattern.Neg(l), r) => SeqWithFeatures(ReplFirstSuc(seq, FormulaPattern.Equiv(l, FormulaFct.mk_t_f_neg(r))), features.flatMap(convSimptoSuc))

			case FormulaPattern.Equiv (l, r) =>
				r match {
					case FormulaPattern.Con(rl, rr) => SeqWithFeatures(seq, features.flatMap(convSimptoWeakSimp))
					case FormulaPattern.Dis(al, ar) => SeqWithFeatures(seq, features.flatMap(convSimptoWeakSimp))
					case FormulaPattern.Neg(FormulaPattern.Neg(rr)) => SeqWithFeatures(ReplFirstSuc(seq, FormulaPattern.Equiv(l, rr)), features.flatMap(convSimptoSimp))
					case _ => SeqWithFeatures(seq, features.flatMap(convSimptoSimp))
				}
      case _ => SeqWithFeatures(seq, features.flatMap(convSimptoSimp))
		}

}

}
