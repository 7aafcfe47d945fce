package kiv.proof

/**
 * Singleton case object; every use refers to one shared instance.
 */
case object Modulelemmapt extends Prooftype {
  // the object itself, typed as a Prooftype
  def Modulelemmapt: Prooftype = this
}
