/*
 * Defines the DataASMOption values: seven parameterless singletons, each with a method that
 * returns the object itself, and GhostMovers, the only option that carries data, a list of Xov.
 */
package kiv.spec.DataASMOptions

import kiv.expr.Xov
import kiv.spec.DataASMOption

case object CompleteState extends DataASMOption {
/**
 * Returns this, so CompleteState.CompleteState is the same singleton; the other objects follow
 * this pattern.
 */
def CompleteState: DataASMOption = this}

case object GuaranteedTermination extends DataASMOption {
def GuaranteedTermination: DataASMOption = this}

case object GhostFreeDecls extends DataASMOption {
def GhostFreeDecls: DataASMOption = this}

case object StrongInvTheorems extends DataASMOption {
def StrongInvTheorems: DataASMOption = this}

case object RelyGuarInv extends DataASMOption {
def RelyGuarInv: DataASMOption = this}

case object SimpleGuarantee extends DataASMOption {
def SimpleGuarantee: DataASMOption = this}

case object AtomicDeclarations extends DataASMOption {
def AtomicDeclarations: DataASMOption = this}

/**
 * As a case class, two GhostMovers are equal when their ghostvars lists are equal element by
 * element, in the same order.
 */
case class GhostMovers(ghostvars: List[Xov]) extends DataASMOption
