package kiv.proof

/**
 * Singleton case object; one shared instance serves every reference.
 */
case object Unknownpt extends Prooftype {
  // the object itself, typed as a Prooftype
  def Unknownpt: Prooftype = this
}
