/*
 * Applying this command passes the id and optional path_name pair to the interface's MakeLemma.
 */
package kiv.communication

import kiv.proof.Treepath

case class MakeLemmaCommand(id: Int, path_name: Option[(Treepath,String)]) extends Command with CosiCommand {
  /**
   * With only an id, path_name is None.
   */
  def this(id: Int) = this(id, None)
  def apply(kiv: KIVInterface): KIVInterface = kiv.MakeLemma(id, path_name)
}
