package kiv.dataasm

import kiv.prog._

/**
 * Sealed: each subclass here sets exactly one of sequentialp, atomicp and concurrentp to true.
 */
sealed abstract class CategorizedDeclaration(val decl: Opdeclaration0) {
  def sequentialp = false
  def atomicp = false
  def concurrentp = false
  def isGuarded = false
  def isInterface = decl.isInterface
  def isInternal = decl.isInternal
  def isAuxiliary = decl.isAuxiliary
  /**
   * The && short-circuits, so the cast runs only for auxiliary declarations; other decltypes would
   * throw ClassCastException.
   */
  def isAuxiliaryWithInvs = decl.isAuxiliary && decl.decltype.asInstanceOf[AuxiliaryOperation0].withInvariants
  def isInitialization = decl.isInitialization
  def isRecovery = decl.isRecovery
  def proc = decl.declproc
  def prog = decl.declprocdecl.prog
  def fpl = decl.declprocdecl.fpl
  def declares(proc : Proc) = this.proc == proc
  def hasPostContract = (!(decl.post.truep && decl.guar.truep))
  def strengthensGuar = !decl.strengthenedGuar.truep
  def strengthensPost = !decl.strengthenedPost.truep
  def strengthensPostContract = strengthensGuar || strengthensPost
  def establishesAtomicGuards = decl.atomicGuards.nonEmpty
}

case class SequentialDeclaration(_decl : Opdeclaration0) extends CategorizedDeclaration(_decl) {
  override def sequentialp = true
}

/**
 * Only atomic declarations can be guarded; the other kinds keep false.
 */
case class AtomicDeclaration(_decl : Opdeclaration0, override val isGuarded: Boolean) extends CategorizedDeclaration(_decl) {
  override def atomicp = true
}

case class ConcurrentDeclaration(_decl : Opdeclaration0) extends CategorizedDeclaration(_decl) {
  override def concurrentp = true
}
