/*
 * One Edgepattern case object, whose Dashed method simply returns itself.
 */
package kiv.graph

case object Dashed extends Edgepattern {
  def Dashed = this
}
