/*
 * Case object naming invariants as an AnnotationType, e.g. for KeepLabels.
 */
package kiv.spec

case object Invariants extends AnnotationType
