/*
 * Criterion meaning none; ConcurrentDataASM compares against it for strengthening.
 */
package kiv.spec

case object NoTerminationCriterion extends TerminationCriterion
