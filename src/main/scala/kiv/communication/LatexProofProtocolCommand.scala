/*
 * SubproofCommand, not CosiCommand, whose apply forwards directly to LatexProofProtocol on the
 * KIVInterface.
 */
package kiv.communication

case class LatexProofProtocolCommand() extends SubproofCommand { def apply(kiv:KIVInterface) = kiv.LatexProofProtocol() }
