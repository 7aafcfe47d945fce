/*
 * An immutable one-to-one map kept as two maps, one per direction, which every update rebuilds
 * together. Adding a pair evicts any older pair that shares either side.
 */
package kiv.congruence

// Invariant: rightByLeft(l) == r <=> leftByRight(r) == l
case class BiMap[L, R](private val rightByLeft: Map[L, R], private val leftByRight: Map[R, L]) extends Iterable[(L, R)] {

  /**
   * Adding (a, y) to {a <-> x, b <-> y} drops b, which held y, then drops x, a's old partner, and
   * gives {a <-> y}.
   */
  def +(lr: (L, R)): BiMap[L, R] = {
    var rbl = rightByLeft
    var lbr = leftByRight

    val prevL = leftByRight.get(lr._2)
    if (prevL.isDefined) {
      // new entry already in place
      if (prevL.get == lr._1) {
        return this
      }
      rbl -= prevL.get
    }

    val prevR = rightByLeft.get(lr._1)
    if (prevR.isDefined) {
      lbr -= prevR.get
    }

    rbl += lr
    lbr += lr.swap
    BiMap(rbl, lbr)
  }

  def byLeft(l: L): Option[R] = rightByLeft.get(l)

  def byRight(r: R): Option[L] = leftByRight.get(r)

  def containsLeft(l: L): Boolean = rightByLeft.contains(l)

  def containsRight(r: R): Boolean = leftByRight.contains(r)

  /**
   * Iteration and size read only the left-keyed map; by the invariant both maps hold the same
   * pairs.
   */
  override def iterator: Iterator[(L, R)] = rightByLeft.iterator

  def removedLeft(l: L): BiMap[L, R] = {
    val r = rightByLeft.get(l)
    // Throws IllegalArgumentException when l is absent.
    require(r.isDefined, s"BiMap did not contain left item $l")
    val newRBL = rightByLeft - l
    val newLBR = r match {
      case Some(r) => leftByRight - r
      case None    => leftByRight
    }
    BiMap(newRBL, newLBR)
  }

  override def size: Int = rightByLeft.size

  override def toString(): String = {
    val builder = new StringBuilder("BiMap(")
    // The index lets the separator go only between pairs.
    for (((left, right), index) <- this.zipWithIndex) {
      if (index > 0) {
        builder ++= ", "
      }
      builder ++= left.toString
      builder ++= " <-> "
      builder ++= right.toString
    }
    builder += ')'
    builder.toString()
  }
}

object BiMap {
  def empty[L, R] = BiMap(Map.empty[L, R], Map.empty[R, L])
}
