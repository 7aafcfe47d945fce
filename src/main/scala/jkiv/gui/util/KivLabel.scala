/*
 * A read-only multi-line label using the KIV font and the input-window description colours.
 */
package jkiv.gui.util

class KivLabel(labelString: String) extends MultiLineLabel(labelString) {
	this.setEditable(false)
	this.setFont("KIV")
	this.setBackground("InputWindow.Descrpt.BG")
	this.setForeground("InputWindow.Descrpt.FG")
}
