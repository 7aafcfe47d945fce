package kiv.kivstate

import kiv.util.KivType

/**
 * A switch of the system options: its name (the text the option dialog shows and the config
 * file lists) and whether it is on.
 */
case class Booloption(optionname: String, thebooloption: Boolean) extends KivType {
  def booloptionp: Boolean = true
}
