/*
 * Command forwarding an optional name to CopyTheorem; its extra constructors build it with None,
 * or wrap a given string in Some.
 */
package kiv.communication

import scala.Some

case class CopyTheoremCommand(name: Option[String]) extends Command with CosiCommand {
  def this() = this(None)
  def this(name: String) = this(Some(name))

  def apply(kiv: KIVInterface): KIVInterface = kiv.CopyTheorem(name)
}
