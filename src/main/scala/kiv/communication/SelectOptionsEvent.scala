/*
 * Holds a list of boolean options and hands it to GUIinterface.selectOptions when applied.
 */
package kiv.communication

import kiv.kivstate.Booloption

case class SelectOptionsEvent(options:List[Booloption]) extends Event { override def apply(GUI:GUIinterface) = GUI.selectOptions(options)}
