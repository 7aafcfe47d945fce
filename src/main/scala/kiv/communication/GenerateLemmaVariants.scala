/*
 * Applied to a KIVInterface, passes the theorem name and variant type to generateLemmaVariants and
 * returns its result.
 */
package kiv.communication

case class GenerateLemmaVariants(theoremname: String, varianttype: String) extends Command with CosiCommand with SubproofCommand {
  def apply(kiv: KIVInterface): KIVInterface = kiv.generateLemmaVariants(theoremname, varianttype)
}
