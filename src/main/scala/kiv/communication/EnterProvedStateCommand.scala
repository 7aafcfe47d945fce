/*
 * Command that passes its unit names, an empty list by default, to EnterProvedState.
 */
package kiv.communication

import kiv.project._
case class EnterProvedStateCommand(unitnames: List[Unitname] = List[Unitname]()) extends Command with CosiCommand {
	/**
	 * Wraps a single unit name as a one-element list.
	 */
	def this(unitname: Unitname) = this(List(unitname))

	override def apply(kiv: KIVInterface): KIVInterface = kiv.EnterProvedState(unitnames)
}
