/*
 * Builds kind-tagged messages whose factories fix the kind as success, error or warning; only
 * mkerrorsmsand attaches extra message lines.
 */
package kiv.util

case class Structuredmessage(smstype: String, smsmainmessage: String, smsextramessages: List[String]) extends KivType

object Structuredmessage {
  def mksuccesssms(str : String) : Structuredmessage = Structuredmessage("success",str,Nil)
  def mkerrorsms(str : String) : Structuredmessage = Structuredmessage("error",str,Nil)
  def mkerrorsmsand(str : String,x_strs : List[String]) : Structuredmessage = Structuredmessage("error",str,x_strs)
  def mkwarningsms(str : String) : Structuredmessage = Structuredmessage("warning",str,Nil)
}
