/*
 * Holds a mutable arrow between two PTNode values, with a target path, a kind code and a color.
 */
package kiv.gui

import scala.collection.immutable.List

case class PTArrow(var targetpath : List[Int],
                   var source    : PTNode,
                   var target    : PTNode,
                   var artyp     : Int,
                   var color     : Int) extends kiv.util.KivType { //artyp=1: indhyp-arrow, artyp=2: plemma-arrow
  def indhyparrowp = artyp == 1
  /**
   * An artyp other than 1 or 2 satisfies neither predicate.
   */
  def plemarrowp = artyp == 2
}
