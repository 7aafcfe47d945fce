/*
 * One Nodeform case object, whose Ellipseform method simply returns itself.
 */
package kiv.graph

case object Ellipseform extends Nodeform {
  def Ellipseform = this
}
