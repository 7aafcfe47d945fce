package kiv.lemmabase

import kiv.spec.Theorem

trait VariantsLemmainfo { this: Lemmainfo0 =>

  /** the theorems of the variants of this (sequent) lemma requested by the variants */
  def lemma_variants(variants: List[LemmaVariant]): List[Theorem] =
    if (!lemmagoal.seqgoalp) Nil
    else variants.filter(_.origLemmaName.forall(_ == lemmaname)).flatMap(v =>
      if (v.checkSeq(thelemma)) v.generateVariants(thelemma) else Nil)
}
