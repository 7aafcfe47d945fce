/*
 * Label token wrapper whose isConstruct answers true, flagging it as a construct label.
 */
package kiv.parser

case class PreLabelConstruct(_token : StringAndLocation)
  extends PreLabelToken(_token) {
  override def isConstruct : Boolean = true
}
