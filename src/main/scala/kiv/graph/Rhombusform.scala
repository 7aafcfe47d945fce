/*
 * One Nodeform case object, whose Rhombusform method simply returns itself.
 */
package kiv.graph

case object Rhombusform extends Nodeform {
  def Rhombusform = this
}
