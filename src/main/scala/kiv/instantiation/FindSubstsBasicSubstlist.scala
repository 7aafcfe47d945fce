package kiv.instantiation

/**
 * Comparison of substitutions for the substitution search.
 */
trait FindSubstsBasicSubstlist { self: Substlist =>
  /**
   * True iff both substitutions bind the same variables to equal terms, whatever their order.
   */
  def equal_substlp(otherSubst: Substlist): Boolean = equivalentSubstlist(otherSubst)
}
