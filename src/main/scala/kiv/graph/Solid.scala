/*
 * One Edgepattern case object, whose Solid method simply returns itself.
 */
package kiv.graph

case object Solid extends Edgepattern {
  def Solid = this
}
