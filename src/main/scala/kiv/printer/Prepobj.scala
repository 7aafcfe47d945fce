/*
 * Mutable tree node pairing print info with a link path, length and child nodes.
 */
package kiv.printer

case class Prepobj(var link: List[Int], var printinfo: Printinfo, var len: Int, var prepobjs: List[Prepobj])
