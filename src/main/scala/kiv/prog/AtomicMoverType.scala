package kiv.prog

import kiv.util.KivType

/**
 * Mover type of an atomic step (reduction theory): LeftMover, RightMover, BothMover, NoMover.
 */
abstract class AtomicMoverType extends KivType {
  def movesLeft : Boolean = false
  def movesRight : Boolean = false
}
