/*
 * Atomic operation kind singleton, produced by PreAtomicAutomatonOperation's conversion; its
 * accessor returns itself.
 */
package kiv.parser

case object AtomicLabOperation extends LabOperationType { def AtomicLabOperation: LabOperationType = this }
