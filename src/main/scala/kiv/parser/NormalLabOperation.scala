/*
 * Normal operation kind singleton, produced by PreNormalAutomatonOperation's conversion; its
 * accessor returns itself.
 */
package kiv.parser

case object NormalLabOperation extends LabOperationType { def NormalLabOperation: LabOperationType = this }
