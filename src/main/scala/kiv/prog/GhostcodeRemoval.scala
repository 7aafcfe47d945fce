/*
 * Marks a generated operation as produced by removing ghost code from sourceProc.
 */
package kiv.prog

case class GhostcodeRemoval(sourceProc : Proc) extends GenerationCause
