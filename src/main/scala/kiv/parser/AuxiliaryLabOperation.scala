/*
 * Auxiliary operation kind singleton, produced by PreAuxiliaryAutomatonOperation's conversion; its
 * accessor returns itself.
 */
package kiv.parser

case object AuxiliaryLabOperation extends LabOperationType { def AuxiliaryLabOperation: LabOperationType = this }
