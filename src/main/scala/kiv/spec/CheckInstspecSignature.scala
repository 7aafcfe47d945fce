package kiv.spec

import kiv.signature.{Sigmapping, Signature}

trait CheckInstspecSignature { this: Signature =>

  /** the signature mapping that maps every symbol of the signature to itself */
  def signature_to_idsigmapping: Sigmapping =
    Sigmapping(Nil, Nil, Nil, Nil, Nil).sigmapping_add_idrenamed(this)
}
