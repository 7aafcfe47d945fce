/*
 * Links one PreXov to a list of PreXov, with a comment.
 */
package kiv.parser

case class Prevarmap(vari: PreXov, mapvarlist: List[PreXov],
                    mapcomment: StringAndLocation) extends PreSymmap
