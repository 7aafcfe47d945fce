/*
 * Command object that, when applied to a KIVInterface, forwards to its LatexMegaStatistic method.
 */
package kiv.communication

case class LatexMegaStatisticCommand() extends CosiCommand { def apply(kiv:KIVInterface) = kiv.LatexMegaStatistic() }
