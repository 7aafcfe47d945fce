package kiv.proof

/**
 * Singleton case object, so all references share one instance.
 */
case object Predlogiclemmapt extends Prooftype {
  // the object itself, typed as a Prooftype
  def Predlogiclemmapt: Prooftype = this
}
