/*
 * Global operation kind singleton, produced by PreGlobalAutomatonOperation's conversion; its
 * accessor returns itself.
 */
package kiv.parser

case object GlobalLabOperation extends LabOperationType { def GlobalLabOperation: LabOperationType = this }
