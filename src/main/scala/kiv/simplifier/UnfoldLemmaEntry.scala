package kiv.simplifier

import kiv.spec.AnyDefOp
import kiv.util.KivType

/**
 * Entry of the unfold table for a defined operation: where its defining lemmas are (specification
 * and instance name, both empty for the lemmas of the unit itself), their names, and the
 * operations its definition calls.
 */
case class UnfoldLemmaEntry(specname: String, instname: String, lemmanames: List[String], calledops: List[AnyDefOp])
    extends KivType
