/*
 * A validation is either absent (Novalidation) or wraps a tree (Treevalidation); ntree throws a
 * Typeerror unless a subclass overrides it.
 */
package kiv.proof

import kiv.util._

sealed abstract class Validation [+T1] extends KivType {
  def ntree: Ntree [T1] = throw Typeerror (simpleClassName + ".ntree undefined" :: Nil)
}

case object Novalidation extends Validation [Nothing] {
  def Novalidation: Validation [Nothing] = this
}

case class Treevalidation [+T1](override val ntree: Ntree [T1]) extends Validation [T1]
