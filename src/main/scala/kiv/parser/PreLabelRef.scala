/*
 * Label token wrapper whose isReference answers true, flagging it as a referencing label.
 */
package kiv.parser

case class PreLabelRef(_token : StringAndLocation)
  extends PreLabelToken(_token) {
  override def isReference : Boolean = true
}
