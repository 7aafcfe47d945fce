/*
 * Label token wrapper whose isDefinition answers true, flagging it as a defining label.
 */
package kiv.parser

case class PreLabelDef(_token : StringAndLocation)
  extends PreLabelToken(_token) {
  override def isDefinition : Boolean = true
}
