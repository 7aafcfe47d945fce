/*
 * Bundles a node's x and y position with its goal number and integer path.
 */
package kiv.latex

case class NodeCoords(x:Int, y:Int, goalno:Int, path:List[Int]);
