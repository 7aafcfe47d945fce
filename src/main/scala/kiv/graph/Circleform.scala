/*
 * One Nodeform case object, whose Circleform method simply returns itself.
 */
package kiv.graph

case object Circleform extends Nodeform {
  def Circleform = this
}
