/*
 * One Edgepattern case object, whose Dotted method simply returns itself.
 */
package kiv.graph

case object Dotted extends Edgepattern {
  def Dotted = this
}
