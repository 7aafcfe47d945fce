/*
 * Immutable case-class record that holds a tree id together with integer x and y coordinates, a
 * width and a height.
 */
package kiv.communication

case class RectangleData(treeid: Int, xcoord: Int, ycoord: Int, width: Int, height: Int)
