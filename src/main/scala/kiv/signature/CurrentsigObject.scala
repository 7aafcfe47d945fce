package kiv.signature

/** The signature of an object, for the classes that mix one of the Currentsig... traits in. */
trait CurrentsigObject {
  def currentsig: Currentsig = CurrentsigFct.currentsig_of(this)
}
