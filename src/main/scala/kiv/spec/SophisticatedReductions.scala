/*
 * Reduction option whose only override sets sophisticatedreductionsp to true.
 */
package kiv.spec

case object SophisticatedReductions extends DataASMReductionOption{
  override val sophisticatedreductionsp = true
}
